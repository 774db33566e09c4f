/*
 * Backs a RecyclerView of downloads with a public list that callers may also read. add, update and
 * remove each send the matching single-row notice, so only that row redraws; setItems replaces
 * everything with one full refresh. Rows are found through DownloadItem.equals.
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
import com.talrivel.music.abb.download.DownloadItem;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.util.LineProgress;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The download list: one row per download with its title, its kind (MP3 for audio, MP4 otherwise)
 * and its progress.
 */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    private final Activity activity;
    public ArrayList<DownloadItem> items = new ArrayList<>();

    public DownloadAdapter(Activity activity) {
        this.activity = activity;
    }

    public void addItem(DownloadItem item) {
        items.add(item);
        // The new item is the last one: with 2 items already there, it is announced as inserted at
        // 2.
        notifyItemInserted(items.size() - 1);
    }

    public void updateItem(DownloadItem item) {
        // indexOf uses DownloadItem.equals and finds only the first match; an item that is not in
        // the list is ignored.
        int position = items.indexOf(item);
        if (position >= 0) {
            // Stores the passed instance in place of the old one, so later lookups and binds use
            // the new object.
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    public void removeItem(DownloadItem item) {
        // Same lookup as updateItem; removing an unknown item does nothing.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setItems(ArrayList<DownloadItem> downloads) {
        items.clear();
        // The contents are copied and the caller's list is not kept, so later changes to that list
        // are not seen here.
        items.addAll(downloads);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        holder.title.setText(item.info.getTitle());
        holder.kind.setText(item.info.getStreamType() == StreamType.AUDIO_STREAM ? "MP3" : "MP4");
        // "%%" prints a literal percent sign before the number, so progress 42 shows as "%42".
        holder.progressText.setText(String.format(Locale.getDefault(), "%%%d", item.progress));
        holder.progressLine.setProgress(item.progress);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class DownloadViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView kind;
        final TextView progressText;
        final LineProgress progressLine;

        DownloadViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.txt_title);
            kind = v.findViewById(R.id.txt_kind);
            progressText = v.findViewById(R.id.txt_progress);
            progressLine = v.findViewById(R.id.line_progress);
        }
    }
}
