// Replacement for the app's backend (not the app's code): a small HTTP(S) server on this machine
// that serves the config, search, suggestions, playlists, rating prompts, the "api" and "record"
// extractors' calls, the streams the extraction stand-in reads, media files and pages, all worked
// out from the request and the catalogue in catalogue.json. Started by the start and the tests.
package com.talrivel.music.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {
    public static final int PORT = 18080;
    public static final int TLS_PORT = 18443;
    public static final String URL = "http://127.0.0.1:" + PORT + "/";
    private static final int PAGE_SIZE = 2;
    private static final String PASSWORD = "talrivel";
    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "talrivel-server");
    private static final File KEY_STORE = new File(DIR, "server.p12");
    private static final File TRUST_STORE = new File(DIR, "trust.jks");

    private static boolean started;
    private static JsonArray tracks;
    private static JsonArray lists;
    private static final String recordKey = "k=" + Long.toHexString(System.nanoTime());
    private static final Map<String, Integer> recordPolls = new ConcurrentHashMap<>();
    private static final JsonArray reports = new JsonArray();

    /** Starts the server once per JVM (another class loader's copy may already hold the ports). */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        JsonObject catalogue;
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/catalogue.json")) {
            catalogue = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        tracks = catalogue.getAsJsonArray("tracks");
        lists = catalogue.getAsJsonArray("lists");
        if (System.getProperty("talrivel.server.running") != null) {
            // another class loader's copy in this JVM holds the ports
            started = true;
            return;
        }
        HttpServer http = null;
        for (long end = System.currentTimeMillis() + 600000; http == null; ) {
            try {
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException heldByAnotherProcess) {
                if (System.currentTimeMillis() > end) {
                    throw heldByAnotherProcess;
                }
                Thread.sleep(500);
            }
        }
        makeCertificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), TLS_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ReplacementServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        System.setProperty("talrivel.server.running", "true");
        started = true;
    }

    /**
     * Makes this JVM trust the server's certificate (OkHttp clients made afterwards) and tells
     * the extraction stand-in where the server is.
     */
    public static void trust() {
        System.setProperty("javax.net.ssl.trustStore", TRUST_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("talrivel.server", URL);
    }

    /** What the app reported to POST /report, from the running server (any class loader's). */
    public static JsonArray reports() throws IOException {
        try (InputStream in = new java.net.URL(URL + "reports").openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
    }

    /** A self-signed certificate for 127.0.0.1 and localhost, and a trust store holding it. */
    private static void makeCertificate() throws Exception {
        DIR.mkdirs();
        KEY_STORE.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", KEY_STORE.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        try (OutputStream out = new FileOutputStream(TRUST_STORE)) {
            trust.store(out, PASSWORD.toCharArray());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
        switch (path) {
            case "/config":
                json(ex, config(host, q));
                return;
            case "/version":
                text(ex, "text/plain", "client version check: ok, current client version 2.20201201.00.00");
                return;
            case "/initial":
                text(ex, "text/html", "<html><script>window[\"ytInitialData\"] = {\"responseContext\":{\"serviceTrackingParams\":"
                        + "[{\"service\":\"CSI\",\"params\":[{\"key\":\"cver\",\"value\":\"2.20201201\"}]}]}};</script></html>");
                return;
            case "/search":
                json(ex, search(host, q));
                return;
            case "/proxy/search":
                JsonObject proxy = new JsonObject();
                proxy.addProperty("success", true);
                proxy.add("items", streamItems(host, matching(q.get("q"))));
                json(ex, proxy);
                return;
            case "/suggest":
                JsonArray suggestions = new JsonArray();
                for (JsonObject track : matching(q.get("q"))) {
                    suggestions.add(track.get("title").getAsString());
                }
                json(ex, suggestions);
                return;
            case "/playlist":
                playlist(ex, host, q.get("id"));
                return;
            case "/rating":
                json(ex, rating());
                return;
            case "/api/process":
                JsonObject process = new JsonObject();
                JsonObject track = track(q.get("v"));
                process.addProperty("success", track != null);
                if (track != null) {
                    process.addProperty("action", "download");
                    process.addProperty("url", host + "media/" + q.get("v") + ("mp4".equals(q.get("type")) ? ".mp4" : ".mp3"));
                }
                json(ex, process);
                return;
            case "/record/config":
                json(ex, recordConfig(host, body(ex)));
                return;
            case "/record/link":
                json(ex, recordLink(host, body(ex)));
                return;
            case "/record/fetch":
                json(ex, recordFetch(q));
                return;
            case "/report":
                synchronized (reports) {
                    reports.add(body(ex));
                }
                JsonObject ok = new JsonObject();
                ok.addProperty("success", true);
                json(ex, ok);
                return;
            case "/reports":
                synchronized (reports) {
                    json(ex, reports);
                }
                return;
            case "/streams":
                streams(ex, host, q.get("v"));
                return;
            case "/privacy":
                text(ex, "text/html", "<html><body><h1>Privacy policy</h1><p>No personal data is collected.</p></body></html>");
                return;
            case "/watch":
            case "/webextract":
                page(ex, host, path, q.get("v"));
                return;
            default:
                if (path.startsWith("/media/")) {
                    media(ex, path.substring("/media/".length()));
                } else if (path.startsWith("/thumb/") && track(path.substring("/thumb/".length()).replace(".png", "")) != null) {
                    send(ex, 200, "image/png", png(path.substring("/thumb/".length())));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    /**
     * The app's config; ?proxy=1 selects proxy search, ?extractor=NAME a single extractor, ?popup=1
     * adds a popupConfig and ?popups=1 the startup popups.
     */
    private static JsonObject config(String host, Map<String, String> q) {
        JsonObject c = new JsonObject();
        c.addProperty("isProxy", "1".equals(q.get("proxy")) ? 1 : 0);
        c.addProperty("searchMode", 1);
        c.addProperty("mode", 1);
        c.addProperty("apiUrl", host);
        c.add("videoKeys", new JsonArray());
        c.add("audioKeys", new JsonArray());
        JsonArray audio = new JsonArray();
        for (String name : (q.containsKey("extractor") ? q.get("extractor") : "api,record,internal").split(",")) {
            JsonObject e = new JsonObject();
            e.addProperty("name", name);
            e.addProperty("pageUrl", host + "webextract?v=%s");
            audio.add(e);
        }
        JsonObject extractors = new JsonObject();
        extractors.add("audio", audio);
        extractors.add("video", audio);
        c.add("extractors", extractors);
        JsonObject server = new JsonObject();
        server.addProperty("url", host + "record/config");
        server.addProperty("passme", "talrivel");
        server.addProperty("packageName", "com.talrivel.music.abb");
        server.addProperty("versionName", "1.0.3");
        server.addProperty("streamUrl", host + "api/process");
        server.addProperty("secondaryStreamUrl", host + "api/process");
        c.add("server", server);
        JsonObject sc = new JsonObject();
        sc.addProperty("searchUrlFormat", host + "search?q=%s&hl=%s");
        sc.addProperty("clientNameHeader", "X-Client-Name");
        sc.addProperty("clientVersionHeader", "X-Client-Version");
        sc.addProperty("clientVersion", "2.20201201");
        sc.addProperty("versionCheckUrl", host + "version");
        sc.addProperty("initialDataUrl", host + "initial");
        sc.addProperty("contentsKey", "contents");
        sc.addProperty("resultsKey", "results");
        sc.addProperty("sectionListKey", "sectionList");
        sc.addProperty("itemSectionKey", "itemSection");
        sc.addProperty("continuationsKey", "continuations");
        sc.addProperty("correctionTextKey", "correctedQuery.simpleText");
        c.add("searchConfig", sc);
        JsonObject settings = new JsonObject();
        settings.addProperty("showButtons", true);
        settings.addProperty("videoButtonEnabled", true);
        settings.addProperty("thumbnailClickEnabled", true);
        c.add("settings", settings);
        JsonObject player = new JsonObject();
        player.addProperty("packageName", "");
        JsonObject features = new JsonObject();
        features.addProperty("downloadDisabled", false);
        features.addProperty("mp4Enabled", true);
        features.addProperty("watchEnabled", true);
        features.add("externalPlayer", player);
        c.add("features", features);
        JsonObject ads = new JsonObject();
        for (String key : new String[]{"consentPublisherId", "adAction", "actionUrl", "bannerAdUnit", "appId",
                "interstitialAdUnit", "adViewSection", "bannerImage", "bannerClickUrl", "imageAdUrl", "nativeAdUnitId"}) {
            ads.addProperty(key, "");
        }
        ads.addProperty("interstitialFrequency", 3);
        c.add("ads", ads);
        JsonObject placement = new JsonObject();
        placement.addProperty("placement", 0);
        c.add("adPlacement", placement);
        JsonObject links = new JsonObject();
        links.addProperty("homepageUrl", host);
        links.addProperty("adUnitId", "");
        c.add("links", links);
        JsonObject video = new JsonObject();
        video.addProperty("source", host + "watch?v=%s");
        c.add("video", video);
        JsonObject menu = new JsonObject();
        menu.addProperty("privacyUrl", host + "privacy");
        menu.addProperty("latestVersion", q.containsKey("latest") ? Integer.parseInt(q.get("latest")) : 103);
        JsonArray nav = new JsonArray();
        for (JsonElement list : lists) {
            JsonObject item = new JsonObject();
            item.add("title", list.getAsJsonObject().get("title"));
            item.add("key", list.getAsJsonObject().get("key"));
            nav.add(item);
        }
        menu.add("navItems", nav);
        JsonObject update = new JsonObject();
        update.addProperty("title", "Update available");
        update.addProperty("message", "A new version is out.");
        update.addProperty("subtitle", "Later");
        update.addProperty("neutralLabel", "No");
        update.addProperty("positiveLabel", "Update");
        update.addProperty("negativeLabel", true);
        menu.add("ratingConfig", update);
        if ("1".equals(q.get("popup"))) {
            JsonObject popup = new JsonObject();
            popup.addProperty("url", "com.talrivel.radio");
            popup.addProperty("title", "Try our radio app");
            popup.addProperty("message", "Stations from " + host);
            popup.addProperty("positive", "Get it");
            popup.addProperty("negative", "No");
            popup.addProperty("dismissible", true);
            menu.add("popupConfig", popup);
        }
        menu.add("popups", "1".equals(q.get("popups")) ? popups() : new JsonArray());
        c.add("menu", menu);
        return c;
    }

    /**
     * Popups for each condition against version 103: a single deferred one first, "all", "ge" and
     * "le" with a version below and above it, and one naming an installed package (the app itself).
     */
    private static JsonArray popups() {
        String[] specs = {"all 0 single deferred", "all 0 single", "ge 100 always", "ge 110 always", "le 110 always",
                "le 100 always", "all 0 always com.talrivel.music.abb"};
        JsonArray popups = new JsonArray();
        for (int i = 0; i < specs.length; i++) {
            String[] spec = specs[i].split(" ");
            JsonObject condition = new JsonObject();
            condition.addProperty("type", spec[0]);
            condition.addProperty("version", Integer.parseInt(spec[1]));
            JsonObject popup = new JsonObject();
            popup.addProperty("id", i + 1);
            popup.add("condition", condition);
            popup.addProperty("frequency", spec[2]);
            popup.addProperty("deferred", spec.length > 3 && spec[3].equals("deferred"));
            popup.addProperty("packageName", spec.length > 3 && !spec[3].equals("deferred") ? spec[3] : "");
            popup.addProperty("actionType", "app");
            popup.addProperty("actionValue", "com.talrivel.radio");
            popup.addProperty("title", specs[i]);
            popup.addProperty("message", "Popup " + (i + 1));
            popup.addProperty("positive", "Open");
            popup.addProperty("dismissible", true);
            popups.add(popup);
        }
        return popups;
    }

    private static JsonObject rating() {
        JsonObject prompts = new JsonObject();
        prompts.addProperty("enabled", true);
        prompts.addProperty("headline", "Enjoying the app?");
        prompts.addProperty("reminder", "Please rate us");
        String[] stars = {"Terrible", "Bad", "Okay", "Good", "Great"};
        for (int i = 0; i < stars.length; i++) {
            prompts.addProperty("star" + (i + 1), stars[i]);
        }
        JsonObject r = new JsonObject();
        r.add("prompts", prompts);
        return r;
    }

    /** A results page shaped like the configured keys, PAGE_SIZE hits, continued by offset. */
    private static JsonArray search(String host, Map<String, String> q) {
        String query = q.get("q") == null ? "" : q.get("q");
        List<JsonObject> hits = matching(query);
        String correction = null;
        if (hits.isEmpty()) {
            correction = nearestWord(query);
            if (correction != null) {
                hits = matching(correction);
            }
        }
        int offset = q.containsKey("ctoken") ? Integer.parseInt(q.get("ctoken")) : 0;
        JsonArray contents = new JsonArray();
        if (correction != null && offset == 0) {
            JsonObject text = new JsonObject();
            text.addProperty("simpleText", correction);
            JsonObject renderer = new JsonObject();
            renderer.add("correctedQuery", text);
            JsonObject item = new JsonObject();
            item.add("didYouMeanRenderer", renderer);
            contents.add(item);
        }
        for (int i = offset; i < Math.min(hits.size(), offset + PAGE_SIZE); i++) {
            JsonObject item = new JsonObject();
            item.add("videoRenderer", videoRenderer(host, hits.get(i)));
            contents.add(item);
        }
        JsonObject section = new JsonObject();
        section.add("contents", contents);
        if (offset + PAGE_SIZE < hits.size()) {
            JsonObject next = new JsonObject();
            next.addProperty("continuation", String.valueOf(offset + PAGE_SIZE));
            next.addProperty("clickTrackingParams", "ITCT" + offset);
            JsonObject cont = new JsonObject();
            cont.add("nextContinuationData", next);
            JsonArray continuations = new JsonArray();
            continuations.add(cont);
            section.add("continuations", continuations);
        }
        JsonObject response = new JsonObject();
        if (q.containsKey("ctoken")) {
            JsonObject continuation = new JsonObject();
            continuation.add("itemSectionContinuation", section);
            response.add("continuationContents", continuation);
        } else {
            JsonObject itemSection = new JsonObject();
            itemSection.add("itemSection", section);
            JsonArray sections = new JsonArray();
            sections.add(itemSection);
            JsonObject sectionList = new JsonObject();
            sectionList.add("contents", sections);
            JsonObject primary = new JsonObject();
            primary.add("sectionList", sectionList);
            JsonObject results = new JsonObject();
            results.add("primaryContents", primary);
            JsonObject outer = new JsonObject();
            outer.add("results", results);
            response.add("contents", outer);
        }
        JsonObject data = new JsonObject();
        data.add("response", response);
        JsonArray page = new JsonArray();
        page.add(new JsonObject());
        page.add(data);
        return page;
    }

    private static JsonObject videoRenderer(String host, JsonObject track) {
        JsonObject r = new JsonObject();
        r.add("videoId", track.get("id"));
        r.add("title", simpleText(track.get("title").getAsString()));
        JsonObject run = new JsonObject();
        run.add("text", track.get("artist"));
        JsonArray runs = new JsonArray();
        runs.add(run);
        JsonObject owner = new JsonObject();
        owner.add("runs", runs);
        r.add("ownerText", owner);
        r.add("lengthText", simpleText(length(track)));
        JsonObject thumb = new JsonObject();
        thumb.addProperty("url", host + "thumb/" + track.get("id").getAsString() + ".png");
        JsonArray thumbs = new JsonArray();
        thumbs.add(thumb);
        JsonObject thumbnail = new JsonObject();
        thumbnail.add("thumbnails", thumbs);
        r.add("thumbnail", thumbnail);
        return r;
    }

    private static JsonObject simpleText(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("simpleText", text);
        return o;
    }

    private static String length(JsonObject track) {
        int seconds = track.get("seconds").getAsInt();
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Items in the app's StreamItem JSON shape (proxy search and playlists). */
    private static JsonArray streamItems(String host, List<JsonObject> hits) {
        JsonArray items = new JsonArray();
        for (JsonObject track : hits) {
            JsonObject item = new JsonObject();
            item.add("id", track.get("id"));
            item.add("title", track.get("title"));
            item.addProperty("thumbnailUrl", host + "thumb/" + track.get("id").getAsString() + ".png");
            item.add("rawDuration", track.get("seconds"));
            item.addProperty("duration", length(track));
            item.add("uploaderTitle", track.get("artist"));
            item.addProperty("isRingtone", false);
            items.add(item);
        }
        return items;
    }

    private static void playlist(HttpExchange ex, String host, String key) throws IOException {
        for (JsonElement list : lists) {
            if (list.getAsJsonObject().get("key").getAsString().equals(key)) {
                List<JsonObject> hits = new ArrayList<>();
                for (JsonElement id : list.getAsJsonObject().getAsJsonArray("ids")) {
                    hits.add(track(id.getAsString()));
                }
                JsonObject result = new JsonObject();
                result.add("items", streamItems(host, hits));
                json(ex, result);
                return;
            }
        }
        send(ex, 404, "application/json", "{\"items\":[]}".getBytes(StandardCharsets.UTF_8));
    }

    /** Tracks whose title or artist holds every word of the query. */
    private static List<JsonObject> matching(String query) {
        List<JsonObject> hits = new ArrayList<>();
        String[] words = (query == null ? "" : query).toLowerCase(Locale.US).trim().split("\\s+");
        if (words[0].isEmpty()) {
            return hits;
        }
        for (JsonElement e : tracks) {
            JsonObject track = e.getAsJsonObject();
            String text = (track.get("title").getAsString() + " " + track.get("artist").getAsString()).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                hits.add(track);
            }
        }
        return hits;
    }

    /** The catalogue title word closest to a one-word query, if at most two edits away. */
    private static String nearestWord(String query) {
        String best = null;
        int bestDistance = 3;
        for (JsonElement e : tracks) {
            for (String word : e.getAsJsonObject().get("title").getAsString().split(" ")) {
                int d = distance(query.toLowerCase(Locale.US), word.toLowerCase(Locale.US));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = word;
                }
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    private static JsonObject track(String id) {
        for (JsonElement e : tracks) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject recordConfig(String host, JsonObject request) {
        JsonObject r = new JsonObject();
        if (!"talrivel".equals(request.has("passme") ? request.get("passme").getAsString() : null)) {
            return r;
        }
        r.addProperty("downUrl", host + "record/link");
        r.addProperty("birpassbk1", "first-" + recordKey);
        r.addProperty("fbiprepass2", "second-" + recordKey);
        r.addProperty("zamankontrol", String.valueOf(System.currentTimeMillis() / 1000));
        r.addProperty("arabulpasskoy", "search");
        return r;
    }

    private static JsonObject recordLink(String host, JsonObject request) {
        JsonObject r = new JsonObject();
        if (!("first-" + recordKey).equals(request.has("Primerdifpass1") ? request.get("Primerdifpass1").getAsString() : null)) {
            return r;
        }
        r.addProperty("hash", recordKey);
        r.addProperty("hash_yedek", recordKey);
        r.addProperty("site", host + "record/");
        r.addProperty("site_yedek", host + "record/");
        r.addProperty("site_mp4", host + "record/");
        r.addProperty("site_mp4_yedek", host + "record/");
        return r;
    }

    /** One poll of a conversion: queued, then converting, then done, per video and type. */
    private static JsonObject recordFetch(Map<String, String> q) {
        JsonObject r = new JsonObject();
        String watch = q.get("v") == null ? "" : q.get("v");
        String id = watch.substring(watch.indexOf("v=") + 2);
        if (!recordKey.equals("k=" + q.get("k"))) {
            r.addProperty("status", "error");
            r.addProperty("message", "key disabled");
            return r;
        }
        if (track(id) == null) {
            r.addProperty("status", "error");
            r.addProperty("message", "video not found");
            return r;
        }
        String type = "mp4".equals(q.get("type")) ? "mp4" : "mp3";
        int poll = recordPolls.merge(id + "." + type, 1, Integer::sum);
        r.addProperty("timeout", 1);
        if (poll == 1) {
            r.addProperty("status", "queued");
            r.addProperty("step_progress", 0);
        } else if (poll == 2) {
            r.addProperty("status", "ok");
            r.addProperty("step_id", "converting");
            r.addProperty("step_progress", 50);
        } else {
            recordPolls.remove(id + "." + type);
            r.addProperty("status", "ok");
            r.addProperty("step_id", "done");
            r.addProperty("ready", true);
            r.addProperty("progress", 100);
            r.addProperty("url", "//127.0.0.1:" + TLS_PORT + "/media/" + id + ".mp3");
            r.addProperty("video_url", "//127.0.0.1:" + TLS_PORT + "/media/" + id + ".mp4");
        }
        return r;
    }

    private static void streams(HttpExchange ex, String host, String id) throws IOException {
        if (track(id) == null) {
            send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject a = new JsonObject();
        a.addProperty("url", host + "media/" + id + ".mp3");
        a.addProperty("formatId", 256);
        a.addProperty("bitrate", 128);
        a.addProperty("quality", "medium");
        a.addProperty("codec", "mp3");
        JsonObject v = new JsonObject();
        v.addProperty("url", host + "media/" + id + ".mp4");
        v.addProperty("formatId", 0);
        v.addProperty("resolution", "360p");
        v.addProperty("quality", "360p");
        v.addProperty("codec", "avc1");
        v.addProperty("bitrate", 500);
        JsonArray audio = new JsonArray();
        audio.add(a);
        JsonArray video = new JsonArray();
        video.add(v);
        JsonObject r = new JsonObject();
        r.add("audio", audio);
        r.add("video", video);
        json(ex, r);
    }

    private static void page(HttpExchange ex, String host, String path, String id) throws IOException {
        JsonObject track = track(id);
        if (track == null) {
            send(ex, 404, "text/html", "<html><body>Video not found</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/watch")) {
            text(ex, "text/html", "<html><body><h1>" + track.get("title").getAsString() + "</h1><video controls src=\""
                    + host + "media/" + id + ".mp4\"></video></body></html>");
        } else {
            // The web-view extractor's page hands the media URL to the app's JavaScript interface.
            text(ex, "text/html", "<html><body><script>if (window.extractor) extractor.onMediaUrl('"
                    + host + "media/" + id + ".mp3');</script></body></html>");
        }
    }

    private static void media(HttpExchange ex, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || track(name.substring(0, dot)) == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every known id gets a generated WAV tone sent as audio/wav, whatever its extension is. A
        // name ending in .mp3 or .mp4 does not get an MP3 or MP4 file as those formats are
        // defined.
        send(ex, 200, "audio/wav", wav(track(name.substring(0, dot))));
    }

    /** A short tone, 8 kHz mono 16-bit PCM WAV; the pitch tells the tracks apart. */
    private static byte[] wav(JsonObject track) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        double pitch = 220 + 40 * (track.get("id").getAsString().hashCode() & 7);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        }
        return b.array();
    }

    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int colour = 0x406080 + (name.hashCode() & 0x3f3f3f);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(URI uri) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void json(HttpExchange ex, JsonElement value) throws IOException {
        text(ex, "application/json", new Gson().toJson(value));
    }

    private static void text(HttpExchange ex, String type, String text) throws IOException {
        send(ex, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
