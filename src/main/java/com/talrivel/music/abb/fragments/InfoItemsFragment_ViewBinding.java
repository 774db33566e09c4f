/*
 * Assigns the fragment's recyclerView, loaderLayout and noResultLayout from the source view in the
 * constructor and nulls them in unbind(), so the fragment holds no views afterwards. Each lookup
 * throws when the id is missing or the view has another type.
 */
package com.talrivel.music.abb.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talrivel.music.abb.R;

public class InfoItemsFragment_ViewBinding implements Unbinder {
  private InfoItemsFragment target;

  @UiThread
  public InfoItemsFragment_ViewBinding(InfoItemsFragment target, View source) {
    this.target = target;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.loaderLayout = Utils.findRequiredViewAsType(source, R.id.loaderLayout, "field 'loaderLayout'", RelativeLayout.class);
    target.noResultLayout = Utils.findRequiredViewAsType(source, R.id.noResultLayout, "field 'noResultLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    InfoItemsFragment target = this.target;
    this.target = null;
    target.recyclerView = null;
    target.loaderLayout = null;
    target.noResultLayout = null;
  }
}
