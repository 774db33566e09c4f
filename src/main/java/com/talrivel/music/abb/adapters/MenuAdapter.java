/*
 * Holds menu items in the order they were added, with no removal. Each row's click listener is set
 * once in the holder. It looks up the item at the holder's current position and passes it, with
 * that index, to the callback registered through setOnItemClick.
 */
package com.talrivel.music.abb.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talrivel.music.abb.R;
import com.talrivel.music.abb.extractor.model.config.MenuConfig;

import java.util.ArrayList;

/**
 * Rows of menu items (the drawer menu, the Lists screen), one title each. A tap hands the item and
 * its position to the click callback.
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    public interface OnItemClick {
        void onItemClick(MenuConfig.NavItem item, int index);
    }

    private final Activity activity;
    private final ArrayList<MenuConfig.NavItem> items = new ArrayList<>();
    private OnItemClick onItemClick;

    public MenuAdapter(Activity activity) {
        this.activity = activity;
    }

    public void add(MenuConfig.NavItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * For changes made inside items already added, such as a new title; the list itself stays as
     * it is.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @NonNull
    @Override
    public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MenuViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {
        holder.title.setText(items.get(position).title);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Not static, so the click listener can reach items and onItemClick.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        MenuViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.txt_title);
            v.setOnClickListener(v1 -> {
                // The position is read at tap time rather than bind time, so it stays right after
                // inserts. NO_POSITION (a row being removed or not yet laid out) skips the
                // callback, as does having no callback set.
                int position = getAdapterPosition();
                if (onItemClick != null && position != RecyclerView.NO_POSITION) {
                    onItemClick.onItemClick(items.get(position), position);
                }
            });
        }
    }
}
