/*
 * Plain fields with no checks: prompts and every text stay null and enabled false until something
 * sets them.
 */
package com.talrivel.music.abb.extractor.model;

/**
 * The backend's rating prompts: whether the star dialog shows, its texts, and the text for each
 * star count.
 */
public class RatingResponse {
    public Prompts prompts;

    public static class Prompts {
        public boolean enabled;
        public String headline;
        public String reminder;
        public String star1;
        public String star2;
        public String star3;
        public String star4;
        public String star5;
    }
}
