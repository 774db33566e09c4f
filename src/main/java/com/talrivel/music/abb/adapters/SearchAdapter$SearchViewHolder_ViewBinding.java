/*
 * Connects a SearchAdapter.SearchViewHolder to the views of an inflated search-result row by
 * looking each one up by id, and clears those references again in unbind. Five views must be
 * present, while the three button containers may be missing, so one holder class can serve row
 * layouts with or without buttons.
 */
package com.talrivel.music.abb.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrivel.music.abb.R;

public class SearchAdapter$SearchViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.SearchViewHolder target;

  @UiThread
  public SearchAdapter$SearchViewHolder_ViewBinding(SearchAdapter.SearchViewHolder target, View source) {
    this.target = target;
    // A required lookup fails at once if the id is missing or the view has the wrong type; the
    // quoted text names the field in that error.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.itemThumbnailView, "field 'imageView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.itemVideoTitleView, "field 'titleView'", TextView.class);
    target.detailsView = Utils.findRequiredViewAsType(source, R.id.itemAdditionalDetails, "field 'detailsView'", TextView.class);
    target.itemDurationView = Utils.findRequiredViewAsType(source, R.id.itemDurationView, "field 'itemDurationView'", TextView.class);
    target.itemHandle = Utils.findRequiredViewAsType(source, R.id.itemHandle, "field 'itemHandle'", ImageView.class);
    // An optional lookup leaves the field null when the layout lacks the id, so the holder
    // null-checks these buttons before wiring them.
    target.btnMusic = Utils.findOptionalViewAsType(source, R.id.btn_music, "field 'btnMusic'", LinearLayout.class);
    target.btnPlay = Utils.findOptionalViewAsType(source, R.id.btn_play, "field 'btnPlay'", LinearLayout.class);
    target.btnVideo = Utils.findOptionalViewAsType(source, R.id.btn_video, "field 'btnVideo'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SearchAdapter.SearchViewHolder target = this.target;
    // The binding drops its own reference before clearing the holder's fields, so after unbind it
    // points at no holder.
    this.target = null;
    target.imageView = null;
    target.titleView = null;
    target.detailsView = null;
    target.itemDurationView = null;
    target.itemHandle = null;
    target.btnMusic = null;
    target.btnPlay = null;
    target.btnVideo = null;
  }
}
