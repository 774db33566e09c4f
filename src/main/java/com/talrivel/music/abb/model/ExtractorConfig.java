/*
 * Plain mutable fields: until set, name and pageUrl are null and secondary is false.
 */
package com.talrivel.music.abb.model;

/**
 * One entry of the config's extractor lists. name picks the extractor ("internal", "record",
 * "api"; any other name is the web-view extractor, which loads pageUrl for the video).
 */
public class ExtractorConfig {
    public String name;
    public boolean secondary;
    /** Web-view extractor only: the page to load, with %s for the video id. */
    public String pageUrl;
}
