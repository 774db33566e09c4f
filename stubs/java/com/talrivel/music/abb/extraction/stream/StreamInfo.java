// Stand-in for the stream-extraction library's StreamInfo: fetchPage() reads the video's streams
// from the backend on this machine (system property talrivel.server) through the registered
// downloader.
package com.talrivel.music.abb.extraction.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrivel.music.abb.extraction.exceptions.ExtractionException;
import com.talrivel.music.abb.j.Downloader;
import com.talrivel.music.abb.j.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StreamInfo {
    private final String url;
    private final List<AudioStream> audioStreams = new ArrayList<>();
    private final List<VideoStream> videoStreams = new ArrayList<>();

    public StreamInfo(String url) {
        this.url = url;
    }

    public void fetchPage() throws IOException, ExtractionException {
        String id = url.substring(url.indexOf("v=") + 2);
        Response response = Downloader.getInstance().get(System.getProperty("talrivel.server") + "streams?v=" + URLEncoder.encode(id, "UTF-8"));
        if (response.responseCode() != 200) {
            throw new ExtractionException("No streams for " + id + ": " + response.responseCode());
        }
        JsonObject streams = JsonParser.parseString(response.responseBody()).getAsJsonObject();
        for (JsonElement e : streams.getAsJsonArray("audio")) {
            JsonObject s = e.getAsJsonObject();
            audioStreams.add(new AudioStream(s.get("url").getAsString(), s.get("formatId").getAsInt(),
                    s.get("quality").getAsString(), s.get("codec").getAsString(), s.get("bitrate").getAsInt()));
        }
        for (JsonElement e : streams.getAsJsonArray("video")) {
            JsonObject s = e.getAsJsonObject();
            videoStreams.add(new VideoStream(s.get("url").getAsString(), s.get("formatId").getAsInt(),
                    s.get("quality").getAsString(), s.get("codec").getAsString(), s.get("bitrate").getAsInt(),
                    s.get("resolution").getAsString()));
        }
    }

    public List<AudioStream> getAudioStreams() {
        return audioStreams;
    }

    public List<VideoStream> getVideoStreams() {
        return videoStreams;
    }
}
