/*
 * Binds W_WorkerSearchActivity.WorkerModel items to rows showing a fixed avatar, a display name,
 * the phone and a trade, and hands the tapped worker to a listener. The list belongs to the caller
 * and is read by reference, so getItemCount and binding always reflect the caller's latest
 * contents after it notifies. Display name and trade each fall back through a second field when
 * the first is empty.
 */
package com.galvenia.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Worker rows (photo placeholder, name, phone, trade) for W_WorkerSearchActivity. A tap reports
 * the worker to the caller's listener.
 */
public class WorkerAdapter extends RecyclerView.Adapter<WorkerAdapter.ViewHolder> {

    /**
     * Implemented by the search screen to act on the chosen worker.
     */
    public interface OnWorkerClickListener {
        void onWorkerClick(W_WorkerSearchActivity.WorkerModel worker);
    }

    /**
     * Held by reference: the caller changes this list in place and then notifies.
     */
    private final List<W_WorkerSearchActivity.WorkerModel> workers;
    /**
     * Must be non-null: the row click calls it without a check.
     */
    private final OnWorkerClickListener listener;

    public WorkerAdapter(List<W_WorkerSearchActivity.WorkerModel> workers, OnWorkerClickListener listener) {
        this.workers = workers;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_worker, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        W_WorkerSearchActivity.WorkerModel worker = workers.get(position);

        // Missing fields arrive as "" from the search screen. The name falls back to the
        // username, the trade to the skill.
        String name = !isEmpty(worker.fullName) ? worker.fullName
                : !isEmpty(worker.username) ? worker.username : "Unknown Worker";
        String trade = !isEmpty(worker.type) ? worker.type
                : !isEmpty(worker.skill) ? worker.skill : "";

        // Every row gets the same placeholder, set each bind so a recycled row never keeps another
        // image.
        holder.imgWorker.setImageResource(R.drawable.avtar);
        holder.tvWorkerName.setText(name);
        holder.tvWorkerPhone.setText(worker.phone != null ? worker.phone : "");
        holder.tvWorkerTrade.setText(trade);

        // The captured worker is the one bound at this position, so a tap reports that row's
        // model.
        holder.itemView.setOnClickListener(v -> listener.onWorkerClick(worker));
    }

    @Override
    public int getItemCount() {
        return workers.size();
    }

    /**
     * Treats null and "" alike, since fields may arrive in either form.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgWorker;
        TextView tvWorkerName, tvWorkerPhone, tvWorkerTrade;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imgWorker = itemView.findViewById(R.id.imgWorker);
            tvWorkerName = itemView.findViewById(R.id.tvWorkerName);
            tvWorkerPhone = itemView.findViewById(R.id.tvWorkerPhone);
            tvWorkerTrade = itemView.findViewById(R.id.tvWorkerTrade);
        }
    }
}
