/*
 * Shows one card per booking entry in a RecyclerView and passes map taps back to the host through
 * a callback. The ViewHolder looks up its views once per inflated row, and onBindViewHolder fills
 * them from the entry at that position. Online and offline entries differ in icon, colors and the
 * last-location line, but the map button is enabled for both. A tap reaches the listener only when
 * the entry's latitude and longitude are both nonzero; otherwise a short toast appears.
 */
package com.galvenia.app;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookingUserAdapter extends RecyclerView.Adapter<BookingUserAdapter.ViewHolder> {

    /**
     * Called with the tapped entry, and only after the adapter has checked that its latitude and
     * longitude are both nonzero.
     */
    public interface OnMapClickListener {
        void onMapClick(U_UserTrackingActivity.BookingUserItem worker);
    }

    private final List<U_UserTrackingActivity.BookingUserItem> bookingList;
    private final OnMapClickListener listener;

    /**
     * Keeps the given list itself, so getItemCount and binding read its current contents. The
     * listener is called without a null check, so it must be non-null.
     */
    public BookingUserAdapter(List<U_UserTrackingActivity.BookingUserItem> bookingList, OnMapClickListener listener) {
        this.bookingList = bookingList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user_booking, parent, false);
        return new ViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        U_UserTrackingActivity.BookingUserItem w = bookingList.get(position);

        holder.tvName.setText(w.name);
        holder.tvType.setText(w.type);
        holder.tvPhone.setText(w.phone);

        // Set distance text
        if (w.distanceText != null && !w.distanceText.isEmpty()) {
            holder.tvDistance.setText(w.distanceText);
        } else {
            holder.tvDistance.setText("Calculating distance...");
        }

        // Set online/offline status
        if (w.online) {
            holder.ivStatus.setImageResource(R.drawable.online_icon);
            holder.tvStatus.setText("Online");
            holder.tvStatus.setTextColor(holder.itemView.getResources().getColor(android.R.color.holo_green_dark));
            // Enable map button for online workers
            holder.btnViewMap.setEnabled(true);
            holder.btnViewMap.setAlpha(1.0f);
            holder.lastLoc.setText("Currently active");

            // Color distance for online workers
            holder.tvDistance.setTextColor(holder.itemView.getResources().getColor(android.R.color.holo_green_dark));
        } else {
            holder.ivStatus.setImageResource(R.drawable.offline_icon);
            holder.tvStatus.setText("Offline");
            holder.tvStatus.setTextColor(holder.itemView.getResources().getColor(android.R.color.darker_gray));
            // Still allow map view for offline users to see last known location
            holder.btnViewMap.setEnabled(true);
            holder.btnViewMap.setAlpha(1.0f);

            // Color distance for offline workers
            holder.tvDistance.setTextColor(holder.itemView.getResources().getColor(android.R.color.darker_gray));

            // Show last seen time if available
            if (w.timestamp > 0) {
                String lastSeen = "Last seen: " + formatTimestamp(w.timestamp);
                holder.lastLoc.setText(lastSeen);
            } else {
                holder.lastLoc.setText("Location not available");
            }
        }

        // Display coordinates
        if (w.lat != 0.0 && w.lng != 0.0) {
            String coordinates = String.format(Locale.getDefault(),
                    "Lat: %.6f, Lng: %.6f", w.lat, w.lng);
            holder.tvCoordinates.setText(coordinates);
        } else {
            holder.tvCoordinates.setText("Coordinates not available");
        }

        // Handle map button click
        holder.btnViewMap.setOnClickListener(v -> {
            if (w.lat != 0.0 && w.lng != 0.0) {
                listener.onMapClick(w);
            } else {
                Toast.makeText(holder.itemView.getContext(),
                        "Location not available", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Formats epoch milliseconds as day, short month name and 12-hour time with an AM/PM marker,
     * with no year, in the device locale and time zone. A new formatter is built on each call.
     */
    private String formatTimestamp(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    @Override
    public int getItemCount() {
        return bookingList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvType, tvPhone, tvStatus, lastLoc, tvCoordinates, tvDistance;
        ImageView ivStatus;
        Button btnViewMap;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvWorkerName);
            tvType = itemView.findViewById(R.id.tvWorkerType);
            tvPhone = itemView.findViewById(R.id.tvWorkerPhone);
            tvStatus = itemView.findViewById(R.id.tvWorkerStatus);
            ivStatus = itemView.findViewById(R.id.ivWorkerStatus);
            btnViewMap = itemView.findViewById(R.id.btnViewMap);
            lastLoc = itemView.findViewById(R.id.lastloc);
            tvCoordinates = itemView.findViewById(R.id.tvCoordinates);
            tvDistance = itemView.findViewById(R.id.tvDistance);
        }
    }
}
