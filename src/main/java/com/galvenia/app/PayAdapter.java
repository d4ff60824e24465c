/*
 * Lists a user's bookings with workers in a RecyclerView, and for each row offers a dial button, a
 * pay button and a round profile photo. The photo URL is read from the worker's "users" document
 * and kept in an in-memory map so later binds skip the query. Paying runs as a chain of bottom
 * sheets, each opened only from the success of the step before. The cash choice writes a
 * four-digit code and "cash_pending" to the booking; the matching code marks the booking
 * "completed" and leads to a rating sheet whose review also refreshes the worker's average rating.
 * Every network step first checks connectivity and shows the offline toast instead.
 */
package com.galvenia.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each row is one BookingItem from the list passed in. The context is used for dialogs, toasts,
 * Glide and starting activities, and it is cast to the host activity where one is needed.
 */
public class PayAdapter extends RecyclerView.Adapter<PayAdapter.ViewHolder> {
    /**
     * The request code passed to startActivityForResult for a UPI payment, so the host activity
     * can recognise that result.
     */
    public static final int UPI_PAYMENT_REQUEST = 2025;
    private final List<PayToKaamwalaActivity.BookingItem> bookingList;
    private final Context context;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    /**
     * Maps a worker id to a photo URL. Only real URLs are stored, so a worker with no photo or
     * "default" is looked up again on each bind. Entries live as long as the adapter does.
     */
    private final Map<String, String> workerPhotoCache = new HashMap<>();
    /**
     * The cash OTP comes from SecureRandom rather than Random.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public PayAdapter(List<PayToKaamwalaActivity.BookingItem> bookingList, Context context) {
        this.bookingList = bookingList;
        this.context = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, type, phone, price, date, status;
        Button btnPay, btnCall;
        ImageView profileIcon;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.workerNamePay);
            type = itemView.findViewById(R.id.workerTypePay);
            phone = itemView.findViewById(R.id.workerPhonePay);
            price = itemView.findViewById(R.id.workerPricePay);
            date = itemView.findViewById(R.id.workerDatePay);
            status = itemView.findViewById(R.id.workerStatusPay);
            btnPay = itemView.findViewById(R.id.btnPayWorker);
            btnCall = itemView.findViewById(R.id.btnCallWorkerPay);
            profileIcon = itemView.findViewById(R.id.workerProfileIcon);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_worker, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PayToKaamwalaActivity.BookingItem item = bookingList.get(position);

        holder.name.setText(item.workerName);
        holder.type.setText(item.type);
        holder.phone.setText(item.phone);
        holder.price.setText("₹" + item.price);
        holder.date.setText(item.date);
        holder.status.setText(item.status);

        // Opens the dialer with the number filled in. ACTION_DIAL needs no call permission, and
        // the user still has to press call.
        holder.btnCall.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.phone));
            context.startActivity(intent);
        });

        // The network is checked before any sheet opens, because each later step writes to
        // Firestore.
        holder.btnPay.setOnClickListener(v -> {
            if (!isNetworkAvailable(context)) {
                showOfflineMessage(context);
                return;
            }
            showPaymentBottomSheet(context, item);
        });

        // The row is tagged with the worker it shows now, so a photo lookup that returns after the
        // row was reused for another worker is ignored
        holder.itemView.setTag(item.workerId);
        // A booking without a worker id gets the placeholder and no lookup.
        if (item.workerId != null) {
            // containsKey is checked, not a null get, so a cached entry is always a real URL. For
            // example, worker "w1" with a stored URL loads straight through Glide with no query.
            if (workerPhotoCache.containsKey(item.workerId)) {
                String cachedUrl = workerPhotoCache.get(item.workerId);
                Glide.with(context)
                        .load(cachedUrl)
                        .placeholder(R.drawable.profile)
                        .error(R.drawable.profile)
                        .circleCrop()
                        .into(holder.profileIcon);
            } else {
                // Drop a reused row's photo (and a load still running for it): the placeholder
                // shows until this worker's photo is found
                Glide.with(context).clear(holder.profileIcon);
                if (!isNetworkAvailable(context)) {
                    holder.profileIcon.setImageResource(R.drawable.profile);
                    // Leaving the bind here means no query is made and nothing is cached, so the
                    // photo is fetched on a later bind when the device is back online.
                    return;
                }

                firestore.collection("users").document(item.workerId).get()
                        .addOnSuccessListener(doc -> {
                            // The row's tag is compared with the worker this lookup was for. If
                            // the row now shows another worker, the result is dropped so it can't
                            // overwrite that worker's photo.
                            if (!item.workerId.equals(holder.itemView.getTag())) return;
                            String url = doc.getString("photoUrl");
                            // A missing field or the value "default" both mean there is no photo,
                            // so the placeholder is shown and nothing is cached.
                            if (url != null && !url.equals("default")) {
                                workerPhotoCache.put(item.workerId, url);
                                Glide.with(context)
                                        .load(url)
                                        .placeholder(R.drawable.profile)
                                        .error(R.drawable.profile)
                                        .circleCrop()
                                        .into(holder.profileIcon);
                            } else {
                                holder.profileIcon.setImageResource(R.drawable.profile);
                            }
                        })
                        .addOnFailureListener(e -> {
                            // The same tag check keeps a failed lookup from resetting a row that
                            // was reused for another worker.
                            if (item.workerId.equals(holder.itemView.getTag())) {
                                holder.profileIcon.setImageResource(R.drawable.profile);
                            }
                        });
            }
        } else {
            holder.profileIcon.setImageResource(R.drawable.profile);
        }
    }

    /**
     * True only when there is an active network and it reports connected. With no active network,
     * getActiveNetworkInfo gives null and this returns false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void showOfflineMessage(Context context) {
        Toast.makeText(context, "📶 You're offline - Please check your internet connection", Toast.LENGTH_LONG).show();
    }

    /**
     * The sheet shows the booking summary and four payment choices. Only the cash choice goes
     * further.
     */
    private void showPaymentBottomSheet(Context context, PayToKaamwalaActivity.BookingItem item) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_payment, null);

        TextView tvName = view.findViewById(R.id.tvPayName);
        TextView tvType = view.findViewById(R.id.tvPayType);
        TextView tvDate = view.findViewById(R.id.tvPayDate);
        TextView tvAmount = view.findViewById(R.id.tvPayAmount);
        View btnPhonePe = view.findViewById(R.id.btnPhonePe);
        View btnGooglePay = view.findViewById(R.id.btnGooglePay);
        View btnPaytm = view.findViewById(R.id.btnPaytm);
        View btnCash = view.findViewById(R.id.btnCash);

        tvName.setText(item.workerName);
        tvType.setText(item.type);
        tvDate.setText(item.date);
        tvAmount.setText("₹" + item.price);

        // The three UPI buttons are dimmed but stay clickable. A tap shows the notice and closes
        // the sheet.
        btnPhonePe.setAlpha(0.5f);
        btnGooglePay.setAlpha(0.5f);
        btnPaytm.setAlpha(0.5f);

        View.OnClickListener showUnavailableMsg = v -> {
            Toast.makeText(context,
                    "⚠️ Galvenia Support: UPI payment option is under testing.\nPlease pay in Cash for this booking.",
                    Toast.LENGTH_LONG).show();
            dialog.dismiss();
        };

        btnPhonePe.setOnClickListener(showUnavailableMsg);
        btnGooglePay.setOnClickListener(showUnavailableMsg);
        btnPaytm.setOnClickListener(showUnavailableMsg);

        // Cash re-checks the network, since the user may have gone offline while the sheet was
        // open. The sheet is closed in both branches.
        btnCash.setOnClickListener(v -> {
            if (!isNetworkAvailable(context)) {
                showOfflineMessage(context);
                dialog.dismiss();
                return;
            }
            generateOtpAndShowOtpDialog(context, item);
            dialog.dismiss();
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * The code is written to the booking before the user sees the entry sheet, so the entry sheet
     * never opens unless the booking holds that code and the "cash_pending" status.
     */
    private void generateOtpAndShowOtpDialog(Context context, PayToKaamwalaActivity.BookingItem item) {
        if (!isNetworkAvailable(context)) {
            showOfflineMessage(context);
            return;
        }

        // nextInt(9000) returns 0 to 8999, so the code is always 1000 to 9999 and always four
        // digits. For example, 0 gives "1000" and 8999 gives "9999".
        String otp = String.valueOf(1000 + secureRandom.nextInt(9000));
        DocumentReference bookingRef = firestore.collection("bookings").document(item.bookingId);

        // Both fields go in one update() call, so the code and the "cash_pending" status are
        // written together or not at all.
        Map<String, Object> updates = new HashMap<>();
        updates.put("cashOtp", otp);
        updates.put("status", "cash_pending");

        bookingRef.update(updates)
                .addOnSuccessListener(aVoid -> {
                    showOtpVerificationDialog(context, item, otp);
                })
                .addOnFailureListener(e -> {
                    if (!isNetworkAvailable(context)) {
                        showOfflineMessage(context);
                    } else {
                        Toast.makeText(context, "Failed to generate OTP", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The code to match is passed in from the call that wrote it. The entered value is compared
     * with that string on the device.
     */
    private void showOtpVerificationDialog(Context context, PayToKaamwalaActivity.BookingItem item, String correctOtp) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_cash_otp, null);

        TextView tvInfo = view.findViewById(R.id.tvOtpInfo);
        EditText etOtp = view.findViewById(R.id.etOtpInput);
        Button btnVerify = view.findViewById(R.id.btnVerifyOtp);

        tvInfo.setText("Enter OTP given by " + item.workerName);

        btnVerify.setOnClickListener(v -> {
            // Trimming lets input with spaces around it, such as " 4821 ", match "4821".
            String enteredOtp = etOtp.getText().toString().trim();

            if (!isNetworkAvailable(context)) {
                showOfflineMessage(context);
                return;
            }

            // The status becomes "completed" only after an exact match. A wrong code leaves the
            // sheet open so the user can try again.
            if (enteredOtp.equals(correctOtp)) {
                firestore.collection("bookings").document(item.bookingId)
                        .update("status", "completed")
                        .addOnSuccessListener(aVoid -> {
                            Toast.makeText(context, "Payment confirmed in cash", Toast.LENGTH_SHORT).show();

                            // ✅ Save transaction & payment to activity history
                            if (context instanceof PayToKaamwalaActivity) {
                                PayToKaamwalaActivity activity = (PayToKaamwalaActivity) context;
                                activity.saveTransactionHistory(item, "cash");
                                activity.saveCashPayment(item, correctOtp);
                            }

                            // The code sheet closes before the rating sheet opens, so only one
                            // sheet shows at a time.
                            dialog.dismiss();
                            showRatingDialog(context, item);
                        })
                        .addOnFailureListener(e -> {
                            if (!isNetworkAvailable(context)) {
                                showOfflineMessage(context);
                            } else {
                                Toast.makeText(context, "Failed to update booking", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                Toast.makeText(context, "Invalid OTP, please try again", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Opened only after a cash payment is confirmed. The sheet can't be cancelled, so the user has
     * to submit a rating to close it.
     */
    private void showRatingDialog(Context context, PayToKaamwalaActivity.BookingItem item) {
        if (!isNetworkAvailable(context)) {
            showOfflineMessage(context);
            return;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.bottomsheet_rating, null);

        ImageView[] stars = new ImageView[5];
        stars[0] = view.findViewById(R.id.star1);
        stars[1] = view.findViewById(R.id.star2);
        stars[2] = view.findViewById(R.id.star3);
        stars[3] = view.findViewById(R.id.star4);
        stars[4] = view.findViewById(R.id.star5);

        Button btnSubmit = view.findViewById(R.id.btnSubmitRating);

        // An array holds the rating so the click lambdas can change it, since captured locals must
        // be effectively final.
        final int[] rating = {0};

        View.OnClickListener starClickListener = v -> {
            // Each star's tag holds its 1-based value as a string, set in the loop below.
            int starValue = Integer.parseInt((String) v.getTag());
            rating[0] = starValue;

            for (int i = 0; i < stars.length; i++) {
                // Stars before the tapped one, and the tapped one itself, turn filled. For
                // example, tapping the third star gives value 3, so indexes 0, 1 and 2 are filled
                // and 3 and 4 are outlined.
                stars[i].setImageResource(i < starValue ? R.drawable.ic_star_filled_yellow : R.drawable.ic_star_outline_gray);
            }

            btnSubmit.setEnabled(true);
        };

        // Tags are set before any click can happen, so parseInt in the listener always reads "1"
        // to "5".
        for (int i = 0; i < stars.length; i++) {
            stars[i].setTag(String.valueOf(i + 1));
            stars[i].setOnClickListener(starClickListener);
        }

        btnSubmit.setOnClickListener(v -> {
            // Stops a rating of zero from being saved if submit is pressed before any star is
            // chosen.
            if (rating[0] == 0) return;

            if (!isNetworkAvailable(context)) {
                showOfflineMessage(context);
                return;
            }

            // Each submission adds a new document with its own id under the worker's reviews, so
            // earlier reviews are kept and the average covers all of them.
            firestore.collection("ratings")
                    .document(item.workerId)
                    .collection("reviews")
                    .add(new HashMap<String, Object>() {{
                        put("rating", rating[0]);
                        put("timestamp", System.currentTimeMillis());
                        // The reviewer's name is stored as the fixed text "User".
                        put("userName", "User");
                        put("workerId", item.workerId);
                    }})
                    .addOnSuccessListener(ref -> {
                        // The average is recomputed only after the new review is stored, so the
                        // new one is counted.
                        updateAverageRating(item.workerId, context);
                        Toast.makeText(context, "Thank you for your feedback!", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    })
                    .addOnFailureListener(e -> {
                        if (!isNetworkAvailable(context)) {
                            showOfflineMessage(context);
                        } else {
                            Toast.makeText(context, "Failed to submit rating", Toast.LENGTH_SHORT).show();
                        }
                    });
        });

        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads every review for the worker and writes their plain mean to averageRating on the
     * worker's users document.
     */
    private void updateAverageRating(String workerId, Context context) {
        if (!isNetworkAvailable(context)) {
            showOfflineMessage(context);
            return;
        }

        firestore.collection("ratings")
                .document(workerId)
                .collection("reviews")
                .get()
                .addOnSuccessListener(querySnapshot -> {
                    int total = 0;
                    int count = 0;
                    // For example, ratings 5, 4 and 4 give a total of 13 and a count of 3, so the
                    // average stored is 13 / 3 ≈ 4.33.
                    for (DocumentSnapshot doc : querySnapshot.getDocuments()) {
                        total += doc.getLong("rating").intValue();
                        count++;
                    }
                    // If there are no reviews, nothing is written, which avoids dividing by zero.
                    // The cast to double keeps the fraction, because int division would turn 13 /
                    // 3 into 4.
                    if (count > 0) {
                        firestore.collection("users")
                                .document(workerId)
                                .update("averageRating", (double) total / count);
                    }
                })
                .addOnFailureListener(e -> {
                    if (!isNetworkAvailable(context)) {
                        showOfflineMessage(context);
                    }
                });
    }

    /**
     * Builds a UPI payment link for the worker and opens it in the one app named by packageName.
     */
    private void startUpiPayment(Context context, PayToKaamwalaActivity.BookingItem item,
                                 String workerName, String workerUpiId,
                                 String amount, String transactionNote, String packageName) {
        // The booking is stored in the activity's static field before launching. The payment
        // result comes back to the activity, not to this adapter.
        PayToKaamwalaActivity.lastPaidItem = item;

        // Uri.Builder encodes each value. tid uses the current time in milliseconds, and tr adds
        // the booking id to "booking", so booking "b12" gives "bookingb12".
        Uri uri = Uri.parse("upi://pay").buildUpon()
                .appendQueryParameter("pa", workerUpiId)
                .appendQueryParameter("pn", workerName)
                .appendQueryParameter("mc", "")
                .appendQueryParameter("tid", "TXN" + System.currentTimeMillis())
                .appendQueryParameter("tr", "booking" + item.bookingId)
                .appendQueryParameter("tn", transactionNote)
                .appendQueryParameter("am", amount)
                .appendQueryParameter("cu", "INR")
                .build();

        Intent upiIntent = new Intent(Intent.ACTION_VIEW);
        upiIntent.setData(uri);
        // Limiting the intent to one package opens that app directly, with no app chooser.
        upiIntent.setPackage(packageName);

        // resolveActivity is null when no activity in that package handles the link, for example
        // when the app isn't installed, so the user sees a toast instead of a crash.
        if (upiIntent.resolveActivity(context.getPackageManager()) != null) {
            ((Activity) context).startActivityForResult(upiIntent, UPI_PAYMENT_REQUEST);
        } else {
            Toast.makeText(context, "UPI app not found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        return bookingList.size();
    }
}
