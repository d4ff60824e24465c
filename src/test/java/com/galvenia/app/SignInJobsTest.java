/*
 * Drives the sign-in, onboarding, account and feedback screens under Robolectric. Each test builds
 * an activity, clicks its views, and follows each intent a screen starts into the next activity.
 * The helpers chain together: click performs the click and idles the main looper so Firestore and
 * auth callbacks finish, next takes the next started intent and asserts its target class, and open
 * builds that target from the intent. Results are checked against Firestore documents read through
 * TestSupport. The @After hook resets AppCompat's static state so the next test starts light and
 * with no leftover screens.
 */
package com.galvenia.app;

import static com.galvenia.app.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Sign-in, onboarding and the account screen, each job run from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /** AppCompat keeps the night mode in a static: later tests start light, as a fresh app does. */
    @After
    public void lightModeForNextTests() throws Exception {
        // The delegates are cleared first so that the mode change below has no stale activities to
        // recreate.
        forgetEarlierScreens();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * With nobody signed in, the login form itself is expected rather than a redirect.
     */
    @Test
    public void appStartsOnLoginScreen() {
        // setup() runs create, start and resume, and idle() then lets any pending auth or
        // Firestore callback finish before the views are checked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.idle();

        // A visible root layout shows that the form was inflated and the screen did not route
        // away.
        assertEquals(View.VISIBLE, login.findViewById(R.id.rootLayout).getVisibility());
        assertTrue(login.findViewById(R.id.phoneNumberInput).isShown());
        assertTrue(login.findViewById(R.id.continueBtn).isShown());
        assertTrue(text(login.findViewById(R.id.termsText)).contains("Terms"));
    }

    @Test
    public void newCustomerSignsInAndReachesHome() {
        // start() builds, sets up and idles in one call, as appStartsOnLoginScreen does by hand.
        LoginActivity login = start(LoginActivity.class);
        EditText phone = login.findViewById(R.id.phoneNumberInput);
        // Five digits fail the length rule, so the field gets an error and no screen is started.
        phone.setText("98765");
        click(login, R.id.continueBtn);
        assertEquals("Enter a valid 10-digit number", phone.getError().toString());
        // A null next intent proves that the rejected number caused no navigation.
        assertNull(shadowOf(login).getNextStartedActivity());

        phone.setText("9876543210");
        // A ten-digit number requests a code and opens the OTP screen, which is built from the
        // very intent the login screen started.
        OtpActivity otp = open(click(login, R.id.continueBtn), OtpActivity.class);
        // The code is looked up under the number with the +91 prefix, the form the login screen
        // sends.
        String code = TestSupport.sentCode("+919876543210");
        EditText codeField = otp.findViewById(R.id.etOtp);
        // This picks a six-digit code that can never match the real one: all ones if the real code
        // is all zeros, otherwise all zeros.
        codeField.setText(code.equals("000000") ? "111111" : "000000");
        click(otp, R.id.btnVerify);
        assertEquals("Invalid OTP. Please try again.", ShadowToast.getTextOfLatestToast());
        // A wrong code must leave nobody signed in, and not only show the toast.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        codeField.setText(code);
        // After verification the OTP screen goes back through LoginActivity, which routes the new
        // user with no role on to role selection.
        Activity routed = open(click(otp, R.id.btnVerify), LoginActivity.class);
        String uid = FirebaseAuth.getInstance().getUid();
        Activity roles = open(routed, RoleSelectionActivity.class);
        Activity details = open(click(roles, R.id.btnCustomer), UserDetailsActivity.class);
        // Choosing customer writes role "user" to the user's document before the details screen
        // opens.
        assertEquals("user", TestSupport.doc("users/" + uid).getString("role"));

        // Saving with an empty name is blocked by a field error.
        click(details, R.id.btnSave);
        EditText name = details.findViewById(R.id.etFullName);
        assertEquals("Enter your full name", name.getError().toString());
        name.setText("Asha Rao");
        // next() only checks the intent; the home screen is never built here.
        next(click(details, R.id.btnSave), UserHomeActivity.class);
        DocumentSnapshot user = TestSupport.doc("users/" + uid);
        assertEquals("Asha Rao", user.getString("fullName"));
        // The stored phone is in +91 form even though only ten digits were typed.
        assertEquals("+919876543210", user.getString("phone"));
    }

    @Test
    public void newWorkerChoosesTradeAndReachesDashboard() {
        // Signs in directly, without the login screens, and keeps the uid for the document checks.
        String uid = TestSupport.signIn("9123456780");
        Application app = RuntimeEnvironment.getApplication();
        // Permission is granted and a GPS fix simulated before the role screen starts, so choosing
        // worker can read a location at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.61);
        fix.setLongitude(77.21);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        RoleSelectionActivity roles = start(RoleSelectionActivity.class);
        // Choosing worker opens the trade list.
        Activity trades = open(click(roles, R.id.btnWorker), WorkerTypeSelectionActivity.class);
        RecyclerView list = trades.findViewById(R.id.recyclerWorkTypes);
        // The list is expected to hold one row per document in the workTypes collection.
        assertEquals(TestSupport.docs("workTypes").size(), list.getAdapter().getItemCount());
        View first = row(list, 0);
        // The row shows the trade in sentence case, while the profile later stores it lower case.
        assertEquals("Ac technician", text(first.findViewById(R.id.workName)));

        // Tapping a trade raises two dialogs in turn, and both are confirmed with their positive
        // button.
        first.performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The dashboard is opened from the trades screen.
        Activity dashboard = open(trades, WorkerHomeActivity.class);
        DocumentSnapshot worker = TestSupport.doc("users/" + uid);
        assertEquals("Worker", worker.getString("role"));
        assertEquals("+919123456780", worker.getString("phone"));
        assertEquals("ac technician", worker.getString("type"));
        // The location is stored as a map with lat and lng keys and equals the simulated fix
        // within 1e-9.
        Map<?, ?> location = (Map<?, ?>) worker.get("location");
        assertEquals(28.61, (Double) location.get("lat"), 1e-9);
        assertEquals(77.21, (Double) location.get("lng"), 1e-9);

        // A worker with no full name is sent from the dashboard to the details screen.
        Activity details = open(dashboard, UserDetailsActivity.class);
        ((EditText) details.findViewById(R.id.etFullName)).setText("Ravi Kumar");
        Activity home = open(click(details, R.id.btnSave), WorkerHomeActivity.class);
        assertEquals("Ravi Kumar", TestSupport.doc("users/" + uid).getString("fullName"));
        // Because the role is Worker, saving returns to the worker dashboard rather than the
        // customer home.
        assertEquals("Hello, Ravi Kumar", text(home.findViewById(R.id.tvGreeting)));
        // Now that the name is set, the rebuilt dashboard starts nothing, so it does not send the
        // worker back to the details screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void workerWithoutLocationStaysOnRoleSelection() {
        // No permission is granted and no fix is simulated in this test.
        TestSupport.signIn("9123456780");
        RoleSelectionActivity roles = start(RoleSelectionActivity.class);
        click(roles, R.id.btnWorker);
        // Robolectric shows no permission prompt, so the denial is delivered by calling the
        // callback with the request code the screen recorded.
        roles.onRequestPermissionsResult(shadowOf(roles).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission is needed to register as a worker", ShadowToast.getTextOfLatestToast());
        // Anything started so far is dropped, so the null check below sees only what follows the
        // grant.
        shadowOf(roles).clearNextStartedActivities();

        // Permission is now granted but no fix exists, which exercises the no-location path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(roles, R.id.btnWorker);
        assertEquals("Unable to get your location. Please turn on location and try again.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(roles).getNextStartedActivity());
        // The worker button is enabled again, so the user can retry.
        assertTrue(roles.findViewById(R.id.btnWorker).isEnabled());
    }

    @Test
    public void returningUserIsRoutedByRoleWithoutLoginForm() {
        // A known ANDROID_ID lets the test check that the app records the device in activeDevice.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
        String customer = TestSupport.signIn("9000000001");
        // A customer profile already exists, so the login screen should route straight to the
        // customer home.
        TestSupport.put("users/" + customer, "role", "user", "fullName", "Asha");
        LoginActivity login = start(LoginActivity.class);
        // A null root layout shows that the form was never inflated for a signed-in user.
        assertNull(login.findViewById(R.id.rootLayout));
        next(login, UserHomeActivity.class);
        assertEquals("device-7", TestSupport.doc("users/" + customer).getString("activeDevice"));

        String worker = TestSupport.signIn("9000000002");
        // The worker's role is spelled "Worker" with a capital W, which is the value that leads to
        // the worker dashboard.
        TestSupport.put("users/" + worker, "role", "Worker");
        next(start(LoginActivity.class), WorkerHomeActivity.class);

        String undecided = TestSupport.signIn("9000000003");
        // A document with a phone but no role must lead to role selection.
        TestSupport.put("users/" + undecided, "phone", "+919000000003");
        next(start(LoginActivity.class), RoleSelectionActivity.class);
        // activeDevice is written even for a user who has not chosen a role yet.
        assertEquals("device-7", TestSupport.doc("users/" + undecided).getString("activeDevice"));
    }

    @Test
    public void tradeListSwitchesToHindiAndBack() {
        TestSupport.signIn("9123456780");
        WorkerTypeSelectionActivity trades = start(WorkerTypeSelectionActivity.class);
        TextView title = trades.findViewById(R.id.tvTitle);
        RecyclerView list = trades.findViewById(R.id.recyclerWorkTypes);

        // The language switch is toggled by a click, and the title and list rows both re-render in
        // the new language.
        click(trades, R.id.switchLang);
        assertEquals("अपना कार्य प्रकार चुनें", title.getText().toString());
        // Row 0 is the same trade as in English, now with its Hindi name.
        assertEquals("एसी टेक्नीशियन", text(row(list, 0).findViewById(R.id.workName)));
        // A trade with no Hindi name reads its own English name, not a shared "General".
        assertEquals("Tailor", text(row(list, 30).findViewById(R.id.workName)));

        // A second click switches back, and the English texts return unchanged.
        click(trades, R.id.switchLang);
        assertEquals("Select your work type", title.getText().toString());
        assertEquals("Ac technician", text(row(list, 0).findViewById(R.id.workName)));
    }

    @Test
    public void accountScreenFromHomeAvatar() throws Exception {
        String uid = TestSupport.signIn("9876543210");
        TestSupport.put("users/" + uid, "role", "user", "fullName", "Asha Rao", "phone", "+919876543210");
        // This test turns dark mode on itself, which recreates every registered activity, so
        // earlier tests' screens are cleared again here.
        forgetEarlierScreens();
        UserHomeActivity home = start(UserHomeActivity.class);
        // Anything the home screen started while starting up is dropped, so next() below sees the
        // avatar's intent.
        shadowOf(home).clearNextStartedActivities();
        // The controller is kept because it hands back the recreated account screen after dark
        // mode is turned on.
        ActivityController<UserAccountActivity> accountScreen = Robolectric.buildActivity(
                UserAccountActivity.class, next(click(home, R.id.ivProfile), UserAccountActivity.class)).setup();
        UserAccountActivity account = accountScreen.get();
        assertEquals("Asha Rao", text(account.findViewById(R.id.tvFullName)));
        assertEquals("+919876543210", text(account.findViewById(R.id.tvPhone)));

        click(account, R.id.switchDarkMode);
        // The choice is saved in the "AppPrefs" preferences under isDarkMode.
        assertTrue(account.getSharedPreferences("AppPrefs", 0).getBoolean("isDarkMode", false));
        // Turning dark mode on recreates the account screen.
        account = accountScreen.get();
        // Opened after the switch, the About screen's configuration must be in night mode.
        Activity about = open(click(account, R.id.optionAbout), AboutActivity.class);
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                about.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals("Version 1.0", text(about.findViewById(R.id.tvVersion)));
        // browse() returns the data of the ACTION_VIEW intent the link started.
        assertEquals("https://services-app.example/terms-and-conditions.html", browse(click(about, R.id.terms)));
        assertEquals("https://services-app.example/privacy-policy.html", browse(click(about, R.id.policy)));
        next(click(account, R.id.optionFeedback), FeedbackActivity.class);

        // Logout clears the task, finishes the account screen and signs out.
        Intent login = next(click(account, R.id.btnLogout), LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(account.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A login screen built from the logout intent shows the phone form, since nobody is signed
        // in.
        assertTrue(Robolectric.buildActivity(LoginActivity.class, login).setup().get()
                .findViewById(R.id.phoneNumberInput).isShown());
    }

    @Test
    public void feedbackIsSavedOnceAWeek() {
        String uid = TestSupport.signIn("9876543210");
        TestSupport.put("users/" + uid, "role", "user", "fullName", "Asha Rao", "phone", "+919876543210");
        FeedbackActivity feedback = start(FeedbackActivity.class);
        EditText text = feedback.findViewById(R.id.etFeedback);

        // Submitting without a rating is refused before the text is checked.
        click(feedback, R.id.btnSubmit);
        assertEquals("Please select a rating", ShadowToast.getTextOfLatestToast());
        click(feedback, R.id.star4);
        // "Too short" has nine characters, one below the ten required.
        text.setText("Too short");
        click(feedback, R.id.btnSubmit);
        assertEquals("Please enter at least 10 characters for feedback", ShadowToast.getTextOfLatestToast());
        // Neither refused submission wrote a document.
        assertTrue(TestSupport.docs("feedbacks").isEmpty());

        text.setText("Quick and polite plumber");
        click(feedback, R.id.btnSubmit);
        List<DocumentSnapshot> saved = TestSupport.docs("feedbacks");
        assertEquals(1, saved.size());
        // The fourth star stores the rating as the number 4.
        assertEquals(4L, (long) saved.get(0).getLong("rating"));
        assertEquals("Quick and polite plumber", saved.get(0).getString("feedback"));
        assertEquals(uid, saved.get(0).getString("userId"));
        assertEquals("Asha Rao", saved.get(0).getString("userName"));
        // The confirmation dialog's positive button closes the screen.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(feedback.isFinishing());

        FeedbackActivity again = start(FeedbackActivity.class);
        assertFalse(again.findViewById(R.id.btnSubmit).isEnabled());
        // The feedback just saved is only milliseconds old: 7 days minus that is 6 days 23 hours
        // 59 minutes and more, and the hours are shown rounded down.
        assertEquals("You can submit feedback again in 6 days and 23 hours",
                text(again.findViewById(R.id.tvRateLimit)));
    }

    @Test
    public void feedbackTooLongAndWeekRules() {
        String uid = TestSupport.signIn("9876543210");
        long hour = 60 * 60 * 1000L;
        long day = 24 * hour;
        long now = System.currentTimeMillis();
        // The user's own feedback from 8 days ago is outside the week, and another user's feedback
        // from yesterday does not count, so submitting is allowed.
        TestSupport.put("feedbacks/old", "userId", uid, "timestamp", now - 8 * day);
        TestSupport.put("feedbacks/other", "userId", "someone-else", "timestamp", now - day);
        FeedbackActivity feedback = start(FeedbackActivity.class);
        assertTrue(feedback.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(View.GONE, feedback.findViewById(R.id.tvRateLimit).getVisibility());

        click(feedback, R.id.star5);
        ((EditText) feedback.findViewById(R.id.etFeedback)).setText(new String(new char[1001]).replace('\0', 'a'));
        click(feedback, R.id.btnSubmit);
        assertEquals("Feedback too long (max 1000 characters)", ShadowToast.getTextOfLatestToast());

        // 2 days 5.5 hours have passed, so 7 days minus that leaves 4 days 18.5 hours, shown as 4
        // days and 18 hours with the part hour dropped.
        long twoDaysFiveAndAHalfHours = 2 * day + 5 * hour + hour / 2;
        TestSupport.put("feedbacks/recent", "userId", uid, "timestamp", now - twoDaysFiveAndAHalfHours);
        FeedbackActivity again = start(FeedbackActivity.class);
        assertFalse(again.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals("You can submit feedback again in 4 days and 18 hours",
                text(again.findViewById(R.id.tvRateLimit)));
    }

    /**
     * Screens of earlier tests stay registered with AppCompat after their looper is gone; a change
     * of the night mode would recreate them too.
     */
    private static void forgetEarlierScreens() throws Exception {
        // sActivityDelegates is a private static field of AppCompat, so it is reached by
        // reflection, and get(null) reads it without an instance.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Clicks the view and lets the Firestore and sign-in callbacks run. */
    private static Activity click(Activity activity, int viewId) {
        // Idling after the click lets any listeners and tasks the click started finish before the
        // caller checks results.
        activity.findViewById(viewId).performClick();
        TestSupport.idle();
        return activity;
    }

    /** The screen the activity started last, which must be the given one. */
    private static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing intent compares as null against the expected class name, so the assertion
        // fails with a message instead of a NullPointerException.
        assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the screen the activity opened, as the system would. */
    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        // The screen is built from the intent that was actually started, so its extras reach it as
        // they would on a device.
        T activity = Robolectric.buildActivity(screen, next(from, screen)).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The address of the browser intent the activity started last. */
    private static String browse(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Only ACTION_VIEW intents are accepted, and their data string is returned.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Presses a button of the dialog shown last (AppCompat's or the framework's). */
    private static void dialogButton(int which) {
        // The latest dialog may be AppCompat's or the framework's AlertDialog; the two types share
        // no getButton, so each is cast separately.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling lets the button handler's asynchronous work finish before the caller checks
        // results.
        TestSupport.idle();
    }
}
