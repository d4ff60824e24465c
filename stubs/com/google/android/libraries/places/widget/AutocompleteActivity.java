// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK),
// whose search needs Google's servers.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Place search screen: an address field and a Search button. The typed text goes to Android's
 * Geocoder; its first match comes back as RESULT_OK with the place in the result Intent, and no
 * match or a lookup error as RESULT_ERROR with a Status. Back leaves with RESULT_CANCELED.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private static final String TAG = "AutocompleteActivity";

    private EditText addressInput;
    // Made once in onCreate, so a Robolectric test can reach it (and its ShadowGeocoder) by reflection.
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this, Locale.getDefault());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        addressInput = new EditText(this);
        addressInput.setHint("Search for an address");
        addressInput.setSingleLine(true);
        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setOnClickListener(v -> search());
        layout.addView(addressInput);
        layout.addView(searchButton);
        setContentView(layout);
    }

    private void search() {
        String text = addressInput.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "Type an address first", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> finishWith(text, addresses, null));
                }

                @Override
                public void onError(String errorMessage) {
                    runOnUiThread(() -> finishWith(text, null, errorMessage));
                }
            });
        } else {
            // The blocking lookup of older versions runs off the main thread.
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(text, 1);
                    runOnUiThread(() -> finishWith(text, addresses, null));
                } catch (IOException e) {
                    runOnUiThread(() -> finishWith(text, null, e.getMessage()));
                }
            }).start();
        }
    }

    private void finishWith(String text, List<Address> addresses, String errorMessage) {
        Intent result = new Intent();
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            // An Address without address lines is shown as the text that found it.
            String line = address.getAddressLine(0) != null ? address.getAddressLine(0) : text;
            String name = address.getFeatureName() != null ? address.getFeatureName() : line;
            // The Geocoder has no place ids, so the place has none.
            result.putExtra(Autocomplete.EXTRA_NAME, name);
            result.putExtra(Autocomplete.EXTRA_ADDRESS, line);
            if (address.hasLatitude() && address.hasLongitude()) {
                result.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
                result.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
            }
            setResult(RESULT_OK, result);
        } else {
            String message = "No place matched \"" + text + "\"" + (errorMessage != null ? ": " + errorMessage : "");
            Log.w(TAG, message);
            result.putExtra(Autocomplete.EXTRA_STATUS_CODE, CommonStatusCodes.ERROR);
            result.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, message);
            setResult(RESULT_ERROR, result);
        }
        finish();
    }
}
