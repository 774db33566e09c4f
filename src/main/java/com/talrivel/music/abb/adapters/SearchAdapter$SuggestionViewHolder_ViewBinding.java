/*
 * Looks up the suggestion row's query TextView by id, stores it in SuggestionViewHolder.queryView,
 * and releases it on unbind. The view is required, so a layout without that id fails when the
 * holder is built.
 */
package com.talrivel.music.abb.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrivel.music.abb.R;

public class SearchAdapter$SuggestionViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.SuggestionViewHolder target;

  @UiThread
  public SearchAdapter$SuggestionViewHolder_ViewBinding(SearchAdapter.SuggestionViewHolder target, View source) {
    this.target = target;
    target.queryView = Utils.findRequiredViewAsType(source, R.id.txt_query, "field 'queryView'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchAdapter.SuggestionViewHolder target = this.target;
    this.target = null;
    target.queryView = null;
  }
}
