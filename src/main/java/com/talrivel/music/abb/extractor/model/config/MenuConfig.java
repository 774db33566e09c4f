/*
 * Plain data holder with public fields and no checks: lists and nested configs stay null until
 * set, numbers default to 0 and booleans to false.
 */
package com.talrivel.music.abb.extractor.model.config;

import java.util.List;

/**
 * The menu part of the remote config: drawer lists, startup popups and the update dialog.
 */
public class MenuConfig {
    public String privacyUrl;
    public int latestVersion;
    /**
     * ListsFragment adds these to its adapter in list order.
     */
    public List<NavItem> navItems;
    public PopupConfig popupConfig;
    public RatingConfig ratingConfig;
    public List<PopupItem> popups;

    public static class NavItem {
        public String title;
        /** The remote playlist this item opens. */
        public String key;
        public int id;

        /**
         * Only title is set here; key stays null and id 0 until assigned, id through setId.
         */
        public NavItem(String title) {
            this.title = title;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    /**
     * A single popup, separate from the popups list; its button texts are plain strings, and a
     * null one is possible when unset.
     */
    public static class PopupConfig {
        public String url;
        public String title;
        public String message;
        public String neutral;
        public String negative;
        public String positive;
        public boolean dismissible;
    }

    /** The update dialog's texts. */
    public static class RatingConfig {
        public String title;
        public String message;
        public String subtitle;
        public String neutralLabel;
        public String positiveLabel;
        public boolean negativeLabel;
    }

    /**
     * One entry of the popups list; frequency, actionType and actionValue are free strings whose
     * values nothing here restricts.
     */
    public static class PopupItem {
        public boolean deferred;
        public String packageName;
        public int id;
        public String frequency;
        public Condition condition;
        public String actionType;
        public String actionValue;
        public String title;
        public String message;
        public String neutral;
        public String negative;
        public String positive;
        public boolean dismissible;
    }

    public static class Condition {
        /** "all", "ge" or "le", against the app's version. */
        public String type;
        public int version;
    }
}
