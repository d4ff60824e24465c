/*
 * Renders a user's booking history as cards and runs the actions for each booking. Each bind fills
 * the text with fallbacks, colours the status badge and loads the worker's photo from the
 * Firestore users collection through Glide. It then shows buttons by status: withdraw for pending,
 * call and pay for accepted. Calling reads the worker's phone from Firestore and opens the dialer,
 * and paying starts PayToKaamwalaActivity with the worker and amount. Withdrawing asks for
 * confirmation, sets the booking's status to withdrawn in Firestore, then changes the item in
 * memory and rebinds its row so the colour and buttons follow.
 */
package com.galvenia.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.List;

public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.ViewHolder> {

    /**
     * The caller's list, used as is; a withdraw changes an item in it directly.
     */
    private final List<U_BookingHistoryActivity.BookingItem> list;
    /**
     * One Firestore instance serves the photo and phone lookups and the withdraw update.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    public BookingAdapter(List<U_BookingHistoryActivity.BookingItem> list) {
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_booking, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        U_BookingHistoryActivity.BookingItem item = list.get(position);
        Context context = holder.itemView.getContext();

        holder.name.setText(item.workerName != null ? item.workerName : "Unknown");
        holder.status.setText(item.status != null ? item.status : "N/A");
        holder.date.setText(item.dateTime != null ? item.dateTime : "");
        holder.type.setText(item.type != null ? item.type : "");
        // A null price or the literal "N/A" shows "N/A"; any other value gets a rupee prefix, so
        // "250" shows "₹250".
        holder.price.setText(
                item.price != null && !item.price.equals("N/A")
                        ? "₹" + item.price
                        : "N/A"
        );

        /* ---------------- STATUS COLOR + CARD BG ---------------- */
        if (item.status != null) {
            int color;
            int bg;
            // Lowercasing lets "Accepted" and "ACCEPTED" match too; any status not listed falls to
            // black text on light grey.
            switch (item.status.toLowerCase()) {
                case "accepted":
                    color = context.getResources().getColor(android.R.color.holo_blue_dark);
                    bg = Color.parseColor("#E3F2FD");
                    break;
                case "completed":
                    color = context.getResources().getColor(android.R.color.holo_green_dark);
                    bg = Color.parseColor("#E8F5E9");
                    break;
                case "cash_pending":
                    color = context.getResources().getColor(android.R.color.holo_orange_dark);
                    bg = Color.parseColor("#FFF3E0");
                    break;
                case "pending":
                    color = context.getResources().getColor(android.R.color.holo_red_dark);
                    bg = Color.parseColor("#FFEBEE");
                    break;

                //Withdraw
                case "withdrawn":
                    color = context.getResources().getColor(android.R.color.darker_gray);
                    bg = Color.parseColor("#EEEEEE");
                    break;
                default:
                    color = context.getResources().getColor(android.R.color.black);
                    bg = Color.parseColor("#F5F5F5");
            }
            holder.status.setTextColor(color);
            holder.statusCard.setCardBackgroundColor(bg);
            // The stroke uses the background colour, so the border blends into the card.
            holder.statusCard.setStrokeColor(bg);
            holder.statusCard.setStrokeWidth(2);
        }

        /* ---------------- USER PROFILE IMAGE ---------------- */
        // The image keeps the id of the worker it waits for, so an answer that comes back after
        // the row was bound to another booking is dropped.
        holder.icon.setTag(item.workerId);
        if (item.workerId != null) {
            db.collection("users").document(item.workerId).get()
                    .addOnSuccessListener(doc -> {
                        if (!item.workerId.equals(holder.icon.getTag())) return;
                        String url = doc.getString("photoUrl");
                        // The string "default" is treated like a missing URL and gets the bundled
                        // avatar.
                        if (url != null && !url.equals("default")) {
                            // Glide shows the avatar while loading and if the load fails, and
                            // crops the photo to a circle.
                            Glide.with(context)
                                    .load(url)
                                    .placeholder(R.drawable.avtar)
                                    .error(R.drawable.avtar)
                                    .circleCrop()
                                    .into(holder.icon);
                        } else {
                            holder.icon.setImageResource(R.drawable.avtar);
                        }
                    })
                    .addOnFailureListener(e -> {
                        if (item.workerId.equals(holder.icon.getTag())) holder.icon.setImageResource(R.drawable.avtar);
                    });
        } else {
            holder.icon.setImageResource(R.drawable.avtar);
        }

        //WITHDRAW BUTTON LOGIC

        if ("pending".equalsIgnoreCase(item.status)) {
            holder.btnWithdraw.setVisibility(View.VISIBLE);
            holder.btnCall.setVisibility(View.GONE);
            holder.btnPayNow.setVisibility(View.GONE);
        } else {
            holder.btnWithdraw.setVisibility(View.GONE);
        }

        /* ---------------- CALL & PAY BUTTON ---------------- */
        if ("accepted".equalsIgnoreCase(item.status)) {
            holder.btnCall.setVisibility(View.VISIBLE);
            holder.btnPayNow.setVisibility(View.VISIBLE);

        } else {
            holder.btnCall.setVisibility(View.GONE);
            holder.btnPayNow.setVisibility(View.GONE);
        }

        /* ---------------- CALL BUTTON ACTION ---------------- */
        holder.btnCall.setOnClickListener(v -> {
            if (item.workerId == null) {
                Toast.makeText(context, "Worker ID missing", Toast.LENGTH_SHORT).show();
                return;
            }

            db.collection("users").document(item.workerId).get()
                    .addOnSuccessListener(doc -> {
                        String phone = doc.getString("phone");
                        // An empty phone counts as missing; ACTION_DIAL only fills the dialer and
                        // places no call itself.
                        if (phone != null && !phone.isEmpty()) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + phone));
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, "Phone number not available", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .addOnFailureListener(e ->
                            Toast.makeText(context, "Failed to fetch phone number", Toast.LENGTH_SHORT).show()
                    );
        });

        /* ---------------- PAY NOW BUTTON ---------------- */
        holder.btnPayNow.setOnClickListener(v -> {
            if (item.workerId == null || item.price == null) {
                Toast.makeText(context, "Payment info missing", Toast.LENGTH_SHORT).show();
                return;
            }

            // The amount goes across as the price string kept on the item, not as a number.
            Intent intent = new Intent(context, PayToKaamwalaActivity.class);
            intent.putExtra("workerId", item.workerId);
            intent.putExtra("workerName", item.workerName);
            intent.putExtra("amount", item.price);
            context.startActivity(intent);
        });

        //WITHDRAW BUTTON ACTION

        holder.btnWithdraw.setOnClickListener(v -> {

            Context ctx = v.getContext();

            new androidx.appcompat.app.AlertDialog.Builder(ctx)
                    .setTitle("Withdraw Request")
                    .setMessage("Are you sure you want to withdraw this request?")
                    .setPositiveButton("Yes", (dialog, which) -> {

                        // The booking id is checked only after the user confirms, so a missing id
                        // still shows the dialog first.
                        if (item.bookingId == null) {
                            Toast.makeText(ctx, "Booking ID missing", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        db.collection("bookings")
                                .document(item.bookingId)
                                .update("status", "withdrawn")
                                .addOnSuccessListener(unused -> {
                                    Toast.makeText(ctx, "Request withdrawn successfully", Toast.LENGTH_SHORT).show();

                                    // Setting the status locally lets the rebind show the grey
                                    // withdrawn style and hide the withdraw button without
                                    // reloading the list.
                                    item.status = "withdrawn";
                                    // The position is read when the update succeeds, not when the
                                    // row was bound.
                                    notifyItemChanged(holder.getAdapterPosition());
                                })
                                .addOnFailureListener(e ->
                                        Toast.makeText(ctx, "Failed to update status", Toast.LENGTH_SHORT).show()
                                );
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                    .show();
        });
    }


    /**
     * Unlike AcceptedAdapter there is no null check, so the list given to the constructor must not
     * be null.
     */
    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Field and view id names differ: icon is statusIcon, name is workerName, date is
     * dateText, type is workerType.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name, status, price, date, type;
        MaterialButton btnCall, btnPayNow;
        MaterialCardView statusCard;

        //Withdraw button
        MaterialButton btnWithdraw;

        /**
         * Each view is looked up once here, when the row is created, and bind reuses the cached
         * fields.
         */
        ViewHolder(@NonNull View v) {
            super(v);
            icon = v.findViewById(R.id.statusIcon);
            name = v.findViewById(R.id.workerName);
            status = v.findViewById(R.id.statusText);
            price = v.findViewById(R.id.tvPrice);
            date = v.findViewById(R.id.dateText);
            type = v.findViewById(R.id.workerType);
            btnCall = v.findViewById(R.id.btnCall);
            btnPayNow = v.findViewById(R.id.btnPayNow);
            statusCard = v.findViewById(R.id.statusCard);

            //withdraw button
            btnWithdraw = v.findViewById(R.id.btnWithdraw);
        }
    }
}
