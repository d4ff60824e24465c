package com.galvenia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Trade rows for the search screen's bottom sheet: an icon and the localized name. The rows can be
 * narrowed by a search text, and a tap reports the row's name.
 */
public class WorkTypeAdapter extends RecyclerView.Adapter<WorkTypeAdapter.ViewHolder> {

    public interface OnWorkTypeClickListener {
        void onWorkTypeClick(String workType);
    }

    // Own copy of the names, so the caller's list is never changed and filtering can start over
    // from the full set each time.
    private final List<String> allWorkTypes;
    private final List<String> shownWorkTypes;
    // Localized name -> "firestoreKey|resourceName"
    private final Map<String, String> workTypeIcons;
    private final OnWorkTypeClickListener listener;

    public WorkTypeAdapter(List<String> workTypes, Map<String, String> workTypeIcons,
                           OnWorkTypeClickListener listener) {
        this.allWorkTypes = new ArrayList<>(workTypes);
        this.shownWorkTypes = new ArrayList<>(workTypes);
        this.workTypeIcons = workTypeIcons;
        this.listener = listener;
    }

    /**
     * Keeps the names that contain the query, ignoring case. An empty query shows every name.
     */
    public void filter(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        shownWorkTypes.clear();
        for (String name : allWorkTypes) {
            if (q.isEmpty() || name.toLowerCase(Locale.getDefault()).contains(q)) {
                shownWorkTypes.add(name);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_work_type, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String name = shownWorkTypes.get(position);
        holder.tvName.setText(name);
        holder.ivIcon.setImageResource(iconFor(holder.itemView.getContext(), name));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onWorkTypeClick(name);
            }
        });
    }

    /**
     * The drawable is the part after "|" in the name's map value. A name with no value, no "|" or
     * no drawable of that name (such as "default_work") gets the app icon.
     */
    private int iconFor(Context context, String name) {
        String value = workTypeIcons != null ? workTypeIcons.get(name) : null;
        if (value != null) {
            int bar = value.indexOf('|');
            if (bar >= 0 && bar < value.length() - 1) {
                int resId = context.getResources().getIdentifier(
                        value.substring(bar + 1), "drawable", context.getPackageName());
                if (resId != 0) return resId;
            }
        }
        return R.drawable.galvenia;
    }

    @Override
    public int getItemCount() {
        return shownWorkTypes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivWorkTypeIcon);
            tvName = itemView.findViewById(R.id.tvWorkTypeName);
        }
    }
}
