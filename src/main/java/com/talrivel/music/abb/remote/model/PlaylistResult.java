/*
 * Gson fills this from the playlist reply; items starts empty, so a reply without items yields an
 * empty list.
 */
package com.talrivel.music.abb.remote.model;

import com.talrivel.music.abb.util.SearchUtils;

import java.util.ArrayList;

/**
 * A remote playlist (a nav item's list): its rows in the search result shape.
 */
public class PlaylistResult {
    public ArrayList<SearchUtils.StreamItem> items = new ArrayList<>();
}
