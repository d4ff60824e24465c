/*
 * Robolectric tests that drive the customer's payment screens from start to finish against data
 * seeded through TestSupport: the pay list, cash payment checked by the worker's code, rating,
 * transaction history and refer-and-earn. setUp signs in the worker and then the customer, so the
 * customer is the current user when screens open. Each test seeds documents, builds an activity,
 * idles until loads finish, and reads rendered rows through helpers that join each row's fields
 * with "|" into one comparable string. Some tests write to the store or send connectivity
 * broadcasts while a screen is open, to check that it updates in place.
 */
package com.galvenia.app;

import static com.galvenia.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Paying a worker in cash, rating, and the customer's money screens, each job run from its start
 * as a user would.
 */
@RunWith(RobolectricTestRunner.class)
// Tall enough for every row of these lists to be laid out.
@Config(qualifiers = "h1000dp")
public class PaymentJobsTest {

    /**
     * substring(3) drops the leading "+91" and passes the remaining ten digits to signIn. The full
     * number is stored on the user documents, bookings and transactions, and the transactions test
     * matches on it.
     */
    private static final String CUSTOMER_PHONE = "+919000000001";
    private static final String WORKER_PHONE = "+919000000002";
    /**
     * The trailing L makes the product a long (86,400,000 ms). Bookings dated now - 2 * DAY are
     * expected to read "2 days ago".
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Star rows are compared by the resource id each ImageView's drawable was created from, so a
     * full rating row reads as a list of these two ids.
     */
    private static final int FILLED = R.drawable.ic_star_filled_yellow;
    private static final int OUTLINE = R.drawable.ic_star_outline_gray;

    /**
     * Uids returned by signIn, used both as document ids under users/ and as the userId and
     * workerId fields on bookings.
     */
    private String worker;
    private String customer;
    /**
     * Taken once per test so seeded timestamps and the expected date strings come from the same
     * instant.
     */
    private long now;

    /** A plumber near Delhi and the customer who booked him, who stays signed in. */
    @Before
    public void setUp() {
        now = System.currentTimeMillis();
        // The order matters: the customer is signed in last and so stays the current user for
        // every screen that follows.
        worker = TestSupport.signIn(WORKER_PHONE.substring(3));
        customer = TestSupport.signIn(CUSTOMER_PHONE.substring(3));
        // The worker's stored position; the search and profile tests place the user at 28.61,
        // 77.20, which is close by.
        Map<String, Object> location = new HashMap<>();
        location.put("lat", 28.62);
        location.put("lng", 77.21);
        TestSupport.put("users/" + worker, "fullName", "Ravi Kumar", "role", "Worker", "type", "plumber",
                "phone", WORKER_PHONE, "price", 400, "location", location);
        TestSupport.put("users/" + customer, "fullName", "Meena", "phone", CUSTOMER_PHONE);
    }

    /**
     * The listed bookings belong to this customer and have status accepted or cash_pending: b3
     * (completed) and b4 (another user's) never show up.
     */
    @Test
    public void payScreenListsAcceptedAndCashPendingBookingsAndSearchFilters() {
        TestSupport.put("users/w2", "fullName", "Sita Devi", "type", "electrician", "phone", "+919000000003",
                "price", 250);
        book("b1", worker, "accepted", "500", now);
        // No price on the booking: the worker's own price is shown.
        book("b2", "w2", "cash_pending", "N/A", now - 2 * DAY);
        // Completed bookings are left off the pay list even when they belong to this customer.
        book("b3", worker, "completed", "300", now);
        // Accepted and for this worker, but booked by someone else, so it must not appear.
        TestSupport.put("bookings/b4", "userId", "someoneElse", "workerId", worker, "status", "accepted",
                "price", "900", "timestamp", now);

        // openPayScreen idles after setup, so the booking query has finished before rows are read.
        PayToKaamwalaActivity pay = openPayScreen();
        RecyclerView list = pay.findViewById(R.id.recyclerViewAcceptedWorkers);
        assertEquals(Arrays.asList(
                "Ravi Kumar|plumber|" + WORKER_PHONE + "|₹500|Today|accepted",
                "Sita Devi|electrician|+919000000003|₹250|2 days ago|cash_pending"), payRows(list));

        // The filter matches names without regard to case: "sita" keeps only "Sita Devi", and
        // clearing the text brings back both rows.
        EditText search = pay.findViewById(R.id.searchInputPay);
        search.setText("sita");
        assertEquals(1, payRows(list).size());
        assertTrue(payRows(list).get(0).startsWith("Sita Devi|"));
        search.setText("");
        assertEquals(2, payRows(list).size());

        // Two workers accept requests at the same moment: each booking is listed once.
        TestSupport.put("users/w3", "fullName", "Arun");
        TestSupport.put("users/w4", "fullName", "Bina");
        book("b5", "w3", "pending", "200", now - DAY);
        book("b6", "w4", "pending", "350", now - 3 * DAY);
        // The screen is already open, so these pending-to-accepted updates must reach the list
        // live, without reopening the activity.
        TestSupport.document("bookings/b5").update("status", "accepted");
        TestSupport.document("bookings/b6").update("status", "accepted");
        List<String> names = new ArrayList<>();
        for (String row : payRows(list)) names.add(row.substring(0, row.indexOf('|')));
        // Rows are ordered newest first by timestamp: Ravi (today), Arun (1 day), Sita (2 days),
        // Bina (3 days).
        assertEquals(Arrays.asList("Ravi Kumar", "Arun", "Sita Devi", "Bina"), names);
        // The adapter count is checked as well as the laid-out rows, so duplicate items would fail
        // even if they were not on screen.
        assertEquals(4, list.getAdapter().getItemCount());

        // The sheet belongs to the first row, so it shows that booking's price of ₹500.
        Dialog sheet = openPaySheet(list);
        assertEquals("₹500", text(sheet, R.id.tvPayAmount));
        // The UPI button only shows a toast and dismisses the sheet; the booking's status is left
        // as it was.
        sheet.findViewById(R.id.btnGooglePay).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("UPI payment option is under testing"));
        assertFalse(sheet.isShowing());
        assertEquals("accepted", TestSupport.doc("bookings/b1").getString("status"));
    }

    /**
     * Cash payment: tapping Cash moves the booking to cash_pending with a four-digit code; the
     * customer types the code, and only the right code completes the booking.
     */
    @Test
    public void cashPaymentWithWorkersCodeCompletesBookingAndEmptiesList() {
        book("b1", worker, "accepted", "500", now);
        // The history screen is built while the worker is signed in, then the customer signs back
        // in; the open history screen must still pick up later changes to b1.
        TestSupport.signIn(WORKER_PHONE.substring(3));
        W_WorkerBookingHistoryActivity history =
                Robolectric.buildActivity(W_WorkerBookingHistoryActivity.class).setup().get();
        TestSupport.signIn(CUSTOMER_PHONE.substring(3));
        PayToKaamwalaActivity pay = openPayScreen();
        RecyclerView list = pay.findViewById(R.id.recyclerViewAcceptedWorkers);

        // Idling lets the status write and the code generation finish before the booking is read
        // back.
        openPaySheet(list).findViewById(R.id.btnCash).performClick();
        TestSupport.idle();
        DocumentSnapshot booking = TestSupport.doc("bookings/b1");
        assertEquals("cash_pending", booking.getString("status"));
        String code = booking.getString("cashOtp");
        assertTrue(code.matches("\\d{4}"));
        // The worker's history screen shows the code the customer must type.
        View row = rows(history.findViewById(R.id.recyclerWorkerBookings)).get(0);
        assertEquals("Cash code: " + code, text(row, R.id.tvCashOtp));

        // The latest dialog after Cash is the code-entry sheet; the same sheet is reused for the
        // wrong and the right code.
        Dialog otpSheet = ShadowDialog.getLatestDialog();
        // Codes run from 1000 to 9999, so 0000 is always wrong.
        enterCode(otpSheet, "0000");
        // A wrong code keeps the sheet's booking in cash_pending and writes nothing else.
        assertEquals("Invalid OTP, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("cash_pending", TestSupport.doc("bookings/b1").getString("status"));

        // The right code completes the booking and writes exactly one transaction and one
        // cashPayments record, checked field by field below.
        enterCode(otpSheet, code);
        assertEquals("completed", TestSupport.doc("bookings/b1").getString("status"));
        DocumentSnapshot txn = only(TestSupport.docs("userPaytransactions"));
        assertEquals(Arrays.asList(customer, CUSTOMER_PHONE, worker, "500", "cash", "success"), Arrays.asList(
                txn.getString("userId"), txn.getString("userPhone"), txn.getString("workerId"),
                txn.getString("amount"), txn.getString("method"), txn.getString("status")));
        DocumentSnapshot cash = only(TestSupport.docs("cashPayments"));
        assertEquals(Arrays.asList("b1", code, "cash_confirmed"), Arrays.asList(
                cash.getString("bookingId"), cash.getString("otp"), cash.getString("status")));
        // A rating sheet follows a completed payment; its submit button identifies it.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmitRating));
        // Completed bookings leave the pay list, so its one row disappears without reopening.
        assertEquals(Collections.emptyList(), payRows(list));
        assertEquals("Status: completed", text(rows(history.findViewById(R.id.recyclerWorkerBookings)).get(0),
                R.id.tvBookingStatus));
    }

    /**
     * One earlier review of 5 plus a new 3 gives (5 + 3) / 2 = 4.0, which the worker document, the
     * profile and the search card must all show.
     */
    @Test
    public void ratingAfterCashUpdatesAverageShownInSearchAndProfile() {
        TestSupport.put("ratings/" + worker + "/reviews/r0", "rating", 5, "timestamp", now - DAY,
                "userName", "User", "workerId", worker);
        book("b1", worker, "accepted", "500", now);
        RecyclerView list = openPayScreen().findViewById(R.id.recyclerViewAcceptedWorkers);
        Dialog sheet = payInCash(list);
        // Submit stays disabled until a star is chosen.
        assertFalse(sheet.findViewById(R.id.btnSubmitRating).isEnabled());
        sheet.findViewById(R.id.star3).performClick();
        sheet.findViewById(R.id.btnSubmitRating).performClick();
        TestSupport.idle();
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, TestSupport.docs("ratings/" + worker + "/reviews").size());
        assertEquals(4.0, TestSupport.doc("users/" + worker).getDouble("averageRating"), 0.001);

        // The user's coordinates are passed as extras alongside the worker's id.
        U_WorkerProfileActivity profile = Robolectric.buildActivity(U_WorkerProfileActivity.class,
                new Intent(app(), U_WorkerProfileActivity.class).putExtra("workerId", worker)
                        .putExtra("userLat", 28.61).putExtra("userLng", 77.20)).setup().get();
        TestSupport.idle();
        assertEquals("Rating: 4.0 (2 reviews)", text(profile.getWindow().getDecorView(), R.id.tvSkill));
        // An average of 4.0 shows as four filled stars followed by one outline star.
        assertEquals(Arrays.asList(FILLED, FILLED, FILLED, FILLED, OUTLINE),
                stars(profile.findViewById(R.id.ratingRow)));

        // Ravi is the only plumber seeded, so his card is the first child of the results layout.
        LinearLayout cards = searchPlumbersNear(28.61, 77.20).findViewById(R.id.matchdata);
        View card = cards.getChildAt(0);
        assertEquals("Ravi Kumar", text(card, R.id.tvUsername));
        assertEquals(Arrays.asList(FILLED, FILLED, FILLED, FILLED, OUTLINE), stars(card.findViewById(R.id.ratingRow)));
    }

    /**
     * Opened with no network: a toast and the banner appear and the list stays empty, then it
     * loads once connectivity returns.
     */
    @Test
    public void payScreenOpenedOfflineLoadsWhenNetworkReturns() {
        book("b1", worker, "accepted", "500", now);
        setOnline(false);
        PayToKaamwalaActivity pay = openPayScreen();
        RecyclerView list = pay.findViewById(R.id.recyclerViewAcceptedWorkers);
        View banner = pay.findViewById(R.id.layoutOfflineBanner);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("You're offline"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Collections.emptyList(), payRows(list));

        // The broadcast alone must trigger the load, since the activity is never reopened.
        setOnline(true);
        assertEquals(1, payRows(list).size());
        assertTrue(payRows(list).get(0).startsWith("Ravi Kumar|"));
        // The banner is expected to be hidden once the main looper has run one more second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, banner.getVisibility());
    }

    /**
     * Going offline after the sheet is open: tapping Cash is refused, the sheet closes and the
     * booking stays accepted.
     */
    @Test
    public void payingWhileOfflineIsRefused() {
        book("b1", worker, "accepted", "500", now);
        RecyclerView list = openPayScreen().findViewById(R.id.recyclerViewAcceptedWorkers);
        Dialog sheet = openPaySheet(list);

        setOnline(false);
        sheet.findViewById(R.id.btnCash).performClick();
        TestSupport.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("You're offline"));
        assertFalse(sheet.isShowing());
        assertEquals("accepted", TestSupport.doc("bookings/b1").getString("status"));
        // Tapping Pay again while offline opens no new dialog, so the latest dialog is still the
        // old sheet.
        rows(list).get(0).findViewById(R.id.btnPayWorker).performClick();
        assertSame(sheet, ShadowDialog.getLatestDialog());
    }

    /**
     * Transactions are matched by the current uid or by the customer's phone: t2 under an older
     * uid counts, while t3, matching neither, does not.
     */
    @Test
    public void transactionsByUidAndPhoneShownOnceWithCount() {
        // A minute old, so it sorts before t2, which is two days old.
        txn("t1", customer, CUSTOMER_PHONE, "500", "cash", now - 60_000);
        // Saved under an earlier uid with the same phone number.
        txn("t2", "oldUid", CUSTOMER_PHONE, "250", "upi", now - 2 * DAY);
        txn("t3", "someoneElse", "+919999999999", "900", "cash", now);

        U_UserTransactionsActivity screen = Robolectric.buildActivity(U_UserTransactionsActivity.class).setup().get();
        List<View> rows = rows(screen.findViewById(R.id.recyclerViewTransactions));
        // Each row reads the worker's trade once it is bound.
        TestSupport.idle();
        // Rows are newest first. The trade "plumber" is not stored on the transaction, so it has
        // to come from the worker's user document.
        assertEquals(Arrays.asList(
                "Ravi Kumar|plumber|₹500|cash|success|" + format(now - 60_000),
                "Ravi Kumar|plumber|₹250|upi|success|" + format(now - 2 * DAY)), txnRows(rows));
        assertEquals("Total transactions: 2", text(screen.getWindow().getDecorView(), R.id.tvTxnSummary));

        // A listed payment whose status changes shows its new status, still once.
        TestSupport.put("userPaytransactions/t2", "status", "refunded");
        // After an update to a listed payment, the row shows the new status and the total stays 2,
        // with no duplicate row.
        assertEquals(Arrays.asList(
                "Ravi Kumar|plumber|₹500|cash|success|" + format(now - 60_000),
                "Ravi Kumar|plumber|₹250|upi|refunded|" + format(now - 2 * DAY)),
                txnRows(rows(screen.findViewById(R.id.recyclerViewTransactions))));
        assertEquals("Total transactions: 2", text(screen.getWindow().getDecorView(), R.id.tvTxnSummary));
    }

    /**
     * Only records whose referrer is this customer count: two referrals, total earnings 50 + 0 =
     * ₹50. r3 belongs to another referrer and is ignored.
     */
    @Test
    public void referAndEarnShowsReferralsAndCopiesAndSharesCode() {
        TestSupport.put("users/" + customer, "wallet", 150L, "referralCode", "GAL123");
        TestSupport.put("users/u2", "fullName", "Asha", "role", "Worker", "referralClaimed", true);
        TestSupport.put("users/u3", "fullName", "Vikram", "role", "User", "referralClaimed", false);
        TestSupport.put("referralRecords/r1", "referrer", customer, "referredUser", "u2", "reward", 50L);
        TestSupport.put("referralRecords/r2", "referrer", customer, "referredUser", "u3", "reward", 0L);
        TestSupport.put("referralRecords/r3", "referrer", "someoneElse", "referredUser", "u3", "reward", 70L);

        ReferAndEarnActivity screen = Robolectric.buildActivity(ReferAndEarnActivity.class).setup().get();
        TestSupport.idle();
        View root = screen.getWindow().getDecorView();
        // The referrals total is expected with a leading space, exactly as the screen formats it.
        assertEquals(Arrays.asList("₹150", "GAL123", " 2", "₹50"), Arrays.asList(text(root, R.id.tv_wallet),
                text(root, R.id.tv_referral_code), text(root, R.id.tv_referrals_total),
                text(root, R.id.tv_total_earnings)));
        List<String> referrals = new ArrayList<>();
        for (View row : rows(screen.findViewById(R.id.rv_referrals))) {
            // Each row reads name (role), a status taken from referralClaimed, and the reward.
            referrals.add(text(row, R.id.tv_ref_name) + "|" + text(row, R.id.tv_ref_status) + "|"
                    + text(row, R.id.tv_ref_reward));
        }
        // The screen's order is not asserted, so the rows are sorted before comparing.
        Collections.sort(referrals);
        assertEquals(Arrays.asList("Asha (Worker)|Completed ✅|₹50", "Vikram (User)|Pending ⏳|₹0"), referrals);

        screen.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GAL123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied!", ShadowToast.getTextOfLatestToast());

        // Sharing starts a chooser that wraps a send intent whose text holds both the code and the
        // app link string.
        screen.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String message = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains("GAL123"));
        assertTrue(message.contains(screen.getString(R.string.galvenia_link)));
    }

    /**
     * With no referralCode on the user document, the screen shows "N/A" and refuses to copy or
     * share.
     */
    @Test
    public void referralCodeMissingIsNotAvailableToCopyOrShare() {
        ReferAndEarnActivity screen = Robolectric.buildActivity(ReferAndEarnActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("N/A", text(screen.getWindow().getDecorView(), R.id.tv_referral_code));

        screen.findViewById(R.id.btn_copy).performClick();
        assertEquals("Referral code not available", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        // Clearing toasts ensures the next assertion sees the share button's own toast and not the
        // copy button's.
        ShadowToast.reset();
        screen.findViewById(R.id.btn_share).performClick();
        assertEquals("Referral code not available", ShadowToast.getTextOfLatestToast());
        // No activity was started, so no share chooser opened.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every booking belongs to the signed-in customer. Price is a string, so "N/A" can stand for a
     * missing price.
     */
    private void book(String id, String workerId, String status, String price, long timestamp) {
        TestSupport.put("bookings/" + id, "userId", customer, "username", "Meena", "phone", CUSTOMER_PHONE,
                "workerId", workerId, "status", status, "price", price, "timestamp", timestamp);
    }

    /**
     * The worker, name and phone are fixed and status is always "success"; the caller picks the
     * owner uid, phone, amount, method and date.
     */
    private void txn(String id, String userId, String userPhone, String amount, String method, long date) {
        TestSupport.put("userPaytransactions/" + id, "userId", userId, "userPhone", userPhone, "workerId", worker,
                "workerName", "Ravi Kumar", "workerPhone", WORKER_PHONE, "amount", amount, "method", method,
                "status", "success", "date", date);
    }

    private static PayToKaamwalaActivity openPayScreen() {
        PayToKaamwalaActivity pay = Robolectric.buildActivity(PayToKaamwalaActivity.class).setup().get();
        TestSupport.idle();
        return pay;
    }

    /** Taps Pay on the first row and returns the payment sheet. */
    private static Dialog openPaySheet(RecyclerView list) {
        // Relies on the list having at least one laid-out row.
        rows(list).get(0).findViewById(R.id.btnPayWorker).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Pays the first row in cash with the code the booking holds; returns the rating sheet. */
    private static Dialog payInCash(RecyclerView list) {
        openPaySheet(list).findViewById(R.id.btnCash).performClick();
        TestSupport.idle();
        String bookingId = null;
        for (DocumentSnapshot booking : TestSupport.docs("bookings")) {
            if ("cash_pending".equals(booking.getString("status"))) bookingId = booking.getId();
        }
        // The latest dialog at this point is the code sheet, and the dialog after verification is
        // the rating sheet that gets returned.
        enterCode(ShadowDialog.getLatestDialog(), TestSupport.doc("bookings/" + bookingId).getString("cashOtp"));
        return ShadowDialog.getLatestDialog();
    }

    private static void enterCode(Dialog otpSheet, String code) {
        ((EditText) otpSheet.findViewById(R.id.etOtpInput)).setText(code);
        otpSheet.findViewById(R.id.btnVerifyOtp).performClick();
        TestSupport.idle();
    }

    /** Searches plumbers from a GPS fix, as the home screen's plumber card starts the search. */
    private static U_SearchActivity searchPlumbersNear(double lat, double lng) {
        // Permissions, an enabled GPS provider and a simulated fix are all set up before the
        // activity starts, so its location request is answered with the fix.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A fresh, precise fix dated now, at the coordinates the caller asked for.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        U_SearchActivity search = Robolectric.buildActivity(U_SearchActivity.class,
                new Intent(app(), U_SearchActivity.class).putExtra("selectedService", "plumber")).setup().get();
        // The search starts after two delays (0.5 s and 1 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.idle();
        return search;
    }

    /**
     * Offline is modelled as no active network at all. The broadcast tells any screen already
     * listening, and idling lets its handler run.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    /** The rows the list shows now, after the layout pass the app itself asked for. */
    private static List<View> rows(RecyclerView list) {
        TestSupport.idle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * One "|"-joined string per row: name, type, phone, price, date and status, in that order.
     */
    private static List<String> payRows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (View row : rows(list)) {
            rows.add(String.join("|", text(row, R.id.workerNamePay), text(row, R.id.workerTypePay),
                    text(row, R.id.workerPhonePay), text(row, R.id.workerPricePay), text(row, R.id.workerDatePay),
                    text(row, R.id.workerStatusPay)));
        }
        return rows;
    }

    /**
     * One "|"-joined string per row: worker name, type, amount, method, status and date.
     */
    private static List<String> txnRows(List<View> views) {
        List<String> rows = new ArrayList<>();
        for (View row : views) {
            rows.add(String.join("|", text(row, R.id.tvWorkerTxnName), text(row, R.id.tvWorkerType),
                    text(row, R.id.tvTxnAmount), text(row, R.id.tvTxnMethod), text(row, R.id.tvTxnStatus),
                    text(row, R.id.tvTxnDate)));
        }
        return rows;
    }

    /**
     * Assumes every child of the row is an ImageView whose drawable was loaded from a resource id.
     */
    private static List<Integer> stars(LinearLayout row) {
        List<Integer> stars = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            stars.add(shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return stars;
    }

    private static String format(long time) {
        // Uses the same pattern and default locale the transaction rows are expected to print, so
        // expected and shown dates agree.
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(new Date(time));
    }

    private static DocumentSnapshot only(List<DocumentSnapshot> docs) {
        // Fails unless exactly one document was written, then returns it.
        assertEquals(1, docs.size());
        return docs.get(0);
    }
}
