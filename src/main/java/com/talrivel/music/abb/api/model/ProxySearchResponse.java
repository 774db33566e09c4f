/*
 * Gson fills success and the hit list; items stays null when the reply has no items key.
 */
package com.talrivel.music.abb.api.model;

import com.talrivel.music.abb.util.SearchUtils;

import java.util.ArrayList;

/**
 * The proxy search reply, read by Gson.
 */
public class ProxySearchResponse {
    public boolean success;
    public ArrayList<SearchUtils.StreamItem> items;
}
