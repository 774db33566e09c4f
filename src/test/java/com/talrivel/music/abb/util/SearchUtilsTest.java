/*
 * Tests SearchUtils parsing and paging against an in-memory Downloader. The pages map routes URLs
 * to bodies; any absent URL is answered with 404 and an empty body, and every request is counted.
 * setUp installs a minimal ConfigResponse whose search keys name the JSON path each fixture
 * follows, and whose videoKeys list holds the id "hidden". Fixtures are written with single quotes
 * and turned into JSON by swapping in double quotes. The remaining tests call validateResponse,
 * parseText and getEndpointUrl directly with built responses and objects.
 */
package com.talrivel.music.abb.util;

import android.os.Looper;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.api.model.ConfigResponse;
import com.talrivel.music.abb.j.Downloader;
import com.talrivel.music.abb.j.Response;
import com.talrivel.music.abb.j.h.a.a.c;
import com.talrivel.music.abb.j.i.ContentNotAvailableException;
import com.talrivel.music.abb.j.i.ParsingException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.Single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchUtilsTest {
    private static final String HOST = "http://h/";
    /**
     * Sixty 'x' characters, a body long enough to pass validateResponse's length check, while "[]"
     * fails it.
     */
    private static final String LONG = new String(new char[60]).replace('\0', 'x');
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Incremented on every Downloader.get call, so a test can prove that a search made no request.
     */
    private int requests;

    @Before
    public void setUp() {
        ConfigResponse config = new ConfigResponse();
        ConfigResponse.SearchConfig sc = config.searchConfig = new ConfigResponse.SearchConfig();
        // The first %s takes the query and the second the language. A space in the query appears
        // as +, as in search?q=blue+sky&hl=en.
        sc.searchUrlFormat = HOST + "search?q=%s&hl=%s";
        sc.versionCheckUrl = HOST + "version";
        sc.contentsKey = "contents";
        sc.resultsKey = "results";
        sc.sectionListKey = "sectionList";
        sc.itemSectionKey = "itemSection";
        sc.continuationsKey = "continuations";
        sc.correctionTextKey = "correctedQuery.simpleText";
        config.videoKeys = Collections.singletonList("hidden");
        AppState.getInstance().response = config;
        // Only the version URL is present at first, so any search URL without a page gets a 404.
        pages.put(HOST + "version", LONG);
        Downloader.init(new Downloader() {
            @Override
            public Response get(String url, Map<String, List<String>> headers) {
                requests++;
                String body = pages.get(url);
                // A missing URL gives status 404 and an empty body, which the first search turns
                // into ContentNotAvailableException.
                return response(body == null ? 404 : 200, body == null ? "" : body, url, "application/json");
            }
        });
    }

    private static Response response(int code, String body, String url, String contentType) {
        // Every response carries the message "M", so a 404 reads as "404 M" in the error text.
        return new Response(code, "M", Collections.singletonMap("Content-Type", Collections.singletonList(contentType)), body, url);
    }

    private static c json(String text) throws Exception {
        // Swaps single quotes for double quotes so fixtures need no escaping, then passes the text
        // to d.c().a.
        return com.talrivel.music.abb.j.h.a.a.d.c().a(text.replace('\'', '"'));
    }

    /**
     * One search hit with id, title "T", uploader "Ana", length "3:35" and thumbnail "u". 3:35 is
     * 3×60+35 = 215 seconds, as the first test checks.
     */
    private static String video(String id) {
        return "{'videoRenderer':{'videoId':'" + id + "','title':{'simpleText':'T'},'ownerText':{'runs':"
                + "[{'text':'Ana'}]},'lengthText':{'simpleText':'3:35'},'thumbnail':{'thumbnails':[{'url':'u'}]}}}";
    }

    /**
     * Drains the main looper and sleeps 10 ms per round, for up to 500 rounds (about five
     * seconds), and returns null on timeout. Only a success consumer is given, so failures are
     * read from SearchResult.error.
     */
    private static SearchUtils.SearchResult await(Single<SearchUtils.SearchResult> single) throws Exception {
        AtomicReference<SearchUtils.SearchResult> result = new AtomicReference<>();
        single.subscribe(result::set);
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void searchPagesThroughContinuations() throws Exception {
        // There is no page for this query, so the result carries ContentNotAvailableException in
        // error instead of the Single failing.
        assertEquals(ContentNotAvailableException.class, await(SearchUtils.search("none", 1, "en", null)).error.getClass());
        // A two-element array with the response in the second element. It holds a correction, the
        // hits "v1" and "hidden", and continuation token "2" with click params "P".
        pages.put(HOST + "search?q=blue+sky&hl=en", ("[{},{'response':{'contents':{'results':{'primaryContents':"
                + "{'sectionList':{'contents':[{'itemSection':{'contents':[{'didYouMeanRenderer':"
                + "{'correctedQuery':{'simpleText':'blues'}}}," + video("v1") + "," + video("hidden") + "],"
                + "'continuations':[{'nextContinuationData':{'continuation':'2','clickTrackingParams':'P'}}]}}]}}}}}}]")
                .replace('\'', '"'));
        SearchUtils.SearchResult first = await(SearchUtils.search("blue sky", 1, "en", null));
        // Only one stream comes back: the hit with id "hidden" is dropped because setUp lists it
        // in videoKeys.
        assertEquals(1, first.streams.size());
        SearchUtils.StreamItem item = first.streams.get(0);
        assertEquals("v1 T Ana 3:35 215 u", item.id + " " + item.title + " " + item.uploaderTitle + " "
                + item.duration + " " + item.durationSeconds + " " + item.thumbnailUrl);
        assertEquals("blues", first.correctedQuery);
        // The first search URL plus pbj=1, the token given as both ctoken and continuation, and
        // the click params given as itct.
        String next = HOST + "search?q=blue+sky&hl=en&pbj=1&ctoken=2&continuation=2&itct=P";
        assertEquals(next, first.continuationUrl);

        pages.put(next, ("[{},{'response':{'continuationContents':{'itemSectionContinuation':{'contents':["
                + video("v3") + "]}}}}]").replace('\'', '"'));
        SearchUtils.SearchResult second = await(SearchUtils.search("blue sky", 2, "en", next));
        assertEquals("v3", second.streams.get(0).id);
        // The continuation page has no continuations of its own, so paging ends with a null URL.
        assertNull(second.continuationUrl);

        // Page 3 with no continuation URL returns an empty result without any request, as the
        // unchanged counter shows.
        int before = requests;
        SearchUtils.SearchResult third = await(SearchUtils.search("blue sky", 3, "en", null));
        assertEquals(0, third.streams.size());
        assertEquals(before, requests);
    }

    @Test
    public void validateResponseChecksInOrder() throws Exception {
        String oops = "https://www.youtube.com/oops";
        // Each case passes one more check than the one before. The order is status, then body
        // length, then a text/html body from the fixed host, then an HTML content type from
        // another host, matched regardless of case and parameters. Only a long JSON body from
        // another host is returned as the body.
        assertEquals("Not found (\"404 M\")", assertThrows(ContentNotAvailableException.class, () ->
                SearchUtils.validateResponse(response(404, "", oops, "text/html"))).getMessage());
        assertEquals("JSON response is too short", assertThrows(ParsingException.class, () ->
                SearchUtils.validateResponse(response(200, "[]", oops, "text/html"))).getMessage());
        assertEquals("Content unavailable", assertThrows(ContentNotAvailableException.class, () ->
                SearchUtils.validateResponse(response(200, LONG, oops, "text/html"))).getMessage());
        assertEquals(ParsingException.class, assertThrows(ParsingException.class, () ->
                SearchUtils.validateResponse(response(200, LONG, HOST + "oops", "Text/HTML; charset=utf-8"))).getClass());
        assertEquals(LONG, SearchUtils.validateResponse(response(200, LONG, HOST + "oops", "application/json")));
    }

    @Test
    public void parseTextReadsSimpleTextRunsAndLinks() throws Exception {
        // simpleText wins over runs when both exist. An empty runs array and an object with
        // neither both give null.
        assertEquals("one", SearchUtils.parseText(json("{'simpleText':'one','runs':[{'text':'x'}]}"), true));
        assertNull(SearchUtils.parseText(json("{'runs':[]}"), false));
        assertNull(SearchUtils.parseText(json("{}"), false));
        // Three runs: plain text ending in two spaces, a linked run, and text starting with a
        // newline whose endpoint is empty.
        c runs = json("{'runs':[{'text':'see  '},{'text':'here','navigationEndpoint':"
                + "{'urlEndpoint':{'url':'https://x.test/p'}}},{'text':'\\nend','navigationEndpoint':{}}]}");
        // Without HTML the runs are joined as they are. With HTML the second space becomes &nbsp;,
        // the linked run is wrapped in an anchor, and the newline becomes <br>.
        assertEquals("see  here\nend", SearchUtils.parseText(runs, false));
        assertEquals("see &nbsp;<a href=\"https://x.test/p\">here</a><br>end", SearchUtils.parseText(runs, true));
    }

    @Test
    public void getEndpointUrlHandlesEachKind() throws Exception {
        // A /redirect URL is unwrapped to its q parameter and decoded, so %3A%2F becomes :/ and +
        // becomes a space. A full http URL is kept, and any other relative path gives null.
        assertEquals("https://x.test/a b", SearchUtils.getEndpointUrl(
                json("{'urlEndpoint':{'url':'/redirect?event=e&q=https%3A%2F%2Fx.test%2Fa+b'}}")));
        assertEquals("http://x.test/", SearchUtils.getEndpointUrl(json("{'urlEndpoint':{'url':'http://x.test/'}}")));
        assertNull(SearchUtils.getEndpointUrl(json("{'urlEndpoint':{'url':'/feed'}}")));
        // browseId UC1 gives a channel URL, while FE1 uses canonicalBaseUrl instead. FE1 without
        // canonicalBaseUrl throws ParsingException.
        assertEquals("https://www.youtube.com/channel/UC1", SearchUtils.getEndpointUrl(
                json("{'browseEndpoint':{'browseId':'UC1','canonicalBaseUrl':'/c/x'}}")));
        assertEquals("https://www.youtube.com/c/x", SearchUtils.getEndpointUrl(
                json("{'browseEndpoint':{'browseId':'FE1','canonicalBaseUrl':'/c/x'}}")));
        assertThrows(ParsingException.class, () -> SearchUtils.getEndpointUrl(json("{'browseEndpoint':{'browseId':'FE1'}}")));
        // The watch URL joins its parameters with &amp;, and startTimeSeconds 30 becomes t=30.
        assertEquals("https://www.youtube.com/watch?v=v1&amp;list=L&amp;t=30", SearchUtils.getEndpointUrl(
                json("{'watchEndpoint':{'videoId':'v1','playlistId':'L','startTimeSeconds':30}}")));
        assertEquals("https://www.youtube.com/playlist?list=L", SearchUtils.getEndpointUrl(
                json("{'watchPlaylistEndpoint':{'playlistId':'L'}}")));
        // A searchEndpoint is not turned into a URL and gives null.
        assertNull(SearchUtils.getEndpointUrl(json("{'searchEndpoint':{}}")));
    }
}
