package com.galvenia.app;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Base for screens: applies the saved light or dark choice and draws under a transparent status
 * bar.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply saved mode before super.onCreate: a change after it recreates this screen
        applyThemeMode();

        super.onCreate(savedInstanceState);

        // Set transparent status bar
        setTransparentStatusBar();
    }

    private void applyThemeMode() {
        // A missing "isDarkMode" key counts as light mode.
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        boolean isDarkMode = prefs.getBoolean("isDarkMode", false);

        // The night mode is app-wide, so every activity on this base follows the same stored
        // choice.
        AppCompatDelegate.setDefaultNightMode(
                isDarkMode
                        ? AppCompatDelegate.MODE_NIGHT_YES
                        : AppCompatDelegate.MODE_NIGHT_NO
        );
    }

    protected void setTransparentStatusBar() {
        // Transparent status bar
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Content now draws behind the status bar, so layouts must handle the top inset
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Adjust status bar icons based on current theme
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), decorView);

        if (insetsController != null) {
            // Reads the default mode set in applyThemeMode, so that call must run first. Any mode
            // other than MODE_NIGHT_YES counts as light and gets dark icons.
            boolean isDarkMode =
                    AppCompatDelegate.getDefaultNightMode()
                            == AppCompatDelegate.MODE_NIGHT_YES;

            // true = dark icons (for light background)
            // false = light icons (for dark background)
            insetsController.setAppearanceLightStatusBars(!isDarkMode);
        }
    }

}
