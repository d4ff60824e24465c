/*
 * Drives a worker's screens under Robolectric. Each test signs a worker in, writes bookings to
 * Firestore as the customer side would, builds the screen, and checks its rows, dialogs, toasts,
 * started activities and services, and the stored documents. Location comes from a granted
 * permission and GPS fixes simulated by deviceAt. Area names come from the AreaGeocoder shadow in
 * the test that configures it, and routes come from a local DirectionsServer over HTTP. The static
 * fixCount is shared by all tests, so every fix is stamped later than the one before it.
 */
package com.galvenia.app;

import static com.galvenia.app.TestSupport.row;
import static com.galvenia.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvenia.stubs.DirectionsServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A worker's jobs, each run from its start as a user would: the dashboard and availability, the
 * booking requests, the route to the customer and the booking history.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerBookingJobsTest {

    private static final String WORKER_PHONE = "9000000001";
    private static final String CUSTOMER_PHONE = "9000000002";
    // The worker in Pune, where his profile was made, then out on the road; the customer 1.5 km
    // north of him.
    private static final double HOME_LAT = 18.5000, HOME_LNG = 73.8500;
    /**
     * Only the latitude differs from the customer's, so the distance between the two is a straight
     * north-south gap.
     */
    private static final double WORKER_LAT = 18.5204, WORKER_LNG = 73.8567;
    /**
     * The customer is 0.0136 degrees of latitude north of the worker, and 0.0136 × about 111.2 km
     * per degree is about 1.51 km, the distance the screens are expected to show.
     */
    private static final double CUSTOMER_LAT = 18.5340, CUSTOMER_LNG = 73.8567;

    /**
     * This counter is never reset, so fix times keep rising across tests, and each fix is newer
     * than any earlier one.
     */
    private static long fixCount;

    // ---------------------------------------------------------------- dashboard

    @Test
    public void dashboardOpensScreensAndAvailabilityShowsInSearch() {
        // signInWorker writes the profile with a full name, which the greeting reads.
        String worker = signInWorker();
        WorkerHomeActivity home = Robolectric.buildActivity(WorkerHomeActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("Hello, Ravi Kumar", text(home, R.id.tvGreeting));

        // The buttons and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] buttons = {R.id.btnBookingRequests, R.id.btnBookingHistory, R.id.btnDirections,
                R.id.btnWallet, R.id.btnWithdraw, R.id.btnSendMoney};
        Class<?>[] screens = {W_BookingRequestActivity.class, W_WorkerBookingHistoryActivity.class,
                W_DirectionActivity.class, W_WalletActivity.class, W_WithdrawActivity.class,
                W_WorkerSearchActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // assertOpened consumes the next started intent, so each check sees only the click
            // just before it.
            home.findViewById(buttons[i]).performClick();
            assertOpened(home, screens[i]);
        }
        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation_worker);
        // Selecting a bottom tab also opens a screen, just as the buttons do.
        tabs.setSelectedItemId(R.id.nav_requests);
        assertOpened(home, W_BookingRequestActivity.class);
        tabs.setSelectedItemId(R.id.ic_map);
        assertOpened(home, W_DirectionActivity.class);

        View online = home.findViewById(R.id.switchOnline);
        // The first click turns the switch on and is expected to write online true with a toast.
        online.performClick();
        TestSupport.idle();
        assertEquals(true, TestSupport.doc("users/" + worker).getBoolean("online"));
        assertEquals("You are now available for work", ShadowToast.getTextOfLatestToast());
        // availabilityInSearch signs in as the customer, so from here on the current user is no
        // longer the worker.
        assertEquals("Online", availabilityInSearch(worker));

        online.performClick();
        TestSupport.idle();
        assertEquals(false, TestSupport.doc("users/" + worker).getBoolean("online"));
        assertEquals("Offline", availabilityInSearch(worker));
    }

    // ---------------------------------------------------------------- booking requests

    @Test
    @Config(shadows = AreaGeocoder.class)
    public void bookingRequestsAreDeclinedAndAcceptedLive() {
        String worker = signInWorker();
        grantLocation();
        deviceAt(WORKER_LAT, WORKER_LNG);
        // Of the four bookings, only the two pending ones for this worker should be listed; the
        // other worker's booking and the accepted one are left out.
        String first = booking(worker, "pending", "Asha Patil", 1000L);
        String second = booking(worker, "pending", "Meera Joshi", 2000L);
        booking("someone-else", "pending", "Other Customer", 3000L);
        booking(worker, "accepted", "Earlier Customer", 500L);

        W_BookingRequestActivity screen = Robolectric.buildActivity(W_BookingRequestActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recyclerRequests);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = rowWithName(list, "Asha Patil");
        // The price stored as the string "450" is shown with a rupee sign.
        assertEquals("\u20b9450", text(row, R.id.tvPrice));
        // The worker's fix and the customer's point are 1.51 km apart, as worked out at
        // CUSTOMER_LAT.
        assertEquals("1.51 km away", text(row, R.id.tvDistance));
        // The area text joins AreaGeocoder's sub-locality and locality.
        assertEquals("Shivajinagar, Pune", text(row, R.id.tvLocationName));

        // Declining first asks for confirmation in a dialog.
        row.findViewById(R.id.btnDecline).performClick();
        assertEquals("Do you want to decline this booking request?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("declined", TestSupport.doc("bookings/" + first).getString("status"));
        assertEquals("Booking declined", ShadowToast.getTextOfLatestToast());
        // The declined row leaves the list without the screen being rebuilt.
        assertEquals(1, list.getAdapter().getItemCount());

        rowWithName(list, "Meera Joshi").findViewById(R.id.btnAccept).performClick();
        assertEquals("Do you want to accept this booking request?", dialogMessage());
        answer(AlertDialog.BUTTON_POSITIVE);
        DocumentSnapshot accepted = TestSupport.doc("bookings/" + second);
        assertEquals("accepted", accepted.getString("status"));
        assertNotNull(accepted.getLong("acceptedAt"));
        // Accepting opens the route screen and passes the booking's id as the bookingId extra.
        Intent route = assertOpened(screen, W_DirectionActivity.class);
        assertEquals(second, route.getStringExtra("bookingId"));
        // With both requests handled, the empty text shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNoBookings).getVisibility());

        // A new request shows up while the screen is open.
        booking(worker, "pending", "New Customer", 4000L);
        // The list follows Firestore live, so a booking written while the screen is open appears
        // without a reload.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoBookings).getVisibility());
    }

    @Test
    public void cancellingTheQuestionKeepsTheRequestPending() {
        String worker = signInWorker();
        grantLocation();
        String id = booking(worker, "pending", "Asha Patil", 1000L);
        W_BookingRequestActivity screen = Robolectric.buildActivity(W_BookingRequestActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recyclerRequests);

        rowWithName(list, "Asha Patil").findViewById(R.id.btnAccept).performClick();
        // Answering no to both questions must change nothing.
        answer(AlertDialog.BUTTON_NEGATIVE);
        rowWithName(list, "Asha Patil").findViewById(R.id.btnDecline).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);

        assertEquals("pending", TestSupport.doc("bookings/" + id).getString("status"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void requestsWaitForLocationPermissionAndShowUnknownDistance() {
        String worker = signInWorker();
        booking(worker, "pending", "Asha Patil", 1000L);
        W_BookingRequestActivity screen = Robolectric.buildActivity(W_BookingRequestActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recyclerRequests);
        // Without the permission the screen asks for fine location, and no adapter is set until it
        // is answered.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(list.getAdapter());

        // Granted, but the device has no fix yet: the row is shown without a distance or area.
        grantLocation();
        // The grant is delivered through the callback, as the system would do after the prompt.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        View row = rowWithName(list, "Asha Patil");
        // With no fix yet, the distance reads 0 m and the area is unavailable.
        assertEquals("0 m away", text(row, R.id.tvDistance));
        assertEquals("Location unavailable", text(row, R.id.tvLocationName));
    }

    // ---------------------------------------------------------------- route to the customer

    @Test
    public void routeToCustomerFollowsWorkerAndHandsOverToMaps() throws Exception {
        String worker = signInWorker();
        grantLocation();
        // The server is stopped in the finally block so that a failed assertion does not leave it
        // running.
        DirectionsServer server = DirectionsServer.start(0);
        try {
            // The route screen reads directions_url from apis/production, so its requests go to
            // this local server.
            TestSupport.put("apis/production", "directions_url", server.getBaseUrl());
            booking(worker, "accepted", "Asha Patil", 1000L);
            // The booking with showmap set to finish and the pending booking are expected to be
            // left out of the route list.
            booking(worker, "accepted", "Finished Customer", 900L, "showmap", "finish");
            booking(worker, "pending", "Waiting Customer", 800L);

            W_DirectionActivity screen = Robolectric.buildActivity(W_DirectionActivity.class).setup().get();
            TestSupport.idle();
            RecyclerView list = screen.findViewById(R.id.recyclerUserTracking);
            assertEquals(1, list.getAdapter().getItemCount());
            View row = rowWithName(list, "Asha Patil");
            assertEquals("\u20b9450", text(row, R.id.tvPayAmount));
            row.findViewById(R.id.btnViewMap).performClick();

            // Robolectric records started services but does not run them, so the test builds the
            // service from the recorded intent and starts it by hand.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(W_ForegroundLocationService.class.getName(), started.getComponent().getClassName());
            // The service is started with flags 0 and start id 1.
            Robolectric.buildService(W_ForegroundLocationService.class, started).create().startCommand(0, 1);

            deviceAt(WORKER_LAT, WORKER_LNG);
            GoogleMap map = mapOf(screen);
            // Marker 0 is the customer and marker 1 is the worker's current fix.
            assertAt(CUSTOMER_LAT, CUSTOMER_LNG, map.getMarkers().get(0).getPosition());
            assertAt(WORKER_LAT, WORKER_LNG, map.getMarkers().get(1).getPosition());
            assertEquals("Distance: 1.51 km", text(screen, R.id.distanceText));
            // The drawn route runs from the worker's fix to the customer.
            List<LatLng> route = awaitRoute(map);
            assertAt(WORKER_LAT, WORKER_LNG, route.get(0));
            assertAt(CUSTOMER_LAT, CUSTOMER_LNG, route.get(route.size() - 1));
            // The worker's saved location moves from HOME_LAT to the fix.
            assertEquals(WORKER_LAT, savedWorkerLat(worker), 1e-9);

            // Once navigation starts, a new fix moves the camera to it with a 60-degree tilt,
            // redraws the route from it and saves it.
            screen.findViewById(R.id.btnStartNavigation).performClick();
            deviceAt(18.5250, WORKER_LNG);
            CameraPosition camera = map.getCameraPosition();
            assertAt(18.5250, WORKER_LNG, camera.target);
            assertEquals(60f, camera.tilt, 0f);
            assertAt(18.5250, WORKER_LNG, awaitRoute(map).get(0));
            assertEquals(18.5250, savedWorkerLat(worker), 1e-9);

            // Without an activity that handles http VIEW intents, the maps button only shows a
            // toast, as routeScreenWithoutDirectionsKeyOrMapsApp checks.
            installMapsApp();
            screen.findViewById(R.id.btnOpenGoogleMap).performClick();
            Intent maps = shadowOf(screen).getNextStartedActivity();
            assertEquals("com.google.android.apps.maps", maps.getPackage());
            // saddr is the latest fix and daddr is the customer; Java prints 18.5250 as 18.525.
            assertEquals("http://maps.google.com/maps?saddr=18.525,73.8567&daddr=18.534,73.8567",
                    maps.getDataString());

            // Leaving the screen stops the location service.
            screen.findViewById(R.id.btnBack).performClick();
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(W_ForegroundLocationService.class.getName(), stopped.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void routeScreenWithoutDirectionsKeyOrMapsApp() {
        String worker = signInWorker();
        grantLocation();
        // The settings hold the maps key but no directions key.
        TestSupport.await(TestSupport.document("apis/production")
                .set(Collections.singletonMap("google_maps_key", "local-maps-key")));
        booking(worker, "accepted", "Asha Patil", 1000L);
        W_DirectionActivity screen = Robolectric.buildActivity(W_DirectionActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("API keys not configured properly", ShadowToast.getTextOfLatestToast());

        rowWithName(screen.findViewById(R.id.recyclerUserTracking), "Asha Patil")
                .findViewById(R.id.btnViewMap).performClick();
        // Before any fix has arrived, the maps button reports that there is no location.
        screen.findViewById(R.id.btnOpenGoogleMap).performClick();
        assertEquals("Location data not available", ShadowToast.getTextOfLatestToast());

        deviceAt(WORKER_LAT, WORKER_LNG);
        // The fix arrives, but with no directions key the screen shows a toast; the two markers
        // are drawn and no route is.
        assertEquals("Directions API key not available", ShadowToast.getTextOfLatestToast());
        GoogleMap map = mapOf(screen);
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.getPolylines().isEmpty());

        // The location is now known, but no maps app is installed, so nothing is started.
        screen.findViewById(R.id.btnOpenGoogleMap).performClick();
        assertEquals("Google Maps not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void viewMapAsksToTurnLocationOnWhenItIsOff() {
        String worker = signInWorker();
        grantLocation();
        // With both providers off, viewing the map must ask to turn location on and not start the
        // service.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        booking(worker, "accepted", "Asha Patil", 1000L);
        W_DirectionActivity screen = Robolectric.buildActivity(W_DirectionActivity.class).setup().get();
        TestSupport.idle();

        rowWithName(screen.findViewById(R.id.recyclerUserTracking), "Asha Patil")
                .findViewById(R.id.btnViewMap).performClick();
        assertEquals("Please enable location services to view the map and navigate to the user.",
                dialogMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(View.GONE, screen.findViewById(R.id.btnStartNavigation).getVisibility());

        answer(AlertDialog.BUTTON_POSITIVE);
        // The positive answer opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void viewMapWithoutPermissionExplainsWhyAndEmptyListSaysSo() {
        String worker = signInWorker();
        W_DirectionActivity empty = Robolectric.buildActivity(W_DirectionActivity.class).setup().get();
        TestSupport.idle();
        // With no accepted booking, the empty text shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyText).getVisibility());

        booking(worker, "accepted", "Asha Patil", 1000L);
        // A booking written while the screen is open hides the empty text.
        assertEquals(View.GONE, empty.findViewById(R.id.emptyText).getVisibility());
        rowWithName(empty.findViewById(R.id.recyclerUserTracking), "Asha Patil")
                .findViewById(R.id.btnViewMap).performClick();
        // Denying the prompt shows a toast, then a dialog explaining why the permission is needed,
        // and starts no service.
        empty.onRequestPermissionsResult(shadowOf(empty).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        assertEquals("Location permission is required to show map", ShadowToast.getTextOfLatestToast());
        assertTrue(dialogMessage().startsWith("This feature requires location permission"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void viewMapOpensTheBookingOnceAllowedAndStopsLocationOnLeaving() {
        String worker = signInWorker();
        booking(worker, "accepted", "Asha Patil", 1000L);
        // The controller is kept so that the test can pause, stop and destroy the screen later.
        ActivityController<W_DirectionActivity> controller = Robolectric.buildActivity(W_DirectionActivity.class).setup();
        W_DirectionActivity screen = controller.get();
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recyclerUserTracking);
        // The permission is not yet granted, so this tap only asks for it.
        rowWithName(list, "Asha Patil").findViewById(R.id.btnViewMap).performClick();

        // Allowed in the prompt that tap opened: that booking is shown.
        grantLocation();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the screen shows the booking the tap asked for and starts the location
        // service.
        TestSupport.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnStartNavigation).getVisibility());
        assertEquals(W_ForegroundLocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Tapped again, then the screen is left: the device stops sending it fixes.
        rowWithName(list, "Asha Patil").findViewById(R.id.btnViewMap).performClick();
        // Tearing the screen down must remove every location listener the second tap registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void mapExpandsAndCollapses() {
        signInWorker();
        W_DirectionActivity screen = Robolectric.buildActivity(W_DirectionActivity.class).setup().get();
        TestSupport.idle();
        View toggle = screen.findViewById(R.id.txtToggleMap);
        View mapView = screen.findViewById(R.id.mapView);

        toggle.performClick();
        // When expanded, the map uses a 0 height with an 85 percent match-constraint height, and
        // the cards are hidden.
        ConstraintLayout.LayoutParams expanded = (ConstraintLayout.LayoutParams) mapView.getLayoutParams();
        assertEquals(0, expanded.height);
        assertEquals(0.85f, expanded.matchConstraintPercentHeight, 0f);
        assertEquals(View.GONE, screen.findViewById(R.id.bookingsCard).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bottomLayout).getVisibility());

        toggle.performClick();
        ConstraintLayout.LayoutParams collapsed = (ConstraintLayout.LayoutParams) mapView.getLayoutParams();
        // When collapsed, the map returns to the map_default_height dimension, and the cards show
        // again.
        assertEquals((int) screen.getResources().getDimension(R.dimen.map_default_height), collapsed.height);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bookingsCard).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomLayout).getVisibility());
    }

    // ---------------------------------------------------------------- booking history

    @Test
    public void historyListsNewestFirstWithCashCode() {
        String worker = signInWorker();
        // Timestamps of 1000, 3000 and 2000 give the newest-first order 3000, 2000, 1000, and the
        // other worker's booking is left out.
        booking(worker, "completed", "Asha Patil", 1000L);
        booking(worker, "cash_pending", "Meera Joshi", 3000L, "cashOtp", "4821");
        booking(worker, "accepted", "Kiran Rao", 2000L);
        booking("someone-else", "pending", "Other Customer", 4000L);

        W_WorkerBookingHistoryActivity screen =
                Robolectric.buildActivity(W_WorkerBookingHistoryActivity.class).setup().get();
        TestSupport.idle();
        RecyclerView list = screen.findViewById(R.id.recyclerWorkerBookings);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] names = {"Meera Joshi", "Kiran Rao", "Asha Patil"};
        // The status shows the stored value with its underscore replaced by a space.
        String[] statuses = {"Status: cash pending", "Status: accepted", "Status: completed"};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(names[i], text(row, R.id.tvCustomerName));
            assertEquals(statuses[i], text(row, R.id.tvBookingStatus));
            // Only the first row, the cash_pending booking that carries cashOtp, shows a cash
            // code.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tvCashOtp).getVisibility());
        }
        assertEquals("Cash code: 4821", text(row(list, 0), R.id.tvCashOtp));
    }

    @Test
    public void historyWithoutBookingsSaysSo() {
        signInWorker();
        W_WorkerBookingHistoryActivity screen =
                Robolectric.buildActivity(W_WorkerBookingHistoryActivity.class).setup().get();
        TestSupport.idle();
        // With no bookings, the empty text replaces the list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerWorkerBookings).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's geocoder; it knows the area around the customer. */
    @Implements(Geocoder.class)
    public static class AreaGeocoder {
        /**
         * This shadow ignores the coordinates and maxResults and always returns a single address
         * with a sub-locality and a locality.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setSubLocality("Shivajinagar");
            address.setLocality("Pune");
            return Collections.singletonList(address);
        }
    }

    /** Signs the worker in; his profile is a plumber's, with name, price and home location. */
    private static String signInWorker() {
        // The price is stored as a string and the location as a lat/lng map at HOME, so later
        // fixes visibly change it.
        String uid = TestSupport.signIn(WORKER_PHONE);
        Map<String, Object> location = new HashMap<>();
        location.put("lat", HOME_LAT);
        location.put("lng", HOME_LNG);
        TestSupport.put("users/" + uid, "role", "Worker", "phone", "+91" + WORKER_PHONE,
                "fullName", "Ravi Kumar", "type", "plumber", "price", "450", "location", location);
        return uid;
    }

    /** A booking as U_WorkerProfileActivity writes it, plus any extra fields. */
    private static String booking(String workerId, String status, String customer, long timestamp, Object... extra) {
        // The id is built from the name with dashes for spaces and the timestamp, for example
        // "booking-New-Customer-4000", so two bookings with the same name and timestamp would
        // overwrite each other.
        String id = "booking-" + customer.replace(' ', '-') + "-" + timestamp;
        TestSupport.put("bookings/" + id, "userId", "customer-" + timestamp, "username", customer,
                "phone", "+91" + CUSTOMER_PHONE, "userLat", CUSTOMER_LAT, "userLng", CUSTOMER_LNG,
                "workerId", workerId, "workerName", "Ravi Kumar", "price", "450", "status", status,
                "timestamp", timestamp);
        // The extra fields are merged by a second write, since put merges into the existing
        // document.
        if (extra.length > 0) TestSupport.put("bookings/" + id, extra);
        return id;
    }

    /** Runs a customer's search for plumbers and returns what the worker's card says of him. */
    private static String availabilityInSearch(String workerUid) {
        // This replaces the worker as the signed-in user.
        TestSupport.signIn(CUSTOMER_PHONE);
        grantLocation();
        deviceAt(CUSTOMER_LAT, CUSTOMER_LNG);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), U_SearchActivity.class)
                .putExtra("selectedService", "plumber");
        U_SearchActivity search = Robolectric.buildActivity(U_SearchActivity.class, intent).setup().get();
        // The looper is run for 3 seconds of clock time so that work the search screen posted with
        // a delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LinearLayout cards = search.findViewById(R.id.matchdata);
        // Each worker's card is found by the worker's uid as its view tag.
        return text(cards.findViewWithTag(workerUid), R.id.tvAvailability);
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's GPS reports the point, ten seconds after its previous fix. */
    private static void deviceAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fixCount++;
        // Each fix is 10 s after the last, in wall time and in elapsed nanoseconds alike: the
        // third fix, for example, gets 30 000 ms and 30 000 000 000 ns.
        fix.setTime(fixCount * 10_000L);
        fix.setElapsedRealtimeNanos(fixCount * 10_000_000_000L);
        shadowOf(locationManager()).simulateLocation(fix);
        TestSupport.idle();
    }

    private static void installMapsApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    private static GoogleMap mapOf(W_DirectionActivity screen) {
        // A one-element array lets the lambda hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Idling runs the getMapAsync callback before the map is read.
        TestSupport.idle();
        return map[0];
    }

    /** Waits for the route the Directions stand-in answers over real HTTP (2 s at most). */
    private static List<LatLng> awaitRoute(GoogleMap map) throws InterruptedException {
        // This tries at most 100 rounds of 20 ms, about 2 s, idling each round so that callbacks
        // posted from the HTTP thread run.
        for (int i = 0; i < 100 && map.getPolylines().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A route that is still missing after the wait fails with a clear message.
        assertFalse("no route drawn", map.getPolylines().isEmpty());
        return map.getPolylines().get(0).getPoints();
    }

    private static double savedWorkerLat(String worker) {
        Map<?, ?> location = (Map<?, ?>) TestSupport.doc("users/" + worker).get("location");
        // The value is read as a Number so that either a long or a double stored under lat works.
        return ((Number) location.get("lat")).doubleValue();
    }

    /** The route comes back rounded to 1e-5 degrees, so points are compared to that. */
    private static void assertAt(double lat, double lng, LatLng point) {
        assertEquals(lat, point.latitude, 1e-6);
        assertEquals(lng, point.longitude, 1e-6);
    }

    private static Intent assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent fails with the expected screen's name rather than with a
        // NullPointerException.
        assertNotNull("nothing opened, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static View rowWithName(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Request rows name the customer in tvUsername and route rows in tvPayName, so
            // whichever exists is read.
            TextView nameView = row.findViewById(R.id.tvUsername) != null
                    ? row.findViewById(R.id.tvUsername) : row.findViewById(R.id.tvPayName);
            if (name.equals(nameView.getText().toString())) return row;
        }
        // The search runs over adapter positions, so an empty list or a missing name ends here.
        throw new AssertionError("no row for " + name);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        // The latest dialog must still be on screen, not one that was already dismissed.
        assertTrue(dialog.isShowing());
        // The text is read from the platform's message view inside the alert.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }
}
