// Stand-in for the stream-extraction library the "internal" extractor uses: its service registry.
// The downloader registered here is the one the app's search code and StreamInfo fetch with.
package com.talrivel.music.abb.extraction;

import com.talrivel.music.abb.extraction.stream.StreamInfo;
import com.talrivel.music.abb.j.Downloader;

public class ServiceLocator {
    public static void register(Downloader downloader) {
        Downloader.init(downloader);
    }

    public static Service getService(int id) {
        return new Service();
    }

    public static class Service {
        public StreamInfo getStreamInfo(String url) {
            return new StreamInfo(url);
        }
    }
}
