/*
 * Lets a signed-in user rate the app with one to five stars and a written comment, and allows one
 * stored feedback per user per seven days. On create and on every resume, checkRateLimitOnStart
 * looks for the user's recent feedback and either locks the submit button with a countdown or
 * enables it. Submitting validates the rating and text, reads the name and phone from the user's
 * document, adds the last known device location, and writes a feedback document. That document's
 * millisecond timestamp is what later rate-limit queries compare against.
 */
package com.galvenia.app;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {

    private static final String TAG = "FeedbackActivity";

    private EditText etFeedback;
    private Button btnSubmit;
    private TextView tvLastFeedback, tvRateLimit, tvCharCount;
    /**
     * Exactly five star views, filled in initializeViews; index i stands for rating i+1.
     */
    private ImageView[] stars = new ImageView[5];
    /**
     * Zero means no star has been chosen, and submitFeedback rejects it.
     */
    private int selectedRating = 0;

    private FirebaseFirestore db;
    private FirebaseAuth mAuth;
    /**
     * Null when nobody is signed in; both the rate-limit check and submission stop early in that
     * case.
     */
    private String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Initialize Firebase
        db = FirebaseFirestore.getInstance();
        mAuth = FirebaseAuth.getInstance();

        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Must be set before checkRateLimitOnStart runs below, because the check reads it.
        currentUserId = currentUser != null ? currentUser.getUid() : null;

        initializeViews();
        setupClickListeners();
        setupTextWatcher();
        checkRateLimitOnStart();
    }

    private void initializeViews() {
        etFeedback = findViewById(R.id.etFeedback);
        btnSubmit = findViewById(R.id.btnSubmit);
        tvLastFeedback = findViewById(R.id.tvLastFeedback);
        tvRateLimit = findViewById(R.id.tvRateLimit);
        tvCharCount = findViewById(R.id.tvCharCount);

        stars[0] = findViewById(R.id.star1);
        stars[1] = findViewById(R.id.star2);
        stars[2] = findViewById(R.id.star3);
        stars[3] = findViewById(R.id.star4);
        stars[4] = findViewById(R.id.star5);

        // Set OnClickListener using method reference
        for (ImageView star : stars) {
            star.setOnClickListener(this::onStarClicked);
        }
    }

    private void setupClickListeners() {
        btnSubmit.setOnClickListener(v -> submitFeedback());
    }

    private void setupTextWatcher() {
        etFeedback.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // The counter only reports the length. Nothing here caps input; the 1000 limit is
                // applied in submitFeedback.
                tvCharCount.setText(length + "/1000 characters");

                // Color bands are above 900 red, 801 to 900 orange, and gray otherwise; for
                // example, 850 characters turns the counter orange.
                if (length > 900) {
                    tvCharCount.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                } else if (length > 800) {
                    tvCharCount.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                } else {
                    tvCharCount.setTextColor(getResources().getColor(android.R.color.darker_gray));
                }
            }
        });
    }

    /**
     * Runs from both onCreate and onResume, so on first launch the query is sent twice. Each
     * result rewrites the button and labels.
     */
    private void checkRateLimitOnStart() {
        if (currentUserId == null) {
            showRateLimitError("User not authenticated");
            return;
        }

        // Seven days in milliseconds: 7*24*60*60 = 604800 as an int, times 1000L, gives
        // 604,800,000 as a long.
        long oneWeekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L);

        // Any feedback by this user with a timestamp newer than one week ago locks submission.
        // limit(1) is enough because only existence and one timestamp are used.
        db.collection("feedbacks")
                .whereEqualTo("userId", currentUserId)
                .whereGreaterThan("timestamp", oneWeekAgo)
                .limit(1)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null && !task.getResult().isEmpty()) {
                            DocumentSnapshot recentFeedback = task.getResult().getDocuments().get(0);
                            long lastFeedbackTime = recentFeedback.getLong("timestamp");
                            showRateLimitInfo(lastFeedbackTime);
                        } else {
                            enableSubmission();
                        }
                    } else {
                        // A failed query is logged and submission is enabled, so a read error does
                        // not block feedback.
                        Log.w(TAG, "Rate limit check failed: " + task.getException());
                        enableSubmission();
                    }
                });
    }

    private void showRateLimitInfo(long lastFeedbackTime) {
        // The remaining wait is the last timestamp plus one week minus now, split with integer
        // division. Example: feedback sent 2.5 days ago leaves 388,800,000 ms; 388,800,000 /
        // 86,400,000 = 4 days, and the remainder of 43,200,000 / 3,600,000 = 12 hours.
        long timeLeft = (lastFeedbackTime + (7 * 24 * 60 * 60 * 1000L)) - System.currentTimeMillis();
        long daysLeft = timeLeft / (24 * 60 * 60 * 1000L);
        long hoursLeft = (timeLeft % (24 * 60 * 60 * 1000L)) / (60 * 60 * 1000L);

        String rateLimitMessage = String.format(
                "You can submit feedback again in %d days and %d hours",
                daysLeft, hoursLeft
        );

        tvRateLimit.setText(rateLimitMessage);
        tvRateLimit.setVisibility(View.VISIBLE);
        btnSubmit.setEnabled(false);
        btnSubmit.setAlpha(0.5f);
        btnSubmit.setText("Feedback Submitted This Week");

        String lastFeedbackDate = new SimpleDateFormat("dd MMM yyyy 'at' HH:mm", Locale.getDefault())
                .format(new Date(lastFeedbackTime));
        tvLastFeedback.setText("Last feedback submitted on: " + lastFeedbackDate);
        tvLastFeedback.setVisibility(View.VISIBLE);
    }

    /**
     * Locks the button like showRateLimitInfo but leaves the button label and the last-feedback
     * line unchanged.
     */
    private void showRateLimitError(String message) {
        tvRateLimit.setText(message);
        tvRateLimit.setVisibility(View.VISIBLE);
        btnSubmit.setEnabled(false);
        btnSubmit.setAlpha(0.5f);
    }

    /**
     * Undoes both lock paths by restoring the button's label and opacity and hiding both info
     * lines.
     */
    private void enableSubmission() {
        btnSubmit.setEnabled(true);
        btnSubmit.setAlpha(1.0f);
        btnSubmit.setText("Submit Feedback");
        tvRateLimit.setVisibility(View.GONE);
        tvLastFeedback.setVisibility(View.GONE);
    }

    // The rating is read from the clicked star's tag
    public void onStarClicked(View view) {
        // The tag must be non-null text that parses as an int, or this line throws.
        int rating = Integer.parseInt(view.getTag().toString());
        setRating(rating);
    }

    /**
     * Fills every star whose index is below the rating and outlines the rest. For rating 3,
     * indices 0 to 2 are filled and 3 to 4 are outlined.
     */
    private void setRating(int rating) {
        selectedRating = rating;
        for (int i = 0; i < stars.length; i++) {
            if (i < rating) {
                stars[i].setImageResource(R.drawable.ic_star_filled_yellow);
            } else {
                stars[i].setImageResource(R.drawable.ic_star_outline_gray);
            }
        }
    }

    private void submitFeedback() {
        // Length checks use the trimmed text, so leading and trailing spaces do not count toward
        // the 10 to 1000 range.
        String feedbackText = etFeedback.getText().toString().trim();

        // Checks run in this order: rating, minimum length, maximum length, sign-in. The first
        // failure shows a toast and nothing is sent.
        if (selectedRating == 0) {
            Toast.makeText(this, "Please select a rating", Toast.LENGTH_SHORT).show();
            return;
        }

        if (feedbackText.isEmpty() || feedbackText.length() < 10) {
            Toast.makeText(this, "Please enter at least 10 characters for feedback", Toast.LENGTH_SHORT).show();
            return;
        }

        if (feedbackText.length() > 1000) {
            Toast.makeText(this, "Feedback too long (max 1000 characters)", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentUserId == null) {
            Toast.makeText(this, "User not authenticated", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, "Submitting feedback...", Toast.LENGTH_SHORT).show();
        // The button stays disabled across both requests. Each failure path re-enables it, but on
        // success it stays off and the dialog closes the screen.
        btnSubmit.setEnabled(false);

        getUserInfoAndSubmitFeedback(feedbackText);
    }

    private void getUserInfoAndSubmitFeedback(String feedbackText) {
        // Reads the user document first so the feedback carries a name and phone. If that document
        // does not exist, the read still succeeds and both fields fall back to the placeholder
        // strings.
        db.collection("users").document(currentUserId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        DocumentSnapshot userDoc = task.getResult();
                        String userName = userDoc.getString("fullName");
                        String userPhone = userDoc.getString("phone");
                        // Null when there is no cached fix or no location permission; the null
                        // goes into the map as the location value.
                        GeoPoint currentLocation = getCurrentLocation();
                        Map<String, Object> feedback = new HashMap<>();
                        feedback.put("userId", currentUserId);
                        feedback.put("userName", userName != null ? userName : "Unknown User");
                        feedback.put("userPhone", userPhone != null ? userPhone : "Unknown Phone");
                        feedback.put("rating", selectedRating);
                        feedback.put("feedback", feedbackText);
                        // Epoch milliseconds at write time. checkRateLimitOnStart compares against
                        // this field, so it must stay a number in this unit.
                        feedback.put("timestamp", System.currentTimeMillis());
                        feedback.put("location", currentLocation);
                        // A readable copy of the time in the device locale and time zone, kept
                        // apart from the numeric timestamp.
                        feedback.put("date", new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(new Date()));

                        db.collection("feedbacks")
                                .add(feedback)
                                .addOnCompleteListener(feedbackTask -> {
                                    if (feedbackTask.isSuccessful()) {
                                        Toast.makeText(FeedbackActivity.this,
                                                "Thank you for your feedback! ✅",
                                                Toast.LENGTH_LONG).show();
                                        showSuccessMessage();
                                    } else {
                                        handleFeedbackError(feedbackTask.getException());
                                        btnSubmit.setEnabled(true);
                                    }
                                });
                    } else {
                        Toast.makeText(FeedbackActivity.this,
                                "Failed to get user information", Toast.LENGTH_SHORT).show();
                        btnSubmit.setEnabled(true);
                    }
                });
    }

    /**
     * Picks a toast by searching the exception message for marker substrings in order; any other
     * message gets the generic retry text.
     */
    private void handleFeedbackError(Exception exception) {
        Log.e(TAG, "Feedback submission error: " + exception.getMessage());
        String errorMessage = exception.getMessage();
        if (errorMessage.contains("PERMISSION_DENIED")) {
            Toast.makeText(this,
                    "Permission denied. Please check if you can submit feedback at this time.",
                    Toast.LENGTH_LONG).show();
        } else if (errorMessage.contains("Invalid data")) {
            Toast.makeText(this, "Invalid feedback data. Please check your input.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Failed to submit feedback. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses only cached fixes: the GPS provider's last known location, then the network provider's.
     * Returns null if both are null or location permission is missing.
     */
    private GeoPoint getCurrentLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastKnownLocation == null) {
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (lastKnownLocation != null) {
                    return new GeoPoint(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission not granted");
        }
        return null;
    }

    private void showSuccessMessage() {
        // Not cancelable, so OK is the only way out, and it finishes the activity.
        new android.app.AlertDialog.Builder(this)
                .setTitle("Feedback Submitted Successfully! 🎉")
                .setPositiveButton("OK", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        // Rechecking on return keeps the button state current, for example after the week has
        // passed.
        super.onResume();
        checkRateLimitOnStart();
    }
}
