/*
 * Shows an about screen with the logo, title, description, installed version and two text links,
 * each of which opens its web page in whatever app handles the address. Theme and status bar setup
 * run first, inside BaseActivity's onCreate, which this class calls before touching any view.
 */
package com.galvenia.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    private ImageView imgAppLogo;
    private TextView tvAppTitle, tvAppDesc, tvVersion, tvTerms, tvPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.activity_about);

        // Initialize Views
        imgAppLogo = findViewById(R.id.imgAppLogo);
        tvAppTitle = findViewById(R.id.tvAppTitle);
        tvAppDesc = findViewById(R.id.tvAppDesc);
        tvVersion = findViewById(R.id.tvVersion);
        tvTerms = findViewById(R.id.terms);
        tvPolicy = findViewById(R.id.policy);

        // Link labels (static text from strings.xml)
        tvTerms.setText(getString(R.string.terms));
        // The link labels come from string resources, so they replace whatever text the layout
        // gives these views.
        tvPolicy.setText(getString(R.string.privacy));

        //back button
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            finish(); // closes current activity and goes back
        });

        // App Version (pull from PackageManager)
        try {
            // Flags of 0 ask only for the basic package info; versionName is placed into the
            // version_text format string.
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;

            tvVersion.setText(
                    getString(R.string.version_text, versionName)
            );

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Keeps the version line filled with N/A when the package lookup throws, so it is
            // never left blank.
            tvVersion.setText(
                    getString(R.string.version_text, "N/A")
            );
        }


        // Click Actions
        tvTerms.setOnClickListener(v -> openWebPage("https://services-app.example/terms-and-conditions.html"));
        tvPolicy.setOnClickListener(v -> openWebPage("https://services-app.example/privacy-policy.html"));
    }

    /**
     * Builds an implicit view intent, so the system chooses the app that handles the parsed URI.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
}
