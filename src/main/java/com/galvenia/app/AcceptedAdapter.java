/*
 * Binds a list of accepted bookings to rows that show the customer name, price with a rupee sign
 * and phone, each with a fallback when the field is null. Each row's map button hands that row's
 * booking to the callback given at construction. The adapter holds the caller's list itself, so
 * the caller must notify the adapter after changing that list.
 */
package com.galvenia.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public class AcceptedAdapter
        extends RecyclerView.Adapter<AcceptedAdapter.VH> {

    public interface OnBookingClick {
        void onClick(W_DirectionActivity.Accepted booking);
    }

    private final List<W_DirectionActivity.Accepted> data;
    /**
     * May be null; the map button checks before calling it.
     */
    private final OnBookingClick onClick;

    public AcceptedAdapter(
            List<W_DirectionActivity.Accepted> data,
            OnBookingClick onClick
    ) {
        this.data = data;
        this.onClick = onClick;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_accepted, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(
            @NonNull VH holder,
            int pos
    ) {
        // Null fields fall back below: a null price shows "₹0" and a null username shows "N/A".
        W_DirectionActivity.Accepted booking = data.get(pos);

        // Username
        holder.tvPayName.setText(
                booking.username != null ? booking.username : "N/A"
        );

        // Price
        holder.tvPayAmount.setText(
                "₹" + (booking.price != null ? booking.price : "0")
        );

        // Phone
        holder.txtPhone.setText(
                "Phone: " + (booking.phone != null ? booking.phone : "N/A")
        );

        // The listener is set again on every bind, so a recycled row reports the booking it now
        // shows and not an earlier one.
        holder.btnViewMap.setOnClickListener(v -> {
            if (onClick != null) {
                onClick.onClick(booking);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is ever bound from it.
        return data != null ? data.size() : 0;
    }

    /**
     * Holds the row's views, found once when the row is created, so each bind skips the tree
     * search.
     */
    static class VH extends RecyclerView.ViewHolder {

        TextView tvPayName;
        TextView tvPayAmount;
        TextView txtPhone;
        MaterialButton btnViewMap;

        VH(@NonNull View v) {
            super(v);
            tvPayName = v.findViewById(R.id.tvPayName);
            tvPayAmount = v.findViewById(R.id.tvPayAmount);
            txtPhone = v.findViewById(R.id.txtPhone);
            btnViewMap = v.findViewById(R.id.btnViewMap);
        }
    }
}
