/*
 * Collects a full name, merges it and the auth phone number into the signed-in user's document in
 * the users collection, then reads that document back to choose the home screen from its role
 * field. onCreate sends a signed-out visitor to LoginActivity before any field or click handler is
 * set, so saveDetails and openHome can use user and userRef without null checks. The save button
 * stays disabled through the write and the following read, and either failure turns it back on for
 * a retry.
 */
package com.galvenia.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the user's full name and saves it with the signed-in phone number, then opens the home
 * screen of the user's role.
 */
public class UserDetailsActivity extends BaseActivity {

    private static final String TAG = "UserDetailsActivity";

    private EditText etFullName;
    private TextView tvPhone;
    private Button btnSave;

    /**
     * Both are set once in onCreate; when onCreate leaves for login they stay null, but no click
     * handler is attached then.
     */
    private FirebaseUser user;
    private DocumentReference userRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // The document id is the auth uid, so each account maps to exactly one users document.
        userRef = FirebaseFirestore.getInstance().collection("users").document(user.getUid());

        etFullName = findViewById(R.id.etFullName);
        tvPhone = findViewById(R.id.tvPhone);
        btnSave = findViewById(R.id.btnSave);

        String phone = user.getPhoneNumber();
        // An account with no phone number shows an empty label instead of the text "null".
        tvPhone.setText(phone != null ? phone : "");

        btnSave.setOnClickListener(v -> saveDetails());
    }

    private void saveDetails() {
        // Trimming makes a name of only spaces count as empty and stores the name without
        // surrounding spaces.
        String fullName = etFullName.getText().toString().trim();
        if (fullName.isEmpty()) {
            etFullName.setError("Enter your full name");
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("fullName", fullName);
        // The E.164 number of the signed-in user, e.g. "+919876543210".
        String phone = user.getPhoneNumber();
        if (phone != null) {
            data.put("phone", phone);
        }

        // Disabled before the write so a second tap cannot start a second save; only the failure
        // paths turn it back on, since success leaves the screen.
        btnSave.setEnabled(false);
        // Merge writes only fullName and phone and keeps every other field, such as role, which
        // openHome reads right after.
        userRef.set(data, SetOptions.merge())
                .addOnSuccessListener(unused -> openHome())
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to save details", e);
                    Toast.makeText(this, "Failed to save details. Please try again.", Toast.LENGTH_SHORT).show();
                    btnSave.setEnabled(true);
                });
    }

    private void openHome() {
        // Runs only after the write succeeded; if this read fails the name is already saved, and a
        // retry writes it again and repeats this read.
        userRef.get()
                .addOnSuccessListener(doc -> {
                    String role = doc.getString("role");
                    // Any role other than "worker" (in any case), or none, is a customer.
                    Class<?> home = "worker".equalsIgnoreCase(role)
                            ? WorkerHomeActivity.class
                            : UserHomeActivity.class;
                    Intent intent = new Intent(this, home);
                    // Clearing the task means Back from the home screen does not return here or to
                    // login.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to read role", e);
                    Toast.makeText(this, "Saved, but failed to load your profile. Please try again.", Toast.LENGTH_SHORT).show();
                    btnSave.setEnabled(true);
                });
    }
}
