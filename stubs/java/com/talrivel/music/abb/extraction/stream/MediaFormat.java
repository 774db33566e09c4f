// Stand-in for the stream-extraction library's media format: the format id of a stream.
package com.talrivel.music.abb.extraction.stream;

public class MediaFormat {
    public final int id;

    public MediaFormat(int id) {
        this.id = id;
    }
}
