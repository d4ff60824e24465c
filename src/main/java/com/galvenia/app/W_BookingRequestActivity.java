/*
 * Shows the signed-in worker a live list of their pending booking requests and lets them accept or
 * decline each one. Once location permission is held, the activity reads the last known device
 * location and only then attaches a Firestore listener for bookings where workerId is the current
 * user and status is pending. Each snapshot refills the shared bookingList and installs a new
 * adapter holding that location. For each row the adapter works out the distance to the requester,
 * reverse-geocodes a place name and loads the avatar. Accept and Decline change the booking's
 * status, and the listener then drops the booking from the pending list.
 */
package com.galvenia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class W_BookingRequestActivity extends BaseActivity {

    private FirebaseFirestore db;
    private String workerId;
    private RecyclerView recyclerRequests;
    private BookingRequestAdapter adapter;
    /**
     * One list instance is kept for the life of the activity and handed to every adapter, so
     * clearing and refilling it in the snapshot callback changes what the current adapter reads.
     */
    private List<Map<String, Object>> bookingList = new ArrayList<>();
    /**
     * Holds the live query registration. It is removed before a new one is attached and in
     * onDestroy, so only one listener is active at a time.
     */
    private ListenerRegistration listener;
    private TextView tvNoBookings;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Stays null until getLastLocation succeeds, and can still be null after that if the device
     * has no cached fix. The adapter treats null as unknown location.
     */
    private Location workerLocation;
    private static final int LOCATION_REQUEST_CODE = 101;
    /**
     * Gates getWorkerLocation. It is set only when the permission is already held at startup or is
     * granted in onRequestPermissionsResult.
     */
    private boolean locationGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_requests);

        recyclerRequests = findViewById(R.id.recyclerRequests);
        recyclerRequests.setLayoutManager(new LinearLayoutManager(this));
        tvNoBookings = findViewById(R.id.tvNoBookings);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        db = FirebaseFirestore.getInstance();
        // The auth uid becomes the workerId filter for the bookings query. If nobody is signed in
        // this is null and the query matches on a null workerId.
        workerId = FirebaseAuth.getInstance().getUid();
        // Initialize BottomNavigationView
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_worker);
        bottomNavigationView.setSelectedItemId(R.id.nav_requests);
        // Only the current tab returns true. The other tabs start their activity and return false,
        // so the bar's selection stays on requests.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_requests) {
                return true;
            } else if (id == R.id.nav_history) {
                startActivity(new Intent(W_BookingRequestActivity.this, W_WorkerBookingHistoryActivity.class));
            }
            if (id == R.id.ic_map) {
                startActivity(new Intent(W_BookingRequestActivity.this, W_DirectionActivity.class));

            }if (id == R.id.nav_home) {
                startActivity(new Intent(W_BookingRequestActivity.this, WorkerHomeActivity.class));
            }
            return false;
        });


        // Check and request location permission
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true;
            getWorkerLocation();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_REQUEST_CODE);
        }
    }

    private void getWorkerLocation() {
        if (!locationGranted) return;
        // The success callback can deliver a null location. loadPendingRequests still runs, and
        // rows then show the location-unavailable text and a distance of 0.
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            workerLocation = location;
            loadPendingRequests();
        });
    }

    private void loadPendingRequests() {
        // Removes an earlier registration so that repeated location callbacks do not stack up
        // duplicate listeners on the same query.
        if (listener != null) listener.remove();

        listener = db.collection("bookings")
                .whereEqualTo("workerId", workerId)
                .whereEqualTo("status", "pending")
                .addSnapshotListener((querySnapshot, e) -> {
                    // On a listener error the toast is shown and the current list and adapter stay
                    // as they were.
                    if (e != null) {
                        Toast.makeText(this,getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Each snapshot carries the full result set, so the list is rebuilt from
                    // scratch instead of being patched.
                    bookingList.clear();
                    if (querySnapshot != null) {
                        for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                            Map<String, Object> data = doc.getData();
                            if (data != null) {
                                // The document id is stored under the "id" key, replacing any
                                // field of that name. The adapter uses it to address the booking
                                // when updating it.
                                data.put("id", doc.getId());
                                bookingList.add(data);
                            }
                        }
                    }

                    // The empty-state text and the list are shown alternately. An empty or null
                    // snapshot hides the list.
                    if (bookingList.isEmpty()) {
                        tvNoBookings.setVisibility(View.VISIBLE);
                        recyclerRequests.setVisibility(View.GONE);
                    } else {
                        tvNoBookings.setVisibility(View.GONE);
                        recyclerRequests.setVisibility(View.VISIBLE);
                    }

                    // A new adapter is built for every snapshot so it picks up the current
                    // workerLocation. It shares the same bookingList instance.
                    adapter = new BookingRequestAdapter(this, bookingList, workerLocation);
                    recyclerRequests.setAdapter(adapter);
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) listener.remove();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Only the first result is checked, since exactly one permission was requested. If it
            // is denied, nothing further happens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
                getWorkerLocation();
            }
        }
    }

    // ------------------- Adapter -------------------
    public static class BookingRequestAdapter extends RecyclerView.Adapter<BookingRequestAdapter.ViewHolder> {

        private final Context context;
        /**
         * This is the activity's own list, not a copy, and getItemCount reads its live size.
         */
        private final List<Map<String, Object>> bookingList;
        private final Location workerLocation;
        /**
         * This instance is used for the avatar lookups and for the status updates made by both
         * buttons.
         */
        private final FirebaseFirestore db = FirebaseFirestore.getInstance();

        public BookingRequestAdapter(Context context, List<Map<String, Object>> list, Location workerLocation) {
            this.context = context;
            this.bookingList = list;
            this.workerLocation = workerLocation;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_booking_request, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Map<String, Object> data = bookingList.get(position);

            String id = (String) data.get("id");
            // The casts assume each field is stored with the matching type: strings for username,
            // serviceType and price, and a Long for timestamp. A key that is present with a null
            // value yields null rather than the default.
            String username = (String) data.getOrDefault("username", context.getString(R.string.unknown_user));
            String skill = (String) data.getOrDefault("serviceType", context.getString(R.string.general_service));
            String price = (String) data.getOrDefault("price", "0");
            Long timestamp = (Long) data.getOrDefault("timestamp", 0L);

            // Both coordinates must be present for the distance and place name to be computed.
            // They are also the coordinates passed to the directions screen.
            Double userLat = (Double) data.get("userLat");
            Double userLng = (Double) data.get("userLng");

            String userId = (String) data.get("userId");
            // The profile image is fetched on every bind. The default avatar is used when there is
            // no userId, no user document, an empty URL, or a failed fetch.
            // The image keeps the id of the user it waits for, so an answer that comes back after
            // the row was bound to another request is dropped.
            holder.imgProfile.setTag(userId);
            if (userId != null && !userId.isEmpty()) {
                db.collection("users").document(userId).get()
                        .addOnSuccessListener(doc -> {
                            if (!userId.equals(holder.imgProfile.getTag())) return;
                            if (doc.exists()) {
                                String profileImageUrl = doc.getString("profileImage");
                                if (profileImageUrl != null && !profileImageUrl.isEmpty()) {
                                    Glide.with(context)
                                            .load(profileImageUrl)
                                            .placeholder(R.drawable.avtar)
                                            .error(R.drawable.avtar)
                                            .circleCrop()
                                            .into(holder.imgProfile);
                                } else {
                                    holder.imgProfile.setImageResource(R.drawable.avtar);
                                }
                            } else {
                                holder.imgProfile.setImageResource(R.drawable.avtar);
                            }
                        })
                        .addOnFailureListener(e -> {
                            if (userId.equals(holder.imgProfile.getTag())) holder.imgProfile.setImageResource(R.drawable.avtar);
                        });
            } else {
                holder.imgProfile.setImageResource(R.drawable.avtar);
            }

            // Distance to the user and reverse-geocoded place name
            float distanceInMeters = 0;
            // These defaults remain when either coordinate or the worker location is missing,
            // giving "0" in the meters format and the unavailable text.
            String placeName = context.getString(R.string.location_unavailable);

            if (userLat != null && userLng != null && workerLocation != null) {
                float[] results = new float[1];
                // distanceBetween writes the distance in meters into results[0]. The one-element
                // array is enough because the bearings are not needed.
                Location.distanceBetween(workerLocation.getLatitude(), workerLocation.getLongitude(),
                        userLat, userLng, results);
                distanceInMeters = results[0];

                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    // At most one address is requested. The name becomes "SubLocality, Locality",
                    // or just the part that is non-null. If both are null it is an empty string,
                    // not the unavailable text.
                    List<Address> addresses = geocoder.getFromLocation(userLat, userLng, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        StringBuilder sb = new StringBuilder();
                        if (address.getSubLocality() != null) sb.append(address.getSubLocality());
                        if (address.getLocality() != null) {
                            if (sb.length() > 0) sb.append(", ");
                            sb.append(address.getLocality());
                        }
                        placeName = sb.toString();
                    }
                } catch (IOException e) {
                    // A geocoder I/O failure falls back to the unavailable text. The distance that
                    // was already computed is kept.
                    placeName = context.getString(R.string.location_unavailable);
                }
            }

            String formattedDistance;
            // Values strictly above 1000 switch to kilometers with two decimals, so 1534.7 m gives
            // "1.53" with the km text. Exactly 1000 m stays "1000" with the meters text, and 0
            // gives "0".
            if (distanceInMeters > 1000) {
                float distanceKm = distanceInMeters / 1000f;
                formattedDistance = String.format(Locale.getDefault(), "%.2f %s", distanceKm, context.getString(R.string.km_away));
            } else {
                formattedDistance = String.format(Locale.getDefault(), "%.0f %s", distanceInMeters, context.getString(R.string.meters_away));
            }

            String formattedTime = "";
            if (timestamp != 0) {
                formattedTime = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                        .format(new Date(timestamp));
            }

            holder.tvUsername.setText(username);
            holder.tvSkill.setText(skill);
            // The price string is shown with a rupee sign in front and no number formatting, so
            // the default "0" becomes "₹0".
            holder.tvPrice.setText("\u20b9" + price);
            holder.tvDistance.setText(formattedDistance);
            holder.tvLocationName.setText(placeName);
            holder.btnAccept.setText(context.getString(R.string.accept));
            holder.btnDecline.setText(context.getString(R.string.decline));

            // After confirmation the booking gets status "accepted" and acceptedAt in epoch
            // milliseconds, written in a single update. Directions open only on success, carrying
            // bookingId, plus the coordinates when both exist. The id captured here is the id of
            // the row at bind time.
            holder.btnAccept.setOnClickListener(v -> {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.confirm_accept_title))
                        .setMessage(context.getString(R.string.confirm_accept_message))
                        .setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
                            Map<String, Object> updates = new HashMap<>();
                            updates.put("status", "accepted");
                            updates.put("acceptedAt", System.currentTimeMillis());

                            db.collection("bookings").document(id)
                                    .update(updates)
                                    .addOnSuccessListener(aVoid -> {
                                        Toast.makeText(context,context.getString(R.string.booking_accepted),Toast.LENGTH_SHORT).show();
                                        Intent intent = new Intent(context, W_DirectionActivity.class);
                                        intent.putExtra("bookingId", id);
                                        if (userLat != null && userLng != null) {
                                            intent.putExtra("userLat", userLat);
                                            intent.putExtra("userLng", userLng);
                                        }
                                        context.startActivity(intent);
                                    })
                                    .addOnFailureListener(e ->
                                            Toast.makeText(context, context.getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show());
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .show();
            });

            // Decline changes only the status field and opens nothing. The row disappears when the
            // pending listener sees that the status changed.
            holder.btnDecline.setOnClickListener(v -> {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.confirm_decline_title))
                        .setMessage(context.getString(R.string.confirm_decline_message))
                        .setPositiveButton(context.getString(R.string.yes), (dialog, which) -> {
                            db.collection("bookings").document(id)
                                    .update("status", "declined")
                                    .addOnSuccessListener(aVoid -> {
                                        Toast.makeText(context, context.getString(R.string.booking_declined), Toast.LENGTH_SHORT).show();

                                    })
                                    .addOnFailureListener(e ->
                                            Toast.makeText(context, context.getString(R.string.error_prefix) + e.getMessage(), Toast.LENGTH_SHORT).show());
                        })
                        .setNegativeButton(context.getString(R.string.cancel), null)
                        .show();
            });
        }

        @Override
        public int getItemCount() {
            return bookingList.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvUsername, tvSkill, tvPrice, tvDistance, tvLocationName;
            Button btnAccept, btnDecline;
            ImageView imgProfile;

            /**
             * The child views are looked up once per inflated row and reused on every bind.
             */
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvUsername = itemView.findViewById(R.id.tvUsername);
                tvSkill = itemView.findViewById(R.id.tvSkill);
                tvPrice = itemView.findViewById(R.id.tvPrice);
                tvDistance = itemView.findViewById(R.id.tvDistance);
                tvLocationName = itemView.findViewById(R.id.tvLocationName);
                btnAccept = itemView.findViewById(R.id.btnAccept);
                btnDecline = itemView.findViewById(R.id.btnDecline);
                imgProfile = itemView.findViewById(R.id.imgProfile);
            }
        }
    }
}
