/*
 * Both public fields start as the constructor's text and can later be changed separately.
 */
package com.talrivel.music.abb.model;

/**
 * The "did you mean" row. The adapter reads the text as query, the fragment as text.
 */
public class HeaderItem implements Item {
    public String text;
    public String query;

    public HeaderItem(String text) {
        this.text = text;
        this.query = text;
    }
}
