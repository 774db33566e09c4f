/*
 * Subclasses get onScrolledToEnd only for lists laid out by a LinearLayoutManager; other layout
 * managers are ignored.
 */
package com.talrivel.music.abb.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onScrolledToEnd when a scroll down shows the list's last row.
 */
public abstract class ScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onScrolledToEnd(RecyclerView view);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Upward and horizontal-only scrolls (dy <= 0) are skipped.
        if (dy <= 0 || !(view.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) view.getLayoutManager();
        // Runs on every downward scroll step while the last row is visible, so onScrolledToEnd may
        // be called several times in a row.
        if (manager.findLastVisibleItemPosition() == manager.getItemCount() - 1) {
            onScrolledToEnd(view);
        }
    }
}
