/*
 * Runs remote searches and turns each response into a SearchResult page of StreamItems. If
 * AppState's config has isProxy set to 1, a search goes to ProxyClient. Otherwise it builds a URL
 * from searchConfig, sends it with client name and version headers, checks the response through
 * validateResponse and walks the parsed body using key names from searchConfig. Along the way it
 * collects items, an optional corrected query and a continuation URL for the next page. The client
 * version is resolved once and kept in a static cache shared by all requests, and work runs on the
 * io scheduler with results delivered on the Android main thread.
 */
package com.talrivel.music.abb.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.client.ProxyClient;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.api.model.ProxySearchResponse;
import com.talrivel.music.abb.j.Downloader;
import com.talrivel.music.abb.j.Parser;
import com.talrivel.music.abb.j.Response;
import com.talrivel.music.abb.j.Utils;
import com.talrivel.music.abb.j.h.a.a.a;
import com.talrivel.music.abb.j.h.a.a.c;
import com.talrivel.music.abb.j.i.ContentNotAvailableException;
import com.talrivel.music.abb.j.i.NothingFoundException;
import com.talrivel.music.abb.j.i.ParsingException;
import com.talrivel.music.abb.j.i.ReCaptchaException;
import com.talrivel.music.abb.model.Item;
import com.talrivel.music.abb.model.StreamType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Flowable;
import io.reactivex.Single;

public class SearchUtils {
    /**
     * Log tag used by search and collectStreams.
     */
    public static String TAG = "SearchUtility";
    /**
     * Set by getClientVersion on its first success and returned unchanged after that for the life
     * of the process; being private, only this class can write it.
     */
    private static String cachedClientVersion;
    /**
     * Holds either an error, with streams left as an empty list, or a page of streams with
     * optional correctedQuery and continuationUrl; fields not set stay null.
     */
    public static class SearchResult {
        public Exception error = null;
        public String correctedQuery = null;
        public String continuationUrl = null;
        public ArrayList<StreamItem> streams = new ArrayList<>();

        public static SearchResult ofStreams(ArrayList<StreamItem> streams) {
            SearchResult result = new SearchResult();
            result.streams = streams;
            result.correctedQuery = null;
            result.continuationUrl = null;
            return result;
        }

        /**
         * Empty strings count as absent. For example, the continuation branch of search passes ""
         * as correctedQuery, so the result keeps null there.
         */
        public static SearchResult ofStreamsWithText(ArrayList<StreamItem> streams, String correctedQuery, String continuationUrl) {
            SearchResult result = new SearchResult();
            result.streams = streams;

            if (correctedQuery != null && correctedQuery.length() > 0) {
                result.correctedQuery = correctedQuery;
            }

            if (continuationUrl != null && continuationUrl.length() > 0) {
                result.continuationUrl = continuationUrl;
            }

            return result;
        }

        /**
         * Streams keep their empty default, so code that reads only streams sees no items.
         */
        public static SearchResult ofError(Exception error) {
            SearchResult result = new SearchResult();
            result.error = error;
            return result;
        }
    }
    /**
     * One search or local-media entry. Gson maps JSON names such as rawDuration onto
     * durationSeconds, while uploaderUrl and mediaId use their field names. The transient
     * thumbnail bitmap is never serialized, and each setter returns this so calls can be chained.
     */
    public static class StreamItem implements Item {
        public StreamItem() {

        }
        @com.google.gson.annotations.SerializedName("id")
        public String id;
        @com.google.gson.annotations.SerializedName("title")
        public String title;
        @com.google.gson.annotations.SerializedName("thumbnailUrl")
        public String thumbnailUrl;
        /**
         * -1 marks an unknown duration until a value is assigned.
         */
        @com.google.gson.annotations.SerializedName("rawDuration")
        public long durationSeconds = -1;
        @com.google.gson.annotations.SerializedName("duration")
        public String duration;
        @com.google.gson.annotations.SerializedName("uploaderTitle")
        public String uploaderTitle;
        /**
         * For local media this holds the file path set by MediaStoreUtils.
         */
        public String uploaderUrl;
        /**
         * MediaStore row id for local items; it stays 0 for items that never get one.
         */
        public long mediaId;
        public transient Bitmap thumbnail = null;
        @com.google.gson.annotations.SerializedName("isRingtone")
        public boolean ringtone = false;

        public StreamItem setThumbnail(Bitmap bm){
            thumbnail = bm;
            return this;
        }

        public StreamItem setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public StreamItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public StreamItem setUploaderTitle(String uploaderTitle) {
            this.uploaderTitle = uploaderTitle;
            return this;
        }

        /**
         * Defaults to AUDIO_STREAM; the MediaStoreUtils readers switch it to FILE or VIDEO_STREAM.
         */
        public StreamType streamType = StreamType.AUDIO_STREAM;

        public StreamItem setStreamType(StreamType streamType) {
            this.streamType = streamType;
            return this;
        }

        public StreamItem setUploaderUrl(String uploaderUrl) {
            this.uploaderUrl = uploaderUrl;
            return this;
        }


        /**
         * Despite the parameter name, the value is stored in mediaId.
         */
        public StreamItem setMediaId(long uploaderUrl) {
            this.mediaId = uploaderUrl;
            return this;
        }
    }
    /**
     * Emits one result page, empty after page 1 when there is no continuationUrl. A non-null continuationUrl skips
     * the first-page request and loads that continuation instead.
     */
    public static Single<SearchResult> search(String query, int page, String sp, String continuationUrl) {
        // Set just before each successful return so that takeUntil stops after that item;
        // Flowable.just(1) emits a single item in any case.
        AtomicBoolean search_ended = new AtomicBoolean(false);
        Log.d(TAG, "search: isProxy=" + AppState.getInstance().response.isProxy);
        // Proxy mode is read on every call, so a changed config switches paths on the next search.
        if (AppState.getInstance().response.isProxy == 1){
            Log.d(TAG, "search: proxy page=" + page);
            // The proxy API only serves a single page of results
            return  Single.fromPublisher(new Flowable<SearchResult>() {
                @Override
                protected void subscribeActual(org.reactivestreams.Subscriber<? super SearchResult> s) {
                    // Pages after the first complete at once with an empty list, because the proxy
                    // path never serves a second page.
                    if (page > 1) {
                        s.onNext(SearchResult.ofStreams(new ArrayList<>()));
                        s.onComplete();
                        return;
                    }
                    // On success the proxy items are passed on as they are, with no corrected
                    // query or continuation. A reply with success false becomes a generic
                    // Exception, and transport errors are forwarded unchanged.
                    ProxyClient.search(query).subscribe((io.reactivex.functions.Consumer<ProxySearchResponse>) result -> {
                                if(result.success){
                                    s.onNext(SearchResult.ofStreams(result.items));
                                    s.onComplete();
                                }else{
                                    s.onError(new Exception("Api returned error."));
                                }
                            }
                    , t -> s.onError(t));
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }
        // Snapshot of the search config used to build the first-page URL and headers; the key
        // names are still read live from AppState further down.
        ConfigResponse.SearchConfig ig =  AppState.getInstance().response.searchConfig;
        // With no continuation there is nothing to fetch beyond page 1, so an empty page is
        // returned without any scheduler hop.
        if (continuationUrl == null && page > 1) return Single.just(SearchResult.ofStreams(new ArrayList<>()));
        return Flowable.just(1).map(_1 -> {
            try {
                // Continuation branch: element 1 of the fetched body, then
                // response.continuationContents.itemSectionContinuation, holds the next items
                // under contentsKey and the following token under continuationsKey. If building
                // the next URL fails, it stays "" and the result has no continuationUrl, which
                // ends paging.
                if (continuationUrl != null) {
                    c section = SearchUtils.fetchJsonArray(continuationUrl)
                                    .f(1)
                                    .c("response")
                                    .c("continuationContents")
                                    .c("itemSectionContinuation");
                    ArrayList<StreamItem> collected = new ArrayList<>(
                            SearchUtils.collectStreams(section
                                    .a(AppState.getInstance().response.searchConfig.contentsKey)
                            ));
                    String newContinuationUrl = "";
                    try {
                        newContinuationUrl = SearchUtils.buildContinuationUrl(
                                section.a(AppState.getInstance().response.searchConfig.continuationsKey),
                                query, sp
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    search_ended.set(true);
                    return SearchResult.ofStreamsWithText(collected, "", newContinuationUrl);
                }

                // searchUrlFormat takes two %s slots: the query encoded as UTF-8 form data, where
                // "lo fi" becomes "lo+fi", and then sp as given.
                String url = String.format(
                        ig.searchUrlFormat,
                        URLEncoder.encode(query, "UTF-8"),
                        sp
                );
                // Same headers as fetchJsonArray. getClientVersion may make its own network
                // requests on first use, which is acceptable here because this map runs on the io
                // scheduler.
                Map<String, List<String>> headers = new HashMap<>();
                headers.put(ig.clientNameHeader, Collections.singletonList("1"));
                headers.put(ig.clientVersionHeader, Collections.singletonList(getClientVersion()));

                // Any check in validateResponse that fails throws, and the outer catch turns it
                // into an error result.
                String responseBody = SearchUtils.validateResponse(Downloader.getInstance().get(url, headers));
                // Index 1 of the parsed body, then "response", is the root that getCorrectedQuery
                // and getContinuationUrl also walk from.
                c section =
                        ((a) com.talrivel.music.abb.j.h.a.a.d.a().a(responseBody))
                                .f(1)
                                .c("response");
                ArrayList mainContent = section
                        .c(AppState.getInstance().response.searchConfig.contentsKey)
                        .c(AppState.getInstance().response.searchConfig.resultsKey)
                        .c("primaryContents")
                        .c(AppState.getInstance().response.searchConfig.sectionListKey)
                        .a(AppState.getInstance().response.searchConfig.contentsKey);

                ArrayList<StreamItem> collected = new ArrayList<>();
                // Items are gathered section by section in order. A NothingFoundException from any
                // section aborts the whole page into an error result.
                for (c item : (ArrayList<c>) mainContent) {
                    collected.addAll(
                            SearchUtils.collectStreams(item
                                    .c(AppState.getInstance().response.searchConfig.itemSectionKey)
                                    .a(AppState.getInstance().response.searchConfig.contentsKey))
                    );

                }

                // The corrected query and the continuation are optional: failures are only printed
                // and leave "", which ofStreamsWithText stores as null.
                String correctedQuery = "";
                String continuationUrlNew = "";
                try {
                    correctedQuery = SearchUtils.getCorrectedQuery(section);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    continuationUrlNew = getContinuationUrl(section, query, sp);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                search_ended.set(true);
                return SearchResult.ofStreamsWithText(collected, correctedQuery, continuationUrlNew);

            } catch (Exception e) {
                // Fetch and parse failures become an error result rather than a stream error.
                // onErrorReturn below catches what escapes the map, such as lastOrError on an
                // empty flow, and wraps it in a new Exception.
                return SearchResult.ofError(e);
            }
        }).takeUntil((SearchResult _2) -> search_ended.get()).lastOrError().onErrorReturn(e -> SearchResult.ofError(
                new Exception(e)
        )).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Same as parseText with html off, so runs never become links.
     */
    public static String getPlainText(c textObject) throws ParsingException {
        return parseText(textObject, false);
    }

    /**
     * Checks endpoint kinds in a fixed order: urlEndpoint, browseEndpoint, watchEndpoint, then
     * watchPlaylistEndpoint. It returns null when none is present, or when a urlEndpoint is
     * neither a redirect with q nor an absolute http URL.
     */
    public static String getEndpointUrl(c navigationEndpoint) throws ParsingException {
        if (navigationEndpoint.e("urlEndpoint")) {
            String url = navigationEndpoint.c("urlEndpoint").d("url");

            if (url.startsWith("/redirect?")) {
                String[] params = url.substring("/redirect?".length()).split("&");
                for (String param : params) {
                    String[] keyValuePair = param.split("=");
                    String key = keyValuePair[0];

                    if (key.equals("q")) {
                        try {
                            String value = keyValuePair[1];
                            return URLDecoder.decode(value, "UTF-8");
                        } catch (UnsupportedEncodingException ignored) {
                            return null;
                        }
                    }
                }
            } else if (url.startsWith("http")) {
                return url;
            }
        } else if (navigationEndpoint.e("browseEndpoint")) {
            c browseEndpoint = navigationEndpoint.c("browseEndpoint");
            String canonicalBaseUrl = browseEndpoint.d("canonicalBaseUrl");
            String browseId = browseEndpoint.d("browseId");

            // Browse ids starting with "UC" map straight to a channel URL; any other id needs
            // canonicalBaseUrl or a ParsingException is thrown.
            if (browseId != null && browseId.startsWith("UC")) {
                return "https://www.youtube.com/channel/" + browseId;
            }

            if (Utils.isNullOrEmpty(canonicalBaseUrl)) {
                throw new ParsingException("canonicalBaseUrl is null and browseId is not a channel (\"" + browseEndpoint + "\")");
            }

            return "https://www.youtube.com" + canonicalBaseUrl;
        } else if (navigationEndpoint.e("watchEndpoint")) {
            StringBuilder url = new StringBuilder();

            url.append("https://www.youtube.com/watch?v=");
            url.append(navigationEndpoint.c("watchEndpoint").d("videoId"));

            if (navigationEndpoint.c("watchEndpoint").e("playlistId")) {
                url.append("&amp;list=");
                url.append(navigationEndpoint.c("watchEndpoint").d("playlistId"));
            }

            if (navigationEndpoint.c("watchEndpoint").e("startTimeSeconds")) {
                url.append("&amp;t=");
                url.append(navigationEndpoint.c("watchEndpoint").b("startTimeSeconds"));
            }

            return url.toString();
        } else if (navigationEndpoint.e("watchPlaylistEndpoint")) {
            String playlistId = navigationEndpoint.c("watchPlaylistEndpoint").d("playlistId");

            return "https://www.youtube.com/playlist?list=" + playlistId;
        }

        return null;
    }

    /**
     * Uses the same headers as a first-page search, and the body must pass validateResponse before
     * it is parsed. A parse failure is rethrown as ParsingException.
     */
    public static a fetchJsonArray(String url) throws ParsingException, ReCaptchaException, IOException {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(AppState.getInstance().response.searchConfig.clientNameHeader, Collections.singletonList("1"));
        headers.put(AppState.getInstance().response.searchConfig.clientVersionHeader, Collections.singletonList(getClientVersion()));
        String responseBody = validateResponse(Downloader.getInstance().get(url, headers));
        try {
            return (a) com.talrivel.music.abb.j.h.a.a.d.a().a(responseBody);
        } catch (com.talrivel.music.abb.j.h.a.a.e e) {
            throw new ParsingException("Could not parse JSON", e);
        }
    }
    /**
     * Sends the configured clientVersion directly instead of calling getClientVersion, which
     * itself calls this method. Any body longer than 50 characters counts as available, whatever
     * the response code.
     */
    public static boolean isApiAvailable() throws ReCaptchaException, IOException {
        String url = AppState.getInstance().response.searchConfig.versionCheckUrl;
        Map<String, List<String>> headers = new HashMap<>();
        headers.put(AppState.getInstance().response.searchConfig.clientNameHeader, Collections.singletonList("1"));
        headers.put(AppState.getInstance().response.searchConfig.clientVersionHeader, Collections.singletonList(AppState.getInstance().response.searchConfig.clientVersion));
        String responseBody = Downloader.getInstance().get(url, headers).responseBody();
        return responseBody.length() > 50;
    }

    /**
     * Only videoRenderer entries produce items, while channel and playlist entries are just
     * logged. A backgroundPromoRenderer throws NothingFoundException carrying its body text, and
     * items gathered so far are dropped.
     */
    private static ArrayList<StreamItem> collectStreams(a contents) throws NothingFoundException, ParsingException {
        ArrayList<StreamItem> collected = new ArrayList<>();
        for (c content : (Iterable<c>) (Iterable) contents) {
            if (content.e("backgroundPromoRenderer")) {
                String errorMessage = getPlainText(content.c("backgroundPromoRenderer").c("bodyText"));
                throw new NothingFoundException(errorMessage);
            } else if (content.e("videoRenderer")) {
                c videoRenderer = content.c("videoRenderer");
                StreamItemExtractor extractor = new StreamItemExtractor(videoRenderer);
                try {

                    // An entry that fails extraction is skipped alone. Items whose id passes
                    // isVideoKey or whose uploaderTitle passes isAudioKey are left out, and if
                    // either check throws, the item is kept.
                    StreamItem item = extractor.extract();
                    try {
                        if (AppState.getInstance().isVideoKey(item.id)) {
                            continue;
                        }
                        if (AppState.getInstance().isAudioKey(item.uploaderTitle)) {
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    collected.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            } else if (content.e("channelRenderer")) {
                Log.d(TAG, "collectStreamsFrom: channel");
            } else if (content.e("playlistRenderer")) {
                Log.d(TAG, "collectStreamsFrom: playlist");

            }
        }

        return collected;
    }

    /**
     * simpleText wins when present; otherwise the text of each run is concatenated. The result is
     * null for a null or empty object, or for an empty runs list. With html set, a run whose
     * endpoint resolves to a non-empty URL is wrapped in an anchor.
     */
    public static String parseText(c textObject, boolean html) throws ParsingException {
        if (Utils.isNullOrEmpty(textObject)) return null;

        if (textObject.e("simpleText")) {
            return textObject.d("simpleText");
        }

        if (textObject.a("runs").isEmpty()) {
            return null;
        }

        StringBuilder textBuilder = new StringBuilder();
        for (c textPart : (Iterable<c>) (Iterable) textObject.a("runs")) {
            String text = textPart.d("text");

            if (html && textPart.e("navigationEndpoint")) {
                String url = getEndpointUrl(textPart.c("navigationEndpoint"));

                if (!Utils.isNullOrEmpty(url)) {
                    textBuilder.append("<a href=\"").append(url).append("\">").append(text).append("</a>");
                    continue;
                }
            }

            textBuilder.append(text);
        }

        String finalText = textBuilder.toString();
        if (html) {
            // Newlines become <br>, and each pair of spaces becomes " &nbsp;". For example, "a  b"
            // gives "a &nbsp;b".
            finalText = finalText
                    .replaceAll("\\n", "<br>")
                    .replaceAll("  ", " &nbsp;");
        }

        return finalText;
    }

    public static String validateResponse(Response response) throws ParsingException, MalformedURLException {
        if (response.responseCode() == 404) {
            throw new ContentNotAvailableException("Not found (\"" + response.responseCode() + " " + response.responseMessage() + "\")");
        }

        final String responseBody = response.responseBody();
        if (responseBody.length() < 50) {
            throw new ParsingException("JSON response is too short");
        }

        final URL latestUrl = new URL(response.latestUrl());
        if (latestUrl.getHost().equalsIgnoreCase("www.youtube.com")) {
            String path = latestUrl.getPath();

            if (path.equalsIgnoreCase("/oops") || path.equalsIgnoreCase("/error")) {
                throw new ContentNotAvailableException("Content unavailable");
            }
        }

        final String contentType = response.getHeader("Content-Type");
        if (contentType != null && contentType.toLowerCase().contains("text/html")) {
            throw new ParsingException("Got HTML document, expected JSON response (latest url was: \"" + response.latestUrl() + "\")");
        }

        return responseBody;
    }

    /**
     * Captures the braces assigned to window["ytInitialData"] with a lazy match ending at the
     * first "};". A regex miss or a parse failure is rethrown as ParsingException.
     */
    public static c parseInitialData(String htmlPage) throws ParsingException {
        String initialData;
        try {
            initialData = Parser.matchGroup1("window\\[\"ytInitialData\"\\]\\s*=\\s*(\\{.*?\\});", htmlPage);
            return (c) com.talrivel.music.abb.j.h.a.a.d.c().a(initialData);
        } catch (com.talrivel.music.abb.j.h.a.a.e | Parser.RegexException e) {
            throw new ParsingException("Could not get ytInitialData", e);
        }
    }

    /**
     * Tries sources in order: the cache, then the configured version if isApiAvailable holds, then
     * the page at initialDataUrl. From that page, a CSI "cver" param returns at once, while an
     * ECATCHER "client.version" is remembered. Each success path stores the value in
     * cachedClientVersion before returning.
     */
    public static String getClientVersion() throws ParsingException, ReCaptchaException, IOException {
        if(!Utils.isNullOrEmpty(cachedClientVersion)){
            return cachedClientVersion;
        }
        if(isApiAvailable()){
            cachedClientVersion = AppState.getInstance().response.searchConfig.clientVersion;
            return cachedClientVersion;
        }
        // Otherwise read the client version from the page's initial data
        String url = AppState.getInstance().response.searchConfig.initialDataUrl;
        String responseBody = Downloader.getInstance().get(url).responseBody();

        c initialData = parseInitialData(responseBody);
        ArrayList serviceTrackingParams = initialData
                .c("responseContext")
                .a("serviceTrackingParams");

        String clientVersion = null;
        for (c service : (ArrayList<c>) serviceTrackingParams) {
            if (service.d("service").equals("CSI")) {
                for (c param : (Iterable<c>) (Iterable) service.a("params")) {
                    String key = param.d("key");
                    if (key != null && key.equals("cver")) {
                        clientVersion = param.d("value");
                        cachedClientVersion = clientVersion;
                        return clientVersion;
                    }
                }
            } else if (service.d("service").equals("ECATCHER")) {
                // Starts from the current value, so an ECATCHER entry without client.version keeps
                // it; when several params match, the last one wins.
                String ecatcherClientVersion = clientVersion;
                for (c param : (Iterable<c>) (Iterable) service.a("params")) {
                    String key = param.d("key");
                    if (key != null && key.equals("client.version")) {
                        ecatcherClientVersion = param.d("value");
                    }
                }
                clientVersion = ecatcherClientVersion;
            }
        }

        // @formatter:off
        for (String regex : new String[]{"INNERTUBE_CONTEXT_CLIENT_VERSION\":\"([0-9\\.]+?)\"",
                "innertube_context_client_version\":\"([0-9\\.]+?)\"",
                "client.version=([0-9\\.]+)"}) {
            // Each regex is tried on the raw page and the first non-empty match returns, taking
            // precedence over any ECATCHER value; regex failures are ignored.
            try {
                String version = Parser.matchGroup1(regex, responseBody);
                if (!Utils.isNullOrEmpty(version)) {
                    cachedClientVersion = version;
                    return version;
                }
            } catch (Exception ignored) {}
        }
        // @formatter:on

        if (clientVersion == null) {
            // Reached only when no source yielded a version.
            throw new ParsingException("Could not get client version");
        }
        cachedClientVersion = clientVersion;
        return cachedClientVersion;
    }
    /**
     * Reads the first entry of the first item section. A didYouMeanRenderer gives its text under
     * correctionTextKey, and otherwise the correctedQuery of showingResultsForRenderer is used. A
     * missing path throws, which search catches and turns into "".
     */
    public static String getCorrectedQuery(c sectionData) throws ParsingException {
        c didYouMeanRenderer = sectionData.c(AppState.getInstance().response.searchConfig.contentsKey)
                .c(AppState.getInstance().response.searchConfig.resultsKey)
                .c("primaryContents")
                .c(AppState.getInstance().response.searchConfig.sectionListKey)
                .a(AppState.getInstance().response.searchConfig.contentsKey)
                .f(0)
                .c(AppState.getInstance().response.searchConfig.itemSectionKey);
        c didYouMean = didYouMeanRenderer
                .a(AppState.getInstance().response.searchConfig.contentsKey)
                .f(0)
                .c("didYouMeanRenderer");
        c correctedQuery = didYouMeanRenderer
                .a(AppState.getInstance().response.searchConfig.contentsKey)
                .f(0)
                .c("showingResultsForRenderer");

        if (!didYouMean.isEmpty()) {
            return Utils.getString(didYouMean, AppState.getInstance().response.searchConfig.correctionTextKey);
        } else if (correctedQuery != null) {
            return getPlainText(correctedQuery.c("correctedQuery"));
        }

        return "";
    }

    /**
     * Walks the same path as getCorrectedQuery down to the first item section, then takes its
     * continuationsKey list.
     */
    public static String getContinuationUrl(c sectionData, String query, String sp) throws UnsupportedEncodingException {
        a continuationsUrls = sectionData
                .c(AppState.getInstance().response.searchConfig.contentsKey)
                .c(AppState.getInstance().response.searchConfig.resultsKey)
                .c("primaryContents")
                .c(AppState.getInstance().response.searchConfig.sectionListKey)
                .a(AppState.getInstance().response.searchConfig.contentsKey)
                .f(0)
                .c(AppState.getInstance().response.searchConfig.itemSectionKey)
                .a(AppState.getInstance().response.searchConfig.continuationsKey);
        return buildContinuationUrl(continuationsUrls, query, sp);
    }
    /**
     * A null or empty list gives "", meaning no next page. Otherwise the first entry's
     * nextContinuationData is used: token T with params P yields the search URL plus
     * "&pbj=1&ctoken=T&continuation=T&itct=P".
     */
    private static String buildContinuationUrl(a continuations,String query, String sp) throws UnsupportedEncodingException {
        if (Utils.isNullOrEmpty(continuations)) {
            return "";
        }

        c continuationData = continuations.f(0).c("nextContinuationData");
        String continuation = continuationData.d("continuation");

        String clickTrackingParams = continuationData.d("clickTrackingParams");

        return String.format(
                AppState.getInstance().response.searchConfig.searchUrlFormat,
                URLEncoder.encode(query, "UTF-8"),
                sp ) + "&pbj=1&ctoken=" + continuation + "&continuation=" + continuation + "&itct=" + clickTrackingParams;
    }
}
