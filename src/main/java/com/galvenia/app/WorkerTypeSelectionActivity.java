/*
 * Lets a signed-in user pick a work type and saves it to their Firestore user document as a worker
 * profile. onCreate binds the views, checks for a Firebase user and reads the lat/lng intent
 * extras, wires the Hindi/English switch, then loads every document ID of the "workTypes"
 * collection into WorkType rows shown by WorkAdapter. Tapping a row opens a confirmation dialog,
 * and confirming merges role, phone, username, type, time and location into users/{uid}; on
 * success a dialog offers the way to WorkerHomeActivity. The activity's isHindi flag, passed to
 * the adapter through setHindiLanguage, picks the language of dialogs, toasts and row names, while
 * setAppLocale changes which string resources are read.
 */
package com.galvenia.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WorkerTypeSelectionActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private FirebaseFirestore firestore;
    private DocumentReference workerRef;
    private RecyclerView recyclerWorkTypes;
    /**
     * Passed by reference to the adapter built in loadWorkTypes, so clearing and refilling it on a
     * later load changes the rows that adapter reports.
     */
    private List<WorkType> workList = new ArrayList<>();
    /**
     * Null until the first successful load of work types; the language switch listener checks for
     * that before updating it.
     */
    private WorkAdapter workAdapter;
    /**
     * Copied from the "lat" and "lng" intent extras, 0.0 when an extra is absent, and written
     * unchanged into the saved location map.
     */
    private double lat, lng;
    private SwitchMaterial switchLang;
    /**
     * Selected display language, set only by the switch listener; the dialogs, toasts and each
     * newly built adapter read it.
     */
    private boolean isHindi = false;
    private TextView tvTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worker_type_selection);

        ImageView btnBack = findViewById(R.id.ivBack);
        // Leaves for RoleSelectionActivity and finishes this screen, so going back from there does
        // not return here.
        btnBack.setOnClickListener(v -> {
            Intent intent = new Intent(WorkerTypeSelectionActivity.this, RoleSelectionActivity.class);
            startActivity(intent);
            finish();
        });

        // Views are bound first because setupLanguageSwitch writes to tvTitle and switchLang, and
        // setupFirebase runs before loadWorkTypes because the query needs the firestore instance.
        initializeViews();
        setupFirebase();
        setupLanguageSwitch();
        loadWorkTypes();
    }

    private void initializeViews() {
        recyclerWorkTypes = findViewById(R.id.recyclerWorkTypes);
        switchLang = findViewById(R.id.switchLang);
        tvTitle = findViewById(R.id.tvTitle);
        recyclerWorkTypes.setLayoutManager(new LinearLayoutManager(this));
    }

    private void setupFirebase() {
        mAuth = FirebaseAuth.getInstance();
        firestore = FirebaseFirestore.getInstance();

        // Without a signed-in user there is no UID for the profile document, so the user is sent
        // to LoginActivity instead.
        if (mAuth.getCurrentUser() == null) {
            Toast.makeText(this, R.string.not_logged_in, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // The profile lives in the "users" collection under the user's UID; saveWorkerData writes
        // to this reference.
        workerRef = firestore.collection("users").document(mAuth.getCurrentUser().getUid());
        lat = getIntent().getDoubleExtra("lat", 0.0);
        lng = getIntent().getDoubleExtra("lng", 0.0);
        Log.d("WorkerType", "Received Lat: " + lat + ", Lng: " + lng);
    }

    private void setupLanguageSwitch() {
        // Set default state to English
        updateUILanguage(false);

        // Set up switch listener for language toggle
        switchLang.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isHindi = isChecked;
            // This changes the process default locale and this activity's resources, so
            // getIdentifier lookups in getLocalizedWorkTypeName return the Hindi strings after the
            // switch is turned on. It runs before updateUILanguage so the title uses that locale.
            setAppLocale(isHindi ? "hi" : "en");
            updateUILanguage(isHindi);

            // The switch can be toggled before the Firestore query returns, when no adapter exists
            // yet; the adapter built later picks up isHindi through its constructor.
            if (workAdapter != null) {
                workAdapter.setHindiLanguage(isHindi);
            }
        });
    }

    private void setAppLocale(String lang) {
        // Sets both the process-wide default locale and this activity's resource configuration;
        // the fresh Configuration carries only the locale.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void updateUILanguage(boolean isHindi) {
        // The title is set again from its resource ID so it is re-read under whatever locale
        // setAppLocale last applied.
        tvTitle.setText(R.string.select_your_work_type);
        if (isHindi) {
            // The switch label names the language the user can switch to, not the one shown.
            switchLang.setText("English");
        } else {
            switchLang.setText("हिंदी");
        }
    }

    private void loadWorkTypes() {
        firestore.collection("workTypes")
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    // Cleared first so that each successful result replaces the list instead of
                    // adding duplicates to it.
                    workList.clear();
                    for (QueryDocumentSnapshot doc : querySnapshot) {
                        // The document ID itself is the work type name; its lower-cased form
                        // selects the icon.
                        String type = doc.getId();
                        int imageRes = getIconForType(type.toLowerCase(Locale.ROOT));
                        workList.add(new WorkType(type, imageRes));
                    }

                    // A new adapter is built on each load with the current isHindi; the click
                    // handler lower-cases the type, so a document ID "Plumber" reaches the dialog,
                    // and later Firestore, as "plumber".
                    workAdapter = new WorkAdapter(this, workList, workType -> showConfirmDialog(workType.getType().toLowerCase(Locale.ROOT)), isHindi);
                    recyclerWorkTypes.setAdapter(workAdapter);
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, R.string.failed_to_load_work_types, Toast.LENGTH_SHORT).show();
                    Log.e("WorkerType", "Load error: ", e);
                });
    }

    private void showConfirmDialog(String workType) {
        // Dialog texts come from inline strings chosen by isHindi, not from string resources.
        String title = isHindi ? "पुष्टि करें" : "Confirm Selection";
        String message = isHindi
                ? "क्या आप \"" + getLocalizedWorkTypeName(workType, true) + "\" के रूप में अपना कार्य प्रकार चुनना चाहते हैं?"
                : "Are you sure you want to select \"" + getLocalizedWorkTypeName(workType, false) + "\" as your work type?";
        String positiveButton = isHindi ? "हाँ, पुष्टि करें" : "Yes, Confirm";
        String negativeButton = isHindi ? "रद्द करें" : "Cancel";

        // Not cancelable, so only the two buttons close it; only the positive button saves.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveButton, (dialog, which) -> saveWorkerData(workType))
                .setNegativeButton(negativeButton, (dialog, which) -> dialog.dismiss())
                .show();
    }

    private String getLocalizedWorkTypeName(String workType, boolean isHindiEnabled) {
        // In English the name is just capitalized on its first character, so "ac technician" shows
        // as "Ac technician".
        if (!isHindiEnabled) {
            return capitalize(workType);
        }

        // Map Firestore work type to string resource name
        String resourceName = getResourceNameForWorkType(workType);
        // getIdentifier returns 0 when no string resource has that name, in which case the
        // capitalized type is shown instead.
        int resId = getResources().getIdentifier(resourceName, "string", getPackageName());
        return resId != 0 ? getString(resId) : capitalize(workType);
    }

    private String getResourceNameForWorkType(String workType) {
        // Most types map to a resource of the same name, multi-word ones get underscores ("pest
        // control" to "pest_control"), "tutor" maps to "tutor_teacher", and any unlisted type to
        // "general".
        switch (workType.toLowerCase()) {
            case "plumber": return "plumber";
            case "electrician": return "electrician";
            case "mechanic": return "mechanic";
            case "carpenter": return "carpenter";
            case "mason": return "mason";
            case "painter": return "painter";
            case "driver": return "driver";
            case "cook": return "cook";
            case "gardner": return "gardner";
            case "housemaid": return "housemaid";
            case "architect": return "architect";
            case "interior designer": return "interior_designer";
            case "welder": return "welder";
            case "ac technician": return "ac_technician";
            case "cleaner": return "cleaner";
            case "security guard": return "security_guard";
            case "computer repair": return "computer_repair";
            case "mobile repair": return "mobile_repair";
            case "tv repair": return "tv_repair";
            case "fridge technician": return "fridge_technician";
            case "washing machine repair": return "washing_machine_repair";
            case "worker": return "worker";
            case "beautician": return "beautician";
            case "farmer": return "farmer";
            case "photographer": return "photographer";
            case "roofer": return "roofer";
            case "pest control": return "pest_control";
            case "cctv installation": return "cctv_installation";
            case "furniture repair": return "furniture_repair";
            case "yoga trainer": return "yoga_trainer";
            case "tutor": return "tutor_teacher";
            case "driving trainer": return "driving_trainer";
            case "event planner": return "event_planner";
            default: return "general";
        }
    }

    private void saveWorkerData(String workType) {
        // A user without a phone number gets an empty string here, since normalizePhone turns null
        // into "".
        String phoneNumber = normalizePhone(mAuth.getCurrentUser().getPhoneNumber());
        // Built from the first six characters of the UID, so a UID starting "abc123" gives
        // "worker_abc123"; the UID must have at least six characters for substring to succeed.
        String username = "worker_" + mAuth.getCurrentUser().getUid().substring(0, 6);

        // Profile fields for the worker; "type" holds the lower-cased work type and "createdAt"
        // the device clock in milliseconds.
        Map<String, Object> data = new HashMap<>();
        data.put("role", "Worker");
        data.put("phone", phoneNumber);
        data.put("username", username);
        data.put("type", workType);
        data.put("createdAt", System.currentTimeMillis());
        Map<String, Object> locationData = new HashMap<>();
        locationData.put("lat", lat);
        locationData.put("lng", lng);
        data.put("location", locationData);

        // Merge keeps any fields of the user document not named in this map instead of replacing
        // the whole document.
        workerRef.set(data, com.google.firebase.firestore.SetOptions.merge())
                .addOnCompleteListener(task -> {
                    // The success dialog is not cancelable, so the user leaves only through its
                    // button.
                    if (task.isSuccessful()) {
                        String title = isHindi ? "प्रोफ़ाइल बनाई गई" : "Profile Created";
                        String message = isHindi
                                ? "आपका कार्य प्रकार सफलतापूर्वक सेट हो गया है।"
                                : "Your work type has been set successfully.";
                        String okButton = isHindi ? "डैशबोर्ड पर जाएं" : "Go to Dashboard";

                        new AlertDialog.Builder(this)
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(okButton, (dialog, which) -> {
                                    Intent intent = new Intent(WorkerTypeSelectionActivity.this, WorkerHomeActivity.class);
                                    // CLEAR_TOP with NEW_TASK, plus finish(), keeps this selection
                                    // screen from staying on the back stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                })
                                .setIcon(android.R.drawable.checkbox_on_background)
                                .show();
                    } else {
                        Toast.makeText(this, isHindi ? "डेटा सहेजने में विफल" : "Failed to save data", Toast.LENGTH_SHORT).show();
                        Log.e("WorkerType", "Save error: ", task.getException());
                    }
                })
                .addOnFailureListener(e -> {
                    Toast.makeText(this, isHindi ? "Firestore त्रुटि" : "Firestore Error", Toast.LENGTH_SHORT).show();
                    Log.e("WorkerType", "Save error: ", e);
                });
    }

    private String normalizePhone(String phone) {
        // Null becomes an empty string so the "phone" field is always a string; otherwise only
        // surrounding whitespace is removed.
        if (phone == null) return "";
        return phone.trim();
    }

    private String capitalize(String text) {
        // Null and empty text are returned as they are; otherwise only the first character is
        // upper-cased, using the default locale.
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Unknown types get the app's default galvenia drawable. Some drawable names differ from the
     * type name, such as "cook" using chef.
     */
    private int getIconForType(String type) {
        switch (type.toLowerCase()) {
            case "plumber": return R.drawable.plumber;
            case "electrician": return R.drawable.electrician;
            case "mechanic": return R.drawable.mechanic;
            case "carpenter": return R.drawable.carpenter;
            case "mason": return R.drawable.mason;
            case "painter": return R.drawable.painter;
            case "driver": return R.drawable.driver;
            case "cook": return R.drawable.chef;
            case "gardner": return R.drawable.gardner;
            case "housemaid": return R.drawable.housemaid;
            case "architect": return R.drawable.architech;
            case "interior designer": return R.drawable.interior_designer;
            case "welder": return R.drawable.welder;
            case "ac technician": return R.drawable.ac_technician;
            case "cleaner": return R.drawable.cleaner;
            case "security guard": return R.drawable.security;
            case "computer repair": return R.drawable.computer_repair;
            case "mobile repair": return R.drawable.mobile_repair;
            case "tv repair": return R.drawable.tv_repair;
            case "fridge technician": return R.drawable.fridge_repair;
            case "washing machine repair": return R.drawable.washing_machine_repair;
            case "worker": return R.drawable.worker;
            case "pest control": return R.drawable.pest_control;
            case "cctv installation": return R.drawable.cctv_installation;
            case "furniture repair": return R.drawable.furniture_repair;
            case "yoga trainer": return R.drawable.yoga_trainer;
            case "tutor": return R.drawable.tutor_teacher;
            case "driving trainer": return R.drawable.driving_trainer;
            case "photographer": return R.drawable.photographer;
            case "beautician": return R.drawable.beautician;
            case "farmer": return R.drawable.farmer;
            case "event planner": return R.drawable.event_manager;
            default: return R.drawable.galvenia;
        }
    }

    /**
     * Immutable row value pairing a work type name, as its Firestore document ID, with the
     * drawable ID chosen by getIconForType.
     */
    public static class WorkType {
        private final String type;
        private final int imageRes;

        public WorkType(String type, int imageRes) {
            this.type = type;
            this.imageRes = imageRes;
        }

        public String getType() { return type; }
        public int getImageRes() { return imageRes; }
    }

    /**
     * Shows each WorkType as a row with its icon and a name localized through the activity, and
     * reports taps to the listener.
     */
    public static class WorkAdapter extends RecyclerView.Adapter<WorkAdapter.WorkViewHolder> {
        private final Context context;
        private final List<WorkType> workList;
        private final OnWorkClickListener listener;
        /**
         * Changed only through setHindiLanguage, which also triggers a rebind so names follow the
         * switch.
         */
        private boolean isHindi;

        public interface OnWorkClickListener {
            void onWorkClick(WorkType workType);
        }

        public WorkAdapter(Context context, List<WorkType> workList, OnWorkClickListener listener, boolean isHindi) {
            this.context = context;
            this.workList = workList;
            this.listener = listener;
            this.isHindi = isHindi;
        }

        public void setHindiLanguage(boolean isHindi) {
            this.isHindi = isHindi;
            // Rebinds every row so each name is looked up again in the new language.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public WorkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for layout parameters but not attached, since RecyclerView
            // adds the view itself.
            View view = LayoutInflater.from(context).inflate(R.layout.work_item, parent, false);
            return new WorkViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull WorkViewHolder holder, int position) {
            WorkType work = workList.get(position);
            // The cast requires the adapter's context to be this activity; loadWorkTypes builds it
            // with the activity itself.
            String localizedName = ((WorkerTypeSelectionActivity) context).getLocalizedWorkTypeName(work.getType(), isHindi);
            holder.workName.setText(localizedName);
            holder.workImage.setImageResource(work.getImageRes());
            // The listener is set again on each bind so a recycled view reports the item now bound
            // to it.
            holder.itemView.setOnClickListener(v -> listener.onWorkClick(work));
        }

        @Override
        public int getItemCount() { return workList.size(); }

        /**
         * Looks up the image and name views once per inflated row so binding only sets their
         * content.
         */
        public static class WorkViewHolder extends RecyclerView.ViewHolder {
            ImageView workImage;
            TextView workName;
            public WorkViewHolder(@NonNull View itemView) {
                super(itemView);
                workImage = itemView.findViewById(R.id.workImage);
                workName = itemView.findViewById(R.id.workName);
            }
        }
    }
}
