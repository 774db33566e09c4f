/*
 * Builds one SearchUtils.StreamItem from a renderer object and turns its length text into a count
 * of seconds.
 */
package com.talrivel.music.abb.util;

import com.talrivel.music.abb.j.h.a.a.c;
import com.talrivel.music.abb.j.i.ParsingException;

/**
 * Reads one search hit from a videoRenderer: videoId, title, ownerText, lengthText ("m:ss") and
 * the first thumbnail.
 */
public class StreamItemExtractor {
    private final c videoRenderer;

    public StreamItemExtractor(c videoRenderer) {
        this.videoRenderer = videoRenderer;
    }

    public SearchUtils.StreamItem extract() throws ParsingException {
        SearchUtils.StreamItem item = new SearchUtils.StreamItem();
        item.id = videoRenderer.d("videoId");
        item.setTitle(SearchUtils.getPlainText(videoRenderer.c("title")));
        item.setUploaderTitle(SearchUtils.getPlainText(videoRenderer.c("ownerText")));
        item.duration = SearchUtils.getPlainText(videoRenderer.c("lengthText"));
        // Without length text, durationSeconds keeps its default.
        if (item.duration != null) {
            long seconds = 0;
            // Each colon-separated part is a base-60 digit: "4:05" gives 4*60+5 = 245 and
            // "1:02:03" gives 3723. A non-numeric part makes parseLong throw
            // NumberFormatException.
            for (String part : item.duration.split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
            item.durationSeconds = seconds;
        }
        item.setThumbnailUrl(videoRenderer.c("thumbnail").a("thumbnails").f(0).d("url"));
        return item;
    }
}
