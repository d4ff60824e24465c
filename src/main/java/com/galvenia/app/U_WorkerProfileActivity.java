/*
 * Shows one worker's profile, given by the workerId extra, and lets the signed-in user book that
 * worker. onCreate starts independent reads of the worker's and the user's users documents and, if
 * no coordinates were passed, the device's last location. These return in any order and share
 * fields, so the distance is computed by whichever of the worker load and the location fix lands
 * second. The worker load then starts a reverse geocode of the worker's position and the rating
 * query. Booking first looks for an active booking with this worker, then adds a bookings
 * document, shows a success dialog, increments the counter for the worker's work type and moves to
 * the search screen.
 */
package com.galvenia.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class U_WorkerProfileActivity extends BaseActivity {

    /**
     * Ties the permission answer in onRequestPermissionsResult to the request made in
     * requestUserLocation.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    TextView tvName, tvType, tvSkill, tvPhone, tvPrice, tvDistance, tvLocationName;
    ImageView imgProfile;
    MaterialButton btnBook;
    LinearLayout ratingRow;

    FirebaseFirestore db;
    FirebaseAuth mAuth;
    String userId, workerId;
    FusedLocationProviderClient fusedLocationClient;
    /**
     * Filled by loadWorkerProfile and reused in the booking and success text; they become null if
     * the document lacks the fields, which is why their readers check for null.
     */
    String workerName = "", workerType = "";

    /**
     * 0.0 means unknown: the distance and the locality lookup run only when both worker
     * coordinates are non-zero.
     */
    double workerLat = 0.0, workerLng = 0.0;
    /**
     * Copied into the booking; they stay empty strings until the user's document loads, and also
     * when it lacks the fields.
     */
    String currentUserName = "", currentUserPhone = "";
    /**
     * Start from the userLat and userLng extras, or from the device's last location when both
     * extras are absent or zero.
     */
    double currentLat = 0.0, currentLng = 0.0;

    /**
     * Set on the first tap and cleared by resetBookingButton, so further taps start nothing while
     * a booking is being checked or written.
     */
    private boolean isBookingInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_profile);

        tvName = findViewById(R.id.tvUsername);
        tvType = findViewById(R.id.tvType);
        tvSkill = findViewById(R.id.tvSkill);
        tvPhone = findViewById(R.id.tvPhone);
        tvPrice = findViewById(R.id.tvPrice);
        tvDistance = findViewById(R.id.tvDistance);
        tvLocationName = findViewById(R.id.tvLocationName);
        imgProfile = findViewById(R.id.imgProfile);
        btnBook = findViewById(R.id.btnBookNow);
        ratingRow = findViewById(R.id.ratingRow);

        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        userId = mAuth.getCurrentUser() != null ? mAuth.getCurrentUser().getUid() : null;
        workerId = getIntent().getStringExtra("workerId");

        // Either id missing ends the activity before any read is made, so the later methods can
        // rely on both being non-null.
        if (workerId == null || userId == null) {
            Toast.makeText(this, "Missing user or worker ID", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        currentLat = getIntent().getDoubleExtra("userLat", 0.0);
        currentLng = getIntent().getDoubleExtra("userLng", 0.0);

        loadWorkerProfile();
        loadCurrentUserProfile();

        // The device is asked only when both coordinates are exactly 0.0; a single non-zero extra
        // is taken as a real position.
        if (currentLat == 0.0 && currentLng == 0.0) {
            requestUserLocation();
        }

        // Disabling the button and setting the flag together keep a single booking flow running;
        // each refusal or failure path calls resetBookingButton, and the success path resets it on
        // the way out.
        btnBook.setOnClickListener(v -> {
            if (isBookingInProgress) return;
            isBookingInProgress = true;
            btnBook.setEnabled(false);
            btnBook.setText("Processing...");
            createBooking();
        });
    }

    /**
     * Reads the worker's users document and fills the header views; a document that doesn't exist
     * leaves the layout text in place and loads no rating.
     */
    private void loadWorkerProfile() {
        db.collection("users").document(workerId).get()
                .addOnSuccessListener(document -> {
                    if (document.exists()) {
                        workerName = document.getString("fullName");
                        workerType = document.getString("type");

                        // location is read as a map with numeric lat and lng; going through Number
                        // accepts both whole and decimal values, and an absent key gives 0.0.
                        Map<String, Object> location = (Map<String, Object>) document.get("location");
                        if (location != null) {
                            workerLat = location.get("lat") != null ? ((Number) location.get("lat")).doubleValue() : 0.0;
                            workerLng = location.get("lng") != null ? ((Number) location.get("lng")).doubleValue() : 0.0;
                        }

                        tvName.setText(workerName != null ? workerName : "N/A");
                        tvType.setText(workerType != null ? workerType : "N/A");
                        // This skill text is replaced by the rating summary once loadWorkerRating
                        // returns.
                        tvSkill.setText(document.getString("skill"));
                        tvPhone.setText(document.getString("phone") != null ? document.getString("phone") : "N/A");

                        Object priceObj = document.get("price");
                        tvPrice.setText(priceObj != null ? "\u20b9" + priceObj.toString() : "Not Set");

                        String photoUrl = document.getString("photoUrl");
                        // Falls back to the "photo" field when photoUrl is null or empty.
                        if (photoUrl == null || photoUrl.isEmpty()) photoUrl = document.getString("photo");

                        // The image load is skipped when the activity is already finishing, since
                        // Glide rejects loads bound to a destroyed activity.
                        if (!isFinishing()) {
                            if (photoUrl != null && !photoUrl.isEmpty()) {
                                Glide.with(this)
                                        .load(photoUrl)
                                        .placeholder(R.drawable.profile)
                                        .error(R.drawable.profile)
                                        .circleCrop()
                                        .into(imgProfile);
                            } else {
                                Glide.with(this).load(R.drawable.profile).circleCrop().into(imgProfile);
                            }
                        }

                        // Any coordinate equal to 0.0 counts as missing and gives N/A.
                        // distanceBetween writes metres into results[0]; for example, 2345.6 m
                        // divided by 1000 and formatted with two decimals shows "2.35 km".
                        if (currentLat != 0.0 && currentLng != 0.0 && workerLat != 0.0 && workerLng != 0.0) {
                            float[] results = new float[1];
                            Location.distanceBetween(currentLat, currentLng, workerLat, workerLng, results);
                            tvDistance.setText(String.format("%.2f km", results[0] / 1000));
                        } else {
                            tvDistance.setText("N/A");
                        }

                        if (workerLat != 0.0 && workerLng != 0.0) {
                            // Only a known worker position is sent to the geocoder.
                            setWorkerLocationName(workerLat, workerLng);
                        }

                        loadWorkerRating();
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Fetches the signed-in user's name and phone for the booking document; nothing waits for this
     * read before booking.
     */
    private void loadCurrentUserProfile() {
        db.collection("users").document(userId).get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        currentUserName = doc.getString("fullName") != null ? doc.getString("fullName") : "";
                        currentUserPhone = doc.getString("phone") != null ? doc.getString("phone") : "";
                    }
                })
                .addOnFailureListener(e -> Toast.makeText(this, "User data load failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void requestUserLocation() {
        // Both permissions are requested only when neither is granted; the answer arrives in
        // onRequestPermissionsResult, which calls this method again and then passes this check.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }
        // The last known fix can be null, and then nothing changes. If the worker's position is
        // already loaded the distance is refreshed here; otherwise loadWorkerProfile computes it
        // when it returns.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                currentLat = location.getLatitude();
                currentLng = location.getLongitude();
                if (workerLat != 0.0 && workerLng != 0.0) {
                    float[] results = new float[1];
                    Location.distanceBetween(currentLat, currentLng, workerLat, workerLng, results);
                    tvDistance.setText(String.format("%.2f km", results[0] / 1000));
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Fine and coarse are asked together; either one granted is enough.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                requestUserLocation();
            } else {
                Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Averages the "rating" field over the worker's reviews, skipping any without a numeric
     * rating; with none it shows 5.0 and 0 reviews. For example, ratings 4, 5 and 3.5 give 12.5 /
     * 3 = 4.17, shown as "Rating: 4.2 (3 reviews)" with four filled stars and one outline.
     */
    private void loadWorkerRating() {
        db.collection("ratings").document(workerId).collection("reviews")
                .get()
                .addOnSuccessListener(snapshot -> {
                    float totalRating = 0f;
                    int count = 0;
                    for (DocumentSnapshot doc : snapshot) {
                        Double rating = doc.getDouble("rating");
                        if (rating != null) {
                            totalRating += rating;
                            count++;
                        }
                    }
                    float averageRating = count > 0 ? totalRating / count : 5.0f;
                    displayRatingStars(averageRating);
                    tvSkill.setText(String.format("Rating: %.1f (%d reviews)", averageRating, count));
                })
                .addOnFailureListener(e -> Toast.makeText(this, "Rating load failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    /**
     * Rebuilds all five star views on each call after removing the old ones. The whole part of the
     * rating gives the filled stars, and a fraction from 0.25 up to below 0.75 adds one half star.
     * Other fractions don't round: 3.6 gives 3 filled, a half and an outline, while 3.8 gives 3
     * filled and 2 outlines.
     */
    private void displayRatingStars(float rating) {
        ratingRow.removeAllViews();
        int fullStars = (int) rating;
        boolean halfStar = rating - fullStars >= 0.25 && rating - fullStars < 0.75;

        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(this);
            // Sizes and margins here are raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(48, 48);
            params.setMargins(2, 0, 2, 0);
            star.setLayoutParams(params);

            if (i < fullStars) {
                star.setImageResource(R.drawable.ic_star_filled_yellow);
            } else if (i == fullStars && halfStar) {
                star.setImageResource(R.drawable.ic_star_half_yellow);
            } else {
                star.setImageResource(R.drawable.ic_star_outline_gray);
            }
            ratingRow.addView(star);
        }
    }

    /**
     * Queries bookings for this user and worker whose status is pending, accepted or cash_pending;
     * any match refuses the new booking with a toast and re-enables the button.
     */
    private void createBooking() {
        // Check whether this user already has an active booking with this worker
        db.collection("bookings")
                .whereEqualTo("userId", userId)
                .whereEqualTo("workerId", workerId)
                .whereIn("status", Arrays.asList("pending", "accepted", "cash_pending"))
                .get()
                .addOnSuccessListener(snapshot -> {
                    if (!snapshot.isEmpty()) {
                        // Booking already exists -> alert user
                        Toast.makeText(this, "You already have an active booking with " + workerName, Toast.LENGTH_LONG).show();
                        resetBookingButton();
                    } else {
                        // No existing booking -> create new one
                        actuallyCreateBooking();
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed to check booking: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    resetBookingButton();
                });
    }

    // Creates the actual booking document
    private void actuallyCreateBooking() {
        // The price is read back from the price label rather than the worker document. Everything
        // but digits and dots is removed, so the currency sign before 250 leaves "250", and "Not
        // Set" strips to empty and stores "N/A"; the value is stored as a string.
        String priceText = tvPrice.getText().toString();
        priceText = priceText.replaceAll("[^0-9.]", "");
        if (priceText.isEmpty()) {
            priceText = "N/A";
        }

        // status starts as pending, one of the values createBooking treats as active, so this
        // booking blocks another one with the same worker until its status changes.
        Map<String, Object> booking = new HashMap<>();
        booking.put("userId", userId);
        booking.put("username", currentUserName);
        booking.put("phone", currentUserPhone);
        booking.put("userLat", currentLat);
        booking.put("userLng", currentLng);
        booking.put("workerId", workerId);
        booking.put("workerName", workerName != null ? workerName : "Worker");
        booking.put("price", priceText);
        booking.put("status", "pending");
        // timestamp comes from the device clock in epoch milliseconds, not from the server.
        booking.put("timestamp", System.currentTimeMillis());

        db.collection("bookings").add(booking)
                .addOnSuccessListener(documentReference -> {
                    showBookingSuccess();
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, "Booking failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    resetBookingButton();
                });
    }

    /**
     * Clears the guard and restores the button so the user can tap it again.
     */
    private void resetBookingButton() {
        isBookingInProgress = false;
        btnBook.setEnabled(true);
        btnBook.setText("Book Now");
    }

    /**
     * Reached only after the bookings add succeeds. The dialog closes itself after 2000 ms or on
     * OK, and either way the screen moves on to search.
     */
    private void showBookingSuccess() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_booking_success);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own background show, and
            // wrap-content keeps the window at the layout's size.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ImageView imgCelebration = dialog.findViewById(R.id.imgCelebration);
        TextView txtSuccessMessage = dialog.findViewById(R.id.txtSuccessMessage);
        MaterialButton btnOk = dialog.findViewById(R.id.btnOk);

        txtSuccessMessage.setText("\ud83c\udf89 Booking requested for " + (workerName != null ? workerName : "worker") + "!");

        // The work-type counter is incremented here, so it counts only bookings whose add
        // succeeded.
        incrementBookNumber();

        // One 500 ms fade-in animation object drives both the image and the message.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        imgCelebration.startAnimation(fadeIn);
        txtSuccessMessage.startAnimation(fadeIn);

        dialog.show();

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable autoDismiss = () -> {
            if (dialog.isShowing()) dialog.dismiss();
            goToSearchAndFinish();
        };
        // If the dialog is closed with back instead of OK, this callback still runs after two
        // seconds and moves on to search.
        handler.postDelayed(autoDismiss, 2000);

        if (btnOk != null) {
            btnOk.setOnClickListener(v -> {
                // Removing the pending callback keeps goToSearchAndFinish from running a second
                // time after an OK tap.
                handler.removeCallbacks(autoDismiss);
                if (dialog.isShowing()) dialog.dismiss();
                goToSearchAndFinish();
            });
        }
    }

    /**
     * Re-reads the worker's document for its type instead of using the loaded field, then
     * increments book_number on the workTypes document named by that type trimmed and lower-cased;
     * for example, " Plumber " becomes "plumber". update needs that document to exist, and both of
     * its outcomes are ignored.
     */
    private void incrementBookNumber() {
        if (workerId == null || workerId.isEmpty()) return;

        db.collection("users").document(workerId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (doc.exists()) {
                        String workerType = doc.getString("type");
                        if (workerType != null && !workerType.isEmpty()) {
                            String typeNormalized = workerType.trim().toLowerCase();
                            db.collection("workTypes").document(typeNormalized)
                                    .update("book_number", FieldValue.increment(1))
                                    .addOnSuccessListener(aVoid -> {})
                                    .addOnFailureListener(e -> {});
                        }
                    }
                });
    }

    private void setWorkerLocationName(double lat, double lng) {
        // The reverse lookup can go over the network, so it runs off the main thread and only the
        // text is set back on it.
        new Thread(() -> {
            try {
                Geocoder geocoder = new Geocoder(this);
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    // Prefers the sub-locality, then the locality, then "Unknown"; at most one
                    // result is requested and only that first one is used.
                    String locality = address.getSubLocality() != null ? address.getSubLocality() :
                            (address.getLocality() != null ? address.getLocality() : "Unknown");
                    runOnUiThread(() -> tvLocationName.setText(locality));
                } else {
                    runOnUiThread(() -> tvLocationName.setText("Unknown"));
                }
            } catch (Exception e) {
                // Any exception from the geocoder shows "Unknown".
                runOnUiThread(() -> tvLocationName.setText("Unknown"));
            }
        }).start();
    }

    /**
     * Clears the booking guard, opens search with show_status set to true and finishes this
     * screen, so back does not return to the profile.
     */
    private void goToSearchAndFinish() {
        resetBookingButton();
        Intent intent = new Intent(U_WorkerProfileActivity.this, U_SearchActivity.class);
        intent.putExtra("show_status", true);
        startActivity(intent);
        finish();
    }
}
