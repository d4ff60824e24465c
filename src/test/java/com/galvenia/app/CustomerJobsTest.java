/*
 * Drives the customer side of the app end to end under Robolectric: each test seeds documents
 * through TestSupport, builds the real activity (often from the intent another screen just
 * started), drains the main looper and then checks views, toasts, dialogs and the stored
 * documents. A @Before step signs a customer in and writes their user document before every test.
 * Workers are placed a given number of km due north of one fixed home point, and expected
 * distances come from Location.distanceBetween, so they match how Android measures. Delays in the
 * screens are passed with idleFor, after which TestSupport.idle lets pending work settle.
 */
package com.galvenia.app;

import static com.galvenia.app.TestSupport.row;
import static com.galvenia.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A customer finds, books and follows a worker: home, all services, search, the worker's profile
 * and booking, booking history and tracking, each job run from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    // The customer stands in central Bengaluru; workers are placed due north of them.
    private static final double HOME_LAT = 12.9716, HOME_LNG = 77.5946;
    /**
     * Turns km into degrees of latitude. A worker 8 km north sits at 12.9716 + 8 / 110.6 ≈
     * 13.0439. Both worker() and kmTo use this constant, so the spot a worker is placed and the
     * distance a test expects always agree.
     */
    private static final double KM_PER_DEGREE = 110.6;

    /**
     * Set before every test from what signIn returns. It is the id of the customer's user document
     * and the userId written into bookings, so screens that filter bookings by user see only
     * these.
     */
    private String me;

    /**
     * Runs before each test. Tests that need a missing name or a second account overwrite fullName
     * or sign in again after this.
     */
    @Before
    public void signInCustomer() {
        me = TestSupport.signIn("9000000001");
        // Both phone keys hold the same number, so the phone assertions on the account intent and
        // on the booking hold whichever key the screens read.
        TestSupport.put("users/" + me, "fullName", "Meera Iyer", "phone", "+919000000001",
                "phoneNumber", "+919000000001");
    }

    // ---------------------------------------------------------------- home

    @Test
    public void homeShowsTopTradesSavesPositionAndTokenAndOpensScreens() {
        // There are eleven trades and the home list holds ten, so the one with the lowest count is
        // dropped.
        String[] trades = {"plumber", "electrician", "cleaner", "carpenter", "mason", "mechanic",
                "driver", "cook", "painter", "welder", "tailor"};
        for (int i = 0; i < trades.length; i++) {
            // Counts fall by 3 down the array: 40 for the first trade, 13 for the tenth (i = 9)
            // and 10 for the eleventh. The screen order therefore follows the array, and the tenth
            // row reads "13 bookings".
            TestSupport.put("workTypes/" + trades[i], "book_number", (long) (40 - i * 3));
        }
        // Grants permissions and delivers a fix before home starts, so the screen can write the
        // position without asking.
        allowLocationAt(HOME_LAT, HOME_LNG);

        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // Lets the Firestore tasks and listeners started by setup finish before anything is read.
        TestSupport.idle();

        LinearLayout list = home.findViewById(R.id.servicesList);
        // Ten rows out of eleven trades: the list stops at ten.
        assertEquals(10, list.getChildCount());
        assertEquals("Plumber", text(list.getChildAt(0), R.id.serviceName));
        assertEquals("40 bookings", text(list.getChildAt(0), R.id.bookingCount));
        assertEquals(R.drawable.plumber, imageOf(list.getChildAt(0), R.id.serviceImage));
        // Row 7 is the "cook" trade, which shows the chef drawable, so the image chosen does not
        // always share the trade's id.
        assertEquals(R.drawable.chef, imageOf(list.getChildAt(7), R.id.serviceImage));
        assertEquals("Welder", text(list.getChildAt(9), R.id.serviceName));
        assertEquals("13 bookings", text(list.getChildAt(9), R.id.bookingCount));

        // The position is stored as a nested map, read back here through dotted field paths.
        DocumentSnapshot user = TestSupport.doc("users/" + me);
        assertEquals(HOME_LAT, user.getDouble("location.lat"), 1e-9);
        assertEquals(HOME_LNG, user.getDouble("location.lng"), 1e-9);
        // The stored token must equal the one the messaging library hands out now.
        assertEquals(TestSupport.await(FirebaseMessaging.getInstance().getToken()), user.getString("fcmToken"));
        // A customer with a name stays on home. Compare the next test, where home finishes.
        assertFalse(home.isFinishing());

        // Each opened call taps a view and returns the intent that tap started.
        assertEquals(PayToKaamwalaActivity.class.getName(), opened(home, R.id.optionPayKaamwala).getComponent().getClassName());
        assertEquals(U_UserTransactionsActivity.class.getName(), opened(home, R.id.optionTransactionHistory).getComponent().getClassName());
        assertEquals(ReferAndEarnActivity.class.getName(), opened(home, R.id.refer).getComponent().getClassName());
        // The account screen gets the name and phone from the user document as extras.
        Intent account = opened(home, R.id.ivProfile);
        assertEquals(UserAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("Meera Iyer", account.getStringExtra("fullName"));
        assertEquals("+919000000001", account.getStringExtra("phone"));
    }

    @Test
    public void homeSendsCustomerWithoutNameToDetails() {
        // A name of only a space counts as missing, so home checks the name after trimming, not
        // only for null.
        TestSupport.put("users/" + me, "fullName", " ");
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        TestSupport.idle();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The extra tells the details screen it was opened from home.
        assertTrue(details.getBooleanExtra("fromHome", false));
        assertTrue(home.isFinishing());

        // A signed-in customer with no user document at all goes there too.
        TestSupport.signIn("9000000009");
        // The second number has no user document, because @Before wrote only the first one.
        home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        TestSupport.idle();
        details = shadowOf(home).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeAsksForLocationBeforeWritingIt() {
        // Only notifications are granted, so the location permissions are still missing and home
        // shows its own location prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        TestSupport.idle();

        // "Later" asks for nothing and writes no position.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is "Later".
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals("You can enable location from settings later", ShadowToast.getTextOfLatestToast());
        // After "Later" no permission request was made at all.
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertNull(TestSupport.doc("users/" + me).get("location"));

        // "Allow": with fine location granted and background location refused, and no fix known
        // yet, the first fix that arrives is written.
        home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // A fresh home on the same app state: location is still not granted, so the prompt shows
        // again.
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // "Allow" asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is recorded on the application as well as in the result array, so a later
        // permission check agrees with the answer given.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerPermission(home, true);
        // Background location is asked for only after fine location was granted.
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Refusing background location does not stop home from using fine location.
        answerPermission(home, false);
        TestSupport.idle();
        // No position is written yet, since no fix has arrived.
        assertNull(TestSupport.doc("users/" + me).get("location"));
        // A fix arriving after the screen is up reaches the listener home registered, and only
        // then is the position written.
        allowLocationAt(HOME_LAT, HOME_LNG);
        TestSupport.idle();
        assertEquals(HOME_LAT, TestSupport.doc("users/" + me).getDouble("location.lat"), 1e-9);
    }

    // ---------------------------------------------------------------- all services

    @Test
    public void allServicesListsTradesInTwoColumnsFiltersAndOpensSearch() {
        // Two counts decide the order: 9 sorts before 5, highest first.
        TestSupport.put("workTypes/electrician", "book_number", 9L);
        TestSupport.put("workTypes/cook", "book_number", 5L);
        // A trade without book_number is left out, as Firestore leaves it out of the ordering.
        TestSupport.await(TestSupport.document("workTypes/roofer").set(map("name", "Roofer")));

        ViewAllServicesActivity all = Robolectric.buildActivity(ViewAllServicesActivity.class).setup().get();
        TestSupport.idle();
        LinearLayout grid = all.findViewById(R.id.allServicesContainer);
        // Counts every trade document except the one without book_number. Cards go two per row, so
        // an odd count rounds up: 3 trades give (3 + 1) / 2 = 2 rows.
        int trades = TestSupport.docs("workTypes").size() - 1;
        assertEquals((trades + 1) / 2, grid.getChildCount());
        ViewGroup firstRow = (ViewGroup) grid.getChildAt(0);
        assertEquals(2, firstRow.getChildCount());
        assertEquals("Electrician", text(firstRow.getChildAt(0), R.id.serviceName));
        assertEquals("9 bookings", text(firstRow.getChildAt(0), R.id.bookingCount));
        assertEquals("Cook", text(firstRow.getChildAt(1), R.id.serviceName));
        assertEquals(R.drawable.chef, imageOf(firstRow.getChildAt(1), R.id.serviceImage));

        EditText search = all.findViewById(R.id.searchInput);
        // Nothing matches, so the grid holds a single TextView instead of rows.
        search.setText("zzz");
        assertEquals("No services found", ((TextView) grid.getChildAt(0)).getText().toString());
        // Matching ignores case. Three rows hold five or six trades.
        search.setText("REPAIR");
        assertEquals(3, grid.getChildCount());
        // One matching trade fills one row.
        search.setText("cook");
        assertEquals(1, grid.getChildCount());

        ((ViewGroup) grid.getChildAt(0)).getChildAt(0).performClick();
        // The search gets the lower-case trade id "cook", not the display name.
        Intent open = shadowOf(all).getNextStartedActivity();
        assertEquals(U_SearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("cook", open.getStringExtra("selectedService"));
    }

    // ---------------------------------------------------------------- search

    @Test
    public void searchFromTradeTapListsNearbyWorkersBestRatedThenNearest() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        // Ratings 5 and 4 average 4.5. Sita (1 km, price given as the String "250", offline)
        // averages 4, as does Arun at 2 km. The worker 60 km away is out of range and the last is
        // another trade.
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true, 5, 4);
        worker("sita", "Sita Devi", "plumber", 1, "250", false, 4);
        worker("arun", "Arun Das", "plumber", 2, 400L, true, 3, 5);
        worker("far", "Far Away", "plumber", 60, 100L, true, 5);
        worker("volt", "Volt Singh", "electrician", 1, 100L, true, 5);

        U_SearchActivity search = searchFor("Plumber");

        LinearLayout cards = search.findViewById(R.id.matchdata);
        // The best rating comes first, then ties go nearest first: the two 4.0 workers sort as 1
        // km before 2 km.
        assertEquals(Arrays.asList("Ravi Kumar", "Sita Devi", "Arun Das"), names(cards));
        View ravi = cards.getChildAt(0);
        assertEquals(phoneOf("ravi"), text(ravi, R.id.tvPhone));
        assertEquals("₹300", text(ravi, R.id.tvPrice));
        // The card rounds to one decimal; the profile screen uses two.
        assertEquals("8.0 km", text(ravi, R.id.tvDistance));
        assertEquals("Online", text(ravi, R.id.tvAvailability));
        LinearLayout stars = ravi.findViewById(R.id.ratingRow);
        assertEquals(5, stars.getChildCount());
        // A 4.5 rating fills stars 1 to 4 and shows star 5 as a half.
        assertEquals(R.drawable.ic_star_filled_yellow, imageOf((ImageView) stars.getChildAt(3)));
        assertEquals(R.drawable.ic_star_half_yellow, imageOf((ImageView) stars.getChildAt(4)));
        // A price stored as a String is shown the same way as a Long one.
        assertEquals("₹250", text(cards.getChildAt(1), R.id.tvPrice));
        assertEquals("Offline", text(cards.getChildAt(1), R.id.tvAvailability));
        // The count leaves out the worker beyond the radius and the worker of another trade.
        assertEquals("Found 3 workers nearby", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByTradePickedInSheetAndEmptyResultBox() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        // Only the electrician is in range. The mason is 60 km away, beyond the default radius.
        worker("volt", "Volt Singh", "electrician", 3, 100L, true);
        worker("bricks", "Far Mason", "mason", 60, 100L, true);
        U_SearchActivity search = Robolectric.buildActivity(U_SearchActivity.class,
                navigate(UserHomeActivity.class, R.id.nav_search)).setup().get();
        TestSupport.idle();

        // "mas" filters the sheet down to the mason trade as its first entry.
        pickTrade(search, "mas", "Mason");
        search.findViewById(R.id.btn_search).performClick();
        TestSupport.idle();
        TextView none = search.findViewById(R.id.tvNoResults);
        assertEquals(View.VISIBLE, none.getVisibility());
        // The message names the trade in lower case and the 30 km radius. More text follows it,
        // hence startsWith.
        assertTrue(none.getText().toString().startsWith("No mason found within 30 km of your location."));

        // The sheet's filter ignores case too.
        pickTrade(search, "ELEC", "Electrician");
        search.findViewById(R.id.btn_search).performClick();
        TestSupport.idle();
        // The empty box hides again once results come back.
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(Arrays.asList("Volt Singh"), names(search.findViewById(R.id.matchdata)));
    }

    @Test
    public void distanceFilterSearchesAgainAndCancelKeepsTheOldRadius() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        worker("near", "Near One", "plumber", 3, 100L, true);
        worker("mid", "Mid One", "plumber", 15, 100L, true);
        worker("out", "Out One", "plumber", 40, 100L, true);
        U_SearchActivity search = searchFor("Plumber");
        LinearLayout cards = search.findViewById(R.id.matchdata);
        // 3 km and 15 km fall inside the default radius; 40 km does not.
        assertEquals(Arrays.asList("Near One", "Mid One"), names(cards));

        // Applying a new radius runs the search again by itself, with no tap on search.
        chooseRadius(search, 4, DialogInterface.BUTTON_POSITIVE);   // 50 km, Apply
        assertEquals(Arrays.asList("Near One", "Mid One", "Out One"), names(cards));

        chooseRadius(search, 1, DialogInterface.BUTTON_POSITIVE);   // 10 km, Apply
        // At 10 km only the worker at 3 km is left.
        assertEquals(Arrays.asList("Near One"), names(cards));

        // Cancel throws the choice away, so a search done by hand still uses 10 km.
        chooseRadius(search, 4, DialogInterface.BUTTON_NEGATIVE);   // 50 km, then Cancel
        search.findViewById(R.id.btn_search).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("Near One"), names(cards));
    }

    @Test
    public void moreThanFiveWorkersLoadInPagesAsTheListScrolls() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        // Seven workers at 1 to 7 km with no ratings, so distance alone sets the order.
        for (int i = 1; i <= 7; i++) {
            worker("w" + i, "Worker " + i, "plumber", i, 100L, true);
        }
        U_SearchActivity search = searchFor("Plumber");
        LinearLayout cards = search.findViewById(R.id.matchdata);
        // Only the first page of five is shown, and the toast says more can be scrolled in.
        assertEquals(5, cards.getChildCount());
        assertEquals("Found 5 workers nearby (scroll for more)", ShadowToast.getTextOfLatestToast());

        // Reaching the bottom loads the next page, here the 2 workers left.
        scrollToBottom(search);
        assertEquals(Arrays.asList("Worker 1", "Worker 2", "Worker 3", "Worker 4", "Worker 5",
                "Worker 6", "Worker 7"), names(cards));
        assertEquals("Loaded 2 more workers", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeLocationSearchesAroundThePlaceChosen() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        // Mysuru is far outside the 30 km radius around the home point.
        double mysuruLat = 12.3052, mysuruLng = 76.6552;
        worker("blr", "Bengaluru Plumber", "plumber", 2, 100L, true);
        TestSupport.put("users/mys", "role", "Worker", "fullName", "Mysuru Plumber", "type", "plumber",
                "phone", "+919800000000", "location", map("lat", mysuruLat + 0.01, "lng", mysuruLng));
        U_SearchActivity search = searchFor("Plumber");
        assertEquals(Arrays.asList("Bengaluru Plumber"), names(search.findViewById(R.id.matchdata)));

        // A place the Geocoder does not know leaves the search as it was.
        choosePlace(search, "Atlantis");
        // choosePlace gets no addresses here, so the Places screen finds no match and sends back
        // an error. The search keeps its old results.
        assertEquals("Error selecting place: No place matched \"Atlantis\"", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Bengaluru Plumber"), names(search.findViewById(R.id.matchdata)));

        // The address the Places screen's geocoder will return for this query.
        Address palace = new Address(Locale.getDefault());
        palace.setAddressLine(0, "Mysuru Palace, Mysuru");
        palace.setLatitude(mysuruLat);
        palace.setLongitude(mysuruLng);
        choosePlace(search, "Mysuru Palace", palace);
        // The location label shows the address's first line.
        assertEquals("Mysuru Palace, Mysuru", text(search, R.id.tvCurrentLocation));
        // The search now runs around the chosen point, so only the worker near it shows.
        assertEquals(Arrays.asList("Mysuru Plumber"), names(search.findViewById(R.id.matchdata)));
    }

    @Test
    public void searchGoesOnOnceLocationIsTurnedOnInSettings() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the search cannot get a fix and shows a dialog whose positive
        // button opens the location settings for a result.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        U_SearchActivity search = searchFor("Plumber");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        ShadowActivity.IntentForResult settings = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The user turns location on there and comes back; that screen answers no result.
        allowLocationAt(HOME_LAT, HOME_LNG);
        // The settings screen returns RESULT_CANCELED, and the test still expects the search to
        // run, so the screen checks location again whatever the result code.
        shadowOf(search).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Passes the screen's delays before the search runs.
        idleFor(2000);
        TestSupport.idle();
        assertEquals(Arrays.asList("Ravi Kumar"), names(search.findViewById(R.id.matchdata)));
    }

    @Test
    public void offlineBannerShowsWhenTheNetworkDrops() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        U_SearchActivity search = Robolectric.buildActivity(U_SearchActivity.class).setup().get();
        TestSupport.idle();
        View banner = search.findViewById(R.id.layoutOfflineBanner);
        assertEquals(View.GONE, banner.getVisibility());

        // The broadcast sent by setNetwork makes the screen show the banner at once.
        setNetwork(search, false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("📶 You're offline - No internet connection", text(search, R.id.tvOfflineStatus));
        // While offline, tapping search only shows a toast.
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("📶 You're offline - Please check your internet connection", ShadowToast.getTextOfLatestToast());

        // Coming back online first shows a "back online" text.
        setNetwork(search, true);
        assertEquals("✅ You're back online", text(search, R.id.tvOfflineStatus));
        // The banner hides after a delay of at most one second.
        idleFor(1000);
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---------------------------------------------------------------- profile and booking

    @Test
    public void bookNowFromAWorkerCardWritesAPendingBooking() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true, 5, 4);
        U_SearchActivity search = searchFor("Plumber");
        ((LinearLayout) search.findViewById(R.id.matchdata)).getChildAt(0).findViewById(R.id.btnBook).performClick();
        // The profile is built from the intent the card's button started, so whatever extras the
        // card passes reach it.
        U_WorkerProfileActivity profile = Robolectric.buildActivity(U_WorkerProfileActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        TestSupport.idle();

        assertEquals("Ravi Kumar", text(profile, R.id.tvUsername));
        // Two decimals of Android's own distance, which is not exactly 8 km.
        assertEquals(String.format("%.2f km", kmTo(8)), text(profile, R.id.tvDistance));
        // Ratings 5 and 4: average 4.5 over 2 reviews.
        assertEquals("Rating: 4.5 (2 reviews)", text(profile, R.id.tvSkill));
        assertEquals("₹300", text(profile, R.id.tvPrice));

        profile.findViewById(R.id.btnBookNow).performClick();
        TestSupport.idle();
        // The tap writes a single booking document.
        List<DocumentSnapshot> bookings = TestSupport.docs("bookings");
        assertEquals(1, bookings.size());
        DocumentSnapshot booking = bookings.get(0);
        assertEquals("pending", booking.getString("status"));
        assertEquals(me, booking.getString("userId"));
        assertEquals("ravi", booking.getString("workerId"));
        assertEquals("Meera Iyer", booking.getString("username"));
        assertEquals("+919000000001", booking.getString("phone"));
        // The booking carries the position the search used.
        assertEquals(HOME_LAT, booking.getDouble("userLat"), 1e-9);
        assertEquals(HOME_LNG, booking.getDouble("userLng"), 1e-9);
        // The price is stored as the String "300", although the worker document holds the Long
        // 300.
        assertEquals("300", booking.getString("price"));
        // Booking bumps the trade's book_number; it reads 1 after this one booking.
        assertEquals(Long.valueOf(1), TestSupport.doc("workTypes/plumber").getLong("book_number"));
        Dialog success = ShadowDialog.getLatestDialog();
        assertTrue(success.isShowing());
        assertEquals("🎉 Booking requested for Ravi Kumar!", ((TextView) success.findViewById(R.id.txtSuccessMessage)).getText().toString());

        // After 2 s the success dialog is gone, the profile finishes and search opens again.
        idleFor(2000);
        assertFalse(success.isShowing());
        assertTrue(profile.isFinishing());
        assertEquals(U_SearchActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondBookingIsRefusedWhileOneIsActive() {
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        // Each of these three statuses counts as an active booking.
        for (String status : new String[]{"pending", "accepted", "cash_pending"}) {
            // The same id is reused, so each pass only changes the status and never adds a
            // document.
            TestSupport.put("bookings/b1", "userId", me, "workerId", "ravi", "status", status);
            U_WorkerProfileActivity profile = openProfile("ravi");
            profile.findViewById(R.id.btnBookNow).performClick();
            TestSupport.idle();
            assertEquals("You already have an active booking with Ravi Kumar", ShadowToast.getTextOfLatestToast());
            assertEquals(1, TestSupport.docs("bookings").size());
            // After the refusal the button is enabled again.
            assertTrue(profile.findViewById(R.id.btnBookNow).isEnabled());
        }

        // Once that booking is over, a new one can be made.
        TestSupport.put("bookings/b1", "status", "completed");
        // "completed" is not active, so a second document is written.
        openProfile("ravi").findViewById(R.id.btnBookNow).performClick();
        TestSupport.idle();
        assertEquals(2, TestSupport.docs("bookings").size());
    }

    @Test
    @Config(shadows = SlowGeocoder.class)
    public void profileWithApproximateLocationShowsDistanceAndAreaWhenTheLookupAnswers() throws InterruptedException {
        // The latch is static and shared, so each run sets a fresh one before the screen starts.
        SlowGeocoder.answer = new CountDownLatch(1);
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        allowLocationAt(HOME_LAT, HOME_LNG);
        // Denied after allowLocationAt, so the profile starts with no position. The intent below
        // carries no userLat or userLng either.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), U_WorkerProfileActivity.class)
                .putExtra("workerId", "ravi");
        U_WorkerProfileActivity profile = Robolectric.buildActivity(U_WorkerProfileActivity.class, intent).setup().get();
        TestSupport.idle();

        // The screen is up while the area lookup is still on its way.
        assertEquals("Ravi Kumar", text(profile, R.id.tvUsername));
        // Releases the geocoder. The lookup answers off the main thread, so the loop below polls
        // for it.
        SlowGeocoder.answer.countDown();
        TextView area = profile.findViewById(R.id.tvLocationName);
        // Up to 100 × 20 ms = 2 s, the same as the geocoder's own timeout.
        for (int i = 0; i < 100 && !"Malleswaram".contentEquals(area.getText()); i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertEquals("Malleswaram", area.getText().toString());

        // The user allows approximate location only.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Answers the request the profile made at start. The codes are PERMISSION_DENIED (-1) and
        // PERMISSION_GRANTED (0), given in the order of the request's own permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(profile).getLastRequestedPermission();
        profile.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, 0});
        TestSupport.idle();
        // Once coarse location is granted, the distance is computed from the simulated fix.
        assertEquals(String.format("%.2f km", kmTo(8)), text(profile, R.id.tvDistance));
    }

    // ---------------------------------------------------------------- booking history

    @Test
    public void bookingHistoryShowsBookingsNewestFirstAndActsOnThem() {
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        worker("sita", "Sita Devi", "cleaner", 2, 250L, true);
        // Three bookings one second apart, so their order is fixed.
        long now = System.currentTimeMillis();
        booking("old", "ravi", "completed", "300", now - 3000);
        booking("mid", "sita", "accepted", "250", now - 2000);
        booking("new", "ravi", "pending", "300", now - 1000);
        // Another customer's booking, which must not show: 3 rows, not 4.
        TestSupport.put("bookings/other", "userId", "someoneElse", "workerId", "ravi", "status", "pending",
                "timestamp", now);

        U_BookingHistoryActivity history = Robolectric.buildActivity(U_BookingHistoryActivity.class,
                navigate(UserHomeActivity.class, R.id.nav_history)).setup().get();
        TestSupport.idle();
        RecyclerView list = history.findViewById(R.id.rvBookings);
        assertEquals(3, list.getAdapter().getItemCount());
        // Newest first: pending (now − 1000), accepted (now − 2000), completed (now − 3000).
        View pending = row(list, 0);
        View accepted = row(list, 1);
        View completed = row(list, 2);
        // The name comes from the worker's user document. booking() writes the same workerName for
        // every booking.
        assertEquals("Sita Devi", text(accepted, R.id.workerName));
        // The trade is shown as the raw stored id.
        assertEquals("cleaner", text(accepted, R.id.workerType));
        assertEquals("₹250", text(accepted, R.id.tvPrice));
        // Each status has its own text color: red for pending, blue for accepted, green for
        // completed.
        assertEquals(color(android.R.color.holo_red_dark), textColor(pending, R.id.statusText));
        assertEquals(color(android.R.color.holo_blue_dark), textColor(accepted, R.id.statusText));
        assertEquals(color(android.R.color.holo_green_dark), textColor(completed, R.id.statusText));
        assertEquals(0xFFE3F2FD, ((MaterialCardView) accepted.findViewById(R.id.statusCard))
                .getCardBackgroundColor().getDefaultColor());

        // Only a pending row can be withdrawn. Calling and paying are for accepted rows.
        assertEquals(View.VISIBLE, pending.findViewById(R.id.btnWithdraw).getVisibility());
        assertEquals(View.GONE, pending.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.GONE, completed.findViewById(R.id.btnPayNow).getVisibility());

        accepted.findViewById(R.id.btnCall).performClick();
        TestSupport.idle();
        // Call dials the phone from the worker's user document.
        Intent dial = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + phoneOf("sita"), dial.getDataString());
        accepted.findViewById(R.id.btnPayNow).performClick();
        Intent pay = shadowOf(history).getNextStartedActivity();
        assertEquals(PayToKaamwalaActivity.class.getName(), pay.getComponent().getClassName());
        // Pay Now passes the booking's price String as the amount.
        assertEquals("250", pay.getStringExtra("amount"));

        pending.findViewById(R.id.btnWithdraw).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("withdrawn", TestSupport.doc("bookings/new").getString("status"));
        assertEquals("Request withdrawn successfully", ShadowToast.getTextOfLatestToast());
        // The row is fetched again because the adapter rebinds it after the update.
        pending = row(list, 0);
        assertEquals("withdrawn", text(pending, R.id.statusText));
        assertEquals(View.GONE, pending.findViewById(R.id.btnWithdraw).getVisibility());
    }

    @Test
    public void bookingHistoryStartsEmptyAndFollowsTheWorkersAnswer() {
        U_BookingHistoryActivity history = Robolectric.buildActivity(U_BookingHistoryActivity.class).setup().get();
        TestSupport.idle();
        // No bookings yet, so the empty text shows.
        assertEquals(View.VISIBLE, history.findViewById(R.id.tvEmpty).getVisibility());

        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        // Added after the screen opened; the screen's live listener picks it up.
        booking("b1", "ravi", "pending", "300", System.currentTimeMillis());
        TestSupport.idle();
        assertEquals(View.GONE, history.findViewById(R.id.tvEmpty).getVisibility());
        View row = row(history.findViewById(R.id.rvBookings), 0);
        assertEquals(View.GONE, row.findViewById(R.id.btnCall).getVisibility());

        // The worker accepts: the row offers Call and Pay Now instead of Withdraw.
        TestSupport.put("bookings/b1", "status", "accepted");
        row = row(history.findViewById(R.id.rvBookings), 0);
        assertEquals("accepted", text(row, R.id.statusText));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnPayNow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnWithdraw).getVisibility());
    }

    // ---------------------------------------------------------------- tracking

    @Test
    public void trackingFollowsAcceptedWorkersLiveAndShowsThemOnTheMap() {
        allowLocationAt(HOME_LAT, HOME_LNG);
        long seen = System.currentTimeMillis() - 60_000;
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        worker("sita", "Sita Devi", "cleaner", 2, 250L, false);
        TestSupport.put("users/sita", "locationUpdatedAt", seen);
        worker("arun", "Arun Das", "mason", 1, 100L, true);
        // Timestamps 1, 2 and 3 fix the order. The third booking is only pending, so 2 rows are
        // tracked.
        booking("b1", "ravi", "accepted", "300", 1L);
        booking("b2", "sita", "accepted", "250", 2L);
        booking("b3", "arun", "pending", "100", 3L);

        // Reached from the search screen's bottom navigation.
        U_UserTrackingActivity tracking = Robolectric.buildActivity(U_UserTrackingActivity.class,
                navigate(U_SearchActivity.class, R.id.nav_map)).setup().get();
        TestSupport.idle();
        RecyclerView list = tracking.findViewById(R.id.rvTrackedWorkers);
        assertEquals(2, list.getAdapter().getItemCount());
        View ravi = row(list, 0);
        assertEquals("Ravi Kumar", text(ravi, R.id.tvWorkerName));
        assertEquals("Online", text(ravi, R.id.tvWorkerStatus));
        // Distances of 1 km or more show as km with two decimals, in the default locale.
        assertEquals(String.format(Locale.getDefault(), "%.2f km away", kmTo(8)), text(ravi, R.id.tvDistance));
        View sita = row(list, 1);
        assertEquals("Offline", text(sita, R.id.tvWorkerStatus));
        // An offline worker shows when their location was last updated, in this date pattern.
        assertEquals("Last seen: " + new java.text.SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
                .format(new java.util.Date(seen)), text(sita, R.id.lastloc));

        // The worker moves to 500 m away: the row follows.
        double nearLat = HOME_LAT + 0.5 / KM_PER_DEGREE;
        // 0.5 / 110.6 ≈ 0.00452 degrees north. Below 1 km the row switches to whole metres, about
        // 500.
        TestSupport.put("users/ravi", "location", map("lat", nearLat, "lng", HOME_LNG));
        ravi = row(list, 0);
        assertEquals(String.format(Locale.getDefault(), "%.0f m away", kmTo(0.5) * 1000), text(ravi, R.id.tvDistance));
        // The coordinates show to six decimals.
        assertEquals(String.format(Locale.getDefault(), "Lat: %.6f, Lng: %.6f", nearLat, HOME_LNG), text(ravi, R.id.tvCoordinates));

        ravi.findViewById(R.id.btnViewMap).performClick();
        TestSupport.idle();
        MapView mapView = tracking.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // One marker, for the worker whose map button was tapped.
        GoogleMap map = mapOf(mapView);
        assertEquals(1, map.getMarkers().size());
        assertEquals(nearLat, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals("Ravi Kumar", map.getMarkers().get(0).getTitle());

        // Moving 0.01 degrees east moves the marker live, with no new tap.
        TestSupport.put("users/ravi", "location", map("lat", HOME_LAT, "lng", HOME_LNG + 0.01));
        assertEquals(HOME_LNG + 0.01, map.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void trackingDropsWorkersWhoseBookingEndsAndNeedsAPosition() {
        worker("ravi", "Ravi Kumar", "plumber", 8, 300L, true);
        // A worker with no location field.
        TestSupport.put("users/nopos", "role", "Worker", "fullName", "No Position", "type", "mason");
        booking("b1", "ravi", "accepted", "300", 1L);
        booking("b2", "nopos", "accepted", "100", 2L);
        U_UserTrackingActivity tracking = Robolectric.buildActivity(U_UserTrackingActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = tracking.findViewById(R.id.rvTrackedWorkers);

        // Without the customer's position the distance stays unknown.
        assertEquals("-", text(row(list, 0), R.id.tvDistance));
        // The second row is the worker with no position: a toast, and the map stays hidden.
        row(list, 1).findViewById(R.id.btnViewMap).performClick();
        assertEquals("Location not available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tracking.findViewById(R.id.mapView).getVisibility());

        // The map opens for a worker with a position even though the customer has none.
        row(list, 0).findViewById(R.id.btnViewMap).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.mapView).getVisibility());
        // Ending both bookings empties the list, shows the empty text and hides the map.
        TestSupport.put("bookings/b1", "status", "completed");
        TestSupport.put("bookings/b2", "status", "completed");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tracking.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, tracking.findViewById(R.id.mapView).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's geocoder, which answers over the network once answer is counted down. */
    @Implements(Geocoder.class)
    public static class SlowGeocoder {
        /**
         * Static so a test can set it before the activity is built. It must be set in every test
         * that uses this shadow.
         */
        static CountDownLatch answer;

        /**
         * Stands in for Geocoder.getFromLocation in tests with this shadow. It blocks the caller
         * for up to 2 s, throws IOException on timeout or interrupt, and otherwise returns one
         * address with only a sub-locality, whatever the coordinates.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws IOException {
            try {
                if (!answer.await(2, TimeUnit.SECONDS)) throw new IOException("timed out");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            Address address = new Address(Locale.getDefault());
            address.setSubLocality("Malleswaram");
            return Collections.singletonList(address);
        }
    }

    /**
     * Grants fine, coarse and notification permissions, turns GPS on and feeds one fix through the
     * shadow LocationManager. The fix becomes the last known location and reaches any listener
     * already registered, which is why tests also call this after a screen is up.
     */
    private void allowLocationAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /**
     * Sends a one-element result, 0 for granted and -1 for denied, so it only suits requests for a
     * single permission.
     */
    private static void answerPermission(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? 0 : -1});
    }

    /** A worker of the trade kmNorth km due north of the customer, with the given review ratings. */
    private static void worker(String uid, String name, String type, double kmNorth, Object price,
                               boolean online, int... ratings) {
        // price is an Object so tests can store a Long or a String. Latitude is home plus kmNorth
        // / 110.6; longitude matches home.
        TestSupport.put("users/" + uid, "role", "Worker", "fullName", name, "phone", phoneOf(uid), "type", type,
                "price", price, "online", online,
                "location", map("lat", HOME_LAT + kmNorth / KM_PER_DEGREE, "lng", HOME_LNG));
        for (int i = 0; i < ratings.length; i++) {
            // Each rating is its own review document, r0, r1, and so on, stored as a long.
            TestSupport.put("ratings/" + uid + "/reviews/r" + i, "rating", (long) ratings[i], "workerId", uid);
        }
    }

    private static String phoneOf(String uid) {
        // Only two workers get their own number; every other uid shares one, so phone assertions
        // can tell apart only those two.
        return "ravi".equals(uid) ? "+919811112222" : "sita".equals(uid) ? "+919822233333" : "+919800000000";
    }

    /** A booking of mine as the profile screen writes it. */
    private void booking(String id, String workerId, String status, String price, long timestamp) {
        // Every booking gets the same workerName, so any screen showing the real name must read it
        // from the worker's user document.
        TestSupport.put("bookings/" + id, "userId", me, "workerId", workerId, "status", status,
                "price", price, "timestamp", timestamp, "workerName", "Booked worker");
    }

    /** The km the customer is from a point kmNorth km north, as Android measures it. */
    private static double kmTo(double kmNorth) {
        // Android measures along the meridian on the ellipsoid, so the answer is close to kmNorth
        // but not equal. Tests format this value instead of a literal like 8.
        float[] results = new float[1];
        Location.distanceBetween(HOME_LAT, HOME_LNG, HOME_LAT + kmNorth / KM_PER_DEGREE, HOME_LNG, results);
        return results[0] / 1000.0;
    }

    /** Taps the trade on the all-services screen and lets the search it opens finish. */
    private static U_SearchActivity searchFor(String trade) {
        // Filters the grid down to the one trade so that the first card of the first row is that
        // trade.
        ViewAllServicesActivity all = Robolectric.buildActivity(ViewAllServicesActivity.class).setup().get();
        TestSupport.idle();
        ((EditText) all.findViewById(R.id.searchInput)).setText(trade);
        ((ViewGroup) ((ViewGroup) all.findViewById(R.id.allServicesContainer)).getChildAt(0)).getChildAt(0).performClick();
        // Built from the intent the tap started, as the app would open it.
        U_SearchActivity search = Robolectric.buildActivity(U_SearchActivity.class,
                shadowOf(all).getNextStartedActivity()).setup().get();
        // The search starts 0.5 s after the screen, and runs 1 s after the location is known.
        idleFor(2000);
        TestSupport.idle();
        return search;
    }

    private static U_WorkerProfileActivity openProfile(String workerId) {
        // Passing the position as extras lets the profile show a distance without asking for
        // location.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), U_WorkerProfileActivity.class)
                .putExtra("workerId", workerId).putExtra("userLat", HOME_LAT).putExtra("userLng", HOME_LNG);
        U_WorkerProfileActivity profile = Robolectric.buildActivity(U_WorkerProfileActivity.class, intent).setup().get();
        TestSupport.idle();
        return profile;
    }

    /** Opens the bottom sheet, types the query and taps the first trade left, which must be expected. */
    private static void pickTrade(U_SearchActivity search, String query, String expected) {
        // Opens the trade sheet; the latest dialog is that sheet.
        search.findViewById(R.id.workTypeSelector).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.etSearchWorkType)).setText(query);
        View first = row(sheet.findViewById(R.id.recyclerWorkTypes), 0);
        assertEquals(expected, text(first, R.id.tvWorkTypeName));
        first.performClick();
        // Picking a trade closes the sheet and writes the name onto the selector.
        assertFalse(sheet.isShowing());
        assertEquals(expected, text(search, R.id.workTypeSelector));
    }

    /** Taps "Change location", types the query into the Places screen and hands its answer back. */
    private static void choosePlace(U_SearchActivity search, String query, Address... geocoderFinds) {
        // Change location starts the Places screen for a result.
        search.findViewById(R.id.btnChangeLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        // The Places activity is run from the exact intent the search started.
        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, request.intent).setup().get();
        // Preloads the screen's private geocoder through reflection. With no addresses passed,
        // every query fails to match.
        shadowOf((Geocoder) ReflectionHelpers.getField(places, "geocoder")).setFromLocation(Arrays.asList(geocoderFinds));
        // The form's first child is the text field and its second is the button that submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) places.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(query);
        form.getChildAt(1).performClick();
        TestSupport.idle();
        assertTrue(places.isFinishing());
        // Hands the Places screen's result code and data back to the search, as the framework
        // would.
        shadowOf(search).receiveResult(request.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        TestSupport.idle();
    }

    /** Opens the distance filter, picks the option and leaves with the button. */
    private static void chooseRadius(U_SearchActivity search, int option, int button) {
        // The filter is a single-choice dialog; the item click selects the option by index.
        search.findViewById(R.id.btnFilter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // The button decides whether the choice is applied.
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    private static void scrollToBottom(U_SearchActivity search) {
        android.widget.ScrollView scroll = search.findViewById(R.id.scrollView);
        // Scrolls by the full height of the content, reaching the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        // What the next frame does on a device after a scroll; Robolectric draws no frames.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Runs the page load that the scroll listener started.
        TestSupport.idle();
    }

    private static void setNetwork(Activity activity, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info carries both the detailed state and the connected flag, so either check
        // agrees.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Registered receivers re-read connectivity on this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
    }

    /** Taps a bottom navigation item on a fresh screen and returns the intent it starts. */
    private static Intent navigate(Class<? extends Activity> from, int item) {
        // Builds the screen first so its bottom navigation exists to tap.
        Activity screen = Robolectric.buildActivity(from).setup().get();
        TestSupport.idle();
        screen.findViewById(item).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intent opened(Activity activity, int id) {
        // Idles after the tap so a start that waits on async work has happened.
        activity.findViewById(id).performClick();
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static GoogleMap mapOf(MapView mapView) {
        // A one-element array lets the callback hand the map out. The idle runs the async
        // callback; if the map never became ready, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        TestSupport.idle();
        return map[0];
    }

    private static List<String> names(LinearLayout cards) {
        List<String> names = new ArrayList<>();
        // Reads the name of each card in screen order.
        for (int i = 0; i < cards.getChildCount(); i++) {
            names.add(text(cards.getChildAt(i), R.id.tvUsername));
        }
        return names;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Takes arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward, running tasks that fall due within the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int color(int id) {
        // Resolves the color against the application's theme, the same way the screens set it.
        return RuntimeEnvironment.getApplication().getColor(id);
    }

    private static int textColor(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private static int imageOf(View root, int id) {
        return imageOf((ImageView) root.findViewById(id));
    }

    private static int imageOf(ImageView image) {
        // Returns the resource id the drawable was inflated from, so only images set from a
        // resource compare to an R.drawable id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
