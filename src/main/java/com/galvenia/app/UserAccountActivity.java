package com.galvenia.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The customer's account page: name and phone from the home screen, the light/dark switch, links
 * to About and Feedback, and log out.
 */
public class UserAccountActivity extends BaseActivity {

    private TextView tvFullName, tvPhone;
    private SwitchMaterial switchDarkMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);

        tvFullName = findViewById(R.id.tvFullName);
        tvPhone = findViewById(R.id.tvPhone);
        switchDarkMode = findViewById(R.id.switchDarkMode);

        String fullName = getIntent().getStringExtra("fullName");
        String phone = getIntent().getStringExtra("phone");
        tvFullName.setText(fullName != null && !fullName.isEmpty() ? fullName : "User");
        tvPhone.setText(phone != null ? phone : "");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // Set before the listener is attached, so showing the saved state saves nothing.
        switchDarkMode.setChecked(prefs.getBoolean("isDarkMode", false));
        switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Saved first: setDefaultNightMode recreates this screen, and BaseActivity reads the
            // saved value again in onCreate.
            prefs.edit().putBoolean("isDarkMode", isChecked).apply();
            AppCompatDelegate.setDefaultNightMode(
                    isChecked
                            ? AppCompatDelegate.MODE_NIGHT_YES
                            : AppCompatDelegate.MODE_NIGHT_NO
            );
        });

        findViewById(R.id.optionAbout).setOnClickListener(v ->
                startActivity(new Intent(this, AboutActivity.class)));
        findViewById(R.id.optionFeedback).setOnClickListener(v ->
                startActivity(new Intent(this, FeedbackActivity.class)));
        findViewById(R.id.btnLogout).setOnClickListener(v -> logOut());
    }

    private void logOut() {
        // Listeners are removed before sign-out so none of them fires for a signed-out user.
        FirestoreListenerManager.clearAll();
        FirebaseAuth.getInstance().signOut();

        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
