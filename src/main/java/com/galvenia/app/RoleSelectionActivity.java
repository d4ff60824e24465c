/*
 * Records which role a signed-in user chooses. The customer path merges role "user" into the
 * user's document, keyed by uid, and then opens UserDetailsActivity. The worker path first needs
 * fine location permission, which may come from the system dialog whose answer arrives in
 * onRequestPermissionsResult. It then reads the last known location and passes lat and lng to
 * WorkerTypeSelectionActivity. Both buttons are disabled while a write or a location read is
 * running and are enabled again on failure, so a second tap cannot start another request.
 */
package com.galvenia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a signed-in user without a known role choose one. A customer gets role "user" and goes on
 * to enter their details; a worker's location is taken and passed on to the work type choice.
 */
public class RoleSelectionActivity extends BaseActivity {

    private static final String TAG = "RoleSelectionActivity";
    /**
     * Matched in onRequestPermissionsResult to tell this dialog's answer apart from any other
     * permission request.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 301;

    private Button btnCustomer, btnWorker;

    private FirebaseFirestore db;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Checked for null once in onCreate; the click handlers then use it without checking again.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_role_selection);

        uid = FirebaseAuth.getInstance().getUid();
        // With no signed-in user, the return skips the listener setup, so the buttons never act.
        if (uid == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        db = FirebaseFirestore.getInstance();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        btnCustomer = findViewById(R.id.btnCustomer);
        btnWorker = findViewById(R.id.btnWorker);

        btnCustomer.setOnClickListener(v -> chooseCustomer());
        btnWorker.setOnClickListener(v -> chooseWorker());
    }

    private void chooseCustomer() {
        // Disabled before the write starts; only the failure listener enables them again, because
        // on success the screen finishes.
        setButtonsEnabled(false);
        Map<String, Object> data = new HashMap<>();
        data.put("role", "user");

        // Merge keeps activeDevice, phoneNumber and anything else already on the document.
        db.collection("users").document(uid)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(unused -> {
                    startActivity(new Intent(this, UserDetailsActivity.class));
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to save role", e);
                    Toast.makeText(this, "Failed to save your choice. Please try again.", Toast.LENGTH_SHORT).show();
                    setButtonsEnabled(true);
                });
    }

    private void chooseWorker() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous. onRequestPermissionsResult picks up the answer and
            // calls openWorkerTypeSelection if permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
            return;
        }
        openWorkerTypeSelection();
    }

    private void openWorkerTypeSelection() {
        // Checked again because this method is also reached from onRequestPermissionsResult, and
        // getLastLocation needs the permission to be held when it is called.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Disabled only after the permission is confirmed, so a denied dialog leaves both buttons
        // usable.
        setButtonsEnabled(false);
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // Succeeds with null when the device has no cached fix, e.g. location is off.
                    if (location == null) {
                        Toast.makeText(this, "Unable to get your location. Please turn on location and try again.", Toast.LENGTH_LONG).show();
                        setButtonsEnabled(true);
                        return;
                    }
                    Intent intent = new Intent(this, WorkerTypeSelectionActivity.class);
                    // The extras are stored as doubles, so the receiving screen has to read them
                    // as doubles under the same "lat" and "lng" keys.
                    intent.putExtra("lat", location.getLatitude());
                    intent.putExtra("lng", location.getLongitude());
                    startActivity(intent);
                    // WorkerTypeSelectionActivity's back arrow starts this screen again.
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to get location", e);
                    Toast.makeText(this, "Failed to get location: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    setButtonsEnabled(true);
                });
    }

    private void setButtonsEnabled(boolean enabled) {
        btnCustomer.setEnabled(enabled);
        btnWorker.setEnabled(enabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // An empty grantResults means the dialog was cancelled, and that case falls into the
            // same branch as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWorkerTypeSelection();
            } else {
                // Nothing needs re-enabling on this path, because the buttons are only disabled
                // after permission is held.
                Toast.makeText(this, "Location permission is needed to register as a worker", Toast.LENGTH_LONG).show();
            }
        }
    }
}
