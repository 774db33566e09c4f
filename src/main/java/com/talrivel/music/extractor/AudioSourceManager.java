/*
 * Resolves a playable audio or video source for a MediaInfo by walking the extractor list in
 * AppState's response, trying one entry per pass until a source list gains an entry or the list
 * runs out. Each entry picks a strategy: the in-app stream extractor (extractWithRetry), a polling
 * flow against a conversion server (extractSource, built on fetchServerConfig, fetchDownloadLink
 * and fetchStreamUrl), RemoteExtractor's process stream, or a WebView-driven task. Every strategy
 * adds to the same MediaInfo object it was given and reports stages through the shared
 * ProgressListener. Failures are turned into the unchanged MediaInfo rather than errors, so the
 * loop can move on to the next extractor. HTTP work uses blocking OkHttp calls on the io
 * scheduler, with a new client from createHttpClient for each request.
 */
package com.talrivel.music.extractor;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.talrivel.music.abb.AppState;
import com.talrivel.music.abb.extraction.ServiceLocator;
import com.talrivel.music.abb.extraction.exceptions.ExtractionException;
import com.talrivel.music.abb.extraction.stream.AudioStream;
import com.talrivel.music.abb.extraction.stream.StreamInfo;
import com.talrivel.music.abb.extraction.stream.VideoStream;
import com.talrivel.music.abb.model.AudioFormat;
import com.talrivel.music.abb.model.AudioSource;
import com.talrivel.music.abb.model.ExtractorConfig;
import com.talrivel.music.abb.model.MediaInfo;
import com.talrivel.music.abb.model.StreamType;
import com.talrivel.music.abb.model.VideoSource;
import com.talrivel.music.abb.player.model.DownloadTracker;
import com.talrivel.music.abb.remote.RemoteExtractor;
import com.talrivel.music.abb.remote.response.ApiResponse;
import com.talrivel.music.abb.remote.response.ProcessResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Single;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class AudioSourceManager {

    /**
     * Content type for the JSON POST bodies built in fetchServerConfig and fetchDownloadLink.
     */
    private static MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read once at class load from the system resources. fetchServerConfig sends its display name,
     * rendered in English, as display_name.
     */
    private static Locale DEVICE_LOCALE = Resources.getSystem().getConfiguration().locale;

    /**
     * Builds a new client on every call. The flag only selects which interceptor is added, and
     * redirects follow OkHttp's default either way: true adds a network interceptor that logs URLs
     * at warn level, and false adds an application-level body logger.
     */
    public static OkHttpClient createHttpClient(boolean followRedirects) {

        // Starts from the COMPATIBLE_TLS spec, then replaces its TLS versions and cipher suites
        // with the explicit lists below.
        ConnectionSpec.Builder cs = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS);
        cs.supportsTlsExtensions(true);
        cs.tlsVersions(TlsVersion.TLS_1_2,TlsVersion.TLS_1_1, TlsVersion.TLS_1_0);
        cs.cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA);
        ConnectionSpec cs2 = cs.build();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Listing CLEARTEXT beside the TLS spec lets plain http URLs through, which OkHttp would
        // otherwise refuse.
        builder.connectionSpecs(Arrays.asList(cs2, ConnectionSpec.CLEARTEXT));

        if (followRedirects) {
            // Network interceptors run once per hop, so each redirect target is logged before that
            // request proceeds.
            builder.addNetworkInterceptor(chain -> {
                logWarning("redirect: " + chain.request().url().toString());
                return chain.proceed(chain.request());
            });
        } else {
            // BODY level logs the full request and response bodies of every call made with this
            // client.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
        return builder.build();
    }

    /**
     * Emits the same MediaInfo after at most one pass per configured extractor. repeatUntil
     * resubscribes to Single.just(source), so every pass starts from the original object, which
     * earlier passes may already have filled. Example: with audio extractors internal, record and
     * api, suppose internal adds nothing. The index then becomes 1 and record runs next. If record
     * adds a source, isDone is set and lastOrError emits the MediaInfo without trying api.
     */
    public static Single<MediaInfo> resolveSource(Context context, MediaInfo source, StreamType streamType, DownloadTracker.ProgressListener progressListener) {

        // The counter and flag sit outside the chain so they survive the repeatUntil
        // resubscriptions. They are created per call, so separate resolveSource calls never share
        // progress.
        AtomicInteger extractorTryId = new AtomicInteger(0);
        AtomicBoolean isDone = new AtomicBoolean(false);

        // Tries the configured extractors one after another until one yields a source or none is left
        return Single.just(source)
                .flatMap(mediaInfo -> {

                    // config stays null when the index is past the end of the list, including an
                    // empty list. The pass then returns the MediaInfo unchanged, and the map below
                    // ends the loop.
                    ExtractorConfig config = null;
                    if (streamType == StreamType.AUDIO_STREAM) {
                        if (extractorTryId.get() < AppState.getInstance().response.extractors.audio.size())
                            config = AppState.getInstance().response.extractors.audio.get(extractorTryId.get());
                    } else {
                        if (extractorTryId.get() < AppState.getInstance().response.extractors.video.size())
                            config = AppState.getInstance().response.extractors.video.get(extractorTryId.get());
                    }

                    if (config != null) {
                        logDebug(String.format("Trying %s now!", config.name));

                        Single<MediaInfo> requestTask;

                        // Dispatches on the config name: "internal", "record" and "api" map to
                        // fixed strategies. Any other name goes to the WebView task, which
                        // receives the whole config.
                        if ("internal".equals(config.name)) {
                            requestTask = extractWithRetry(context, mediaInfo, streamType, progressListener, 0);
                        } else if ("record".equals(config.name)) {
                            requestTask = extractSource(context, mediaInfo, streamType, progressListener);
                        } else if ("api".equals(config.name)) {

                            // Passes the negation of config.secondary to AppState.buildStreamUrl,
                            // together with the stream type and the video id.
                            String url = AppState.buildStreamUrl(streamType, mediaInfo.getVideoId(), !config.secondary);
                            // Only the last emission of the process stream is used. An empty
                            // stream or an error becomes a freshly constructed ProcessResult,
                            // which goes through the same check below.
                            requestTask = RemoteExtractor.process(url, progressListener).lastOrError().onErrorReturn(processResult -> new ProcessResult())
                                                .flatMap(processResult -> {
                                                    // A source is added only when the result succeeded
                                                    // with action "download". Its URL is stored with a
                                                    // fixed format and a fixed bitrate or resolution,
                                                    // and the listener gets stage 4 with 100.
                                                    if (processResult.success && processResult.action.equals("download")) {
                                                        if (streamType == StreamType.AUDIO_STREAM) {
                                                            mediaInfo.getAudioSources().add(new AudioSource(processResult.url, AudioFormat.MP3, 250, "api"));
                                                        } else {
                                                            mediaInfo.getVideoSources().add(new VideoSource(processResult.url, AudioFormat.MPEG_4, "800x600"));
                                                        }
                                                        progressListener.onProgress(4, 100);
                                                    }
                                                    return Single.just(mediaInfo);

                                                });
                        } else {
                            requestTask = startWebviewDownload(config, context, mediaInfo, streamType, progressListener);
                        }

                        // An error from any strategy becomes the unchanged MediaInfo, so one
                        // failing extractor never ends the loop. The map below then advances to
                        // the next index.
                        return requestTask.onErrorReturn(o -> mediaInfo);
                    } else {
                        return Single.just(mediaInfo);
                    }
                })
                .map(mediaInfo -> {
                    // The index advances after every pass, whether or not a source was found.
                    // Example: with two video extractors and no success, the index is 2 after the
                    // second pass, and since 2 >= 2 the loop stops.
                    extractorTryId.incrementAndGet();
                    if (streamType == StreamType.AUDIO_STREAM) {
                        if (extractorTryId.get() >= AppState.getInstance().response.extractors.audio.size()) {
                            isDone.set(true);
                            logDebug(String.format("end of extractors."));
                        }
                    } else {
                        if (extractorTryId.get() >= AppState.getInstance().response.extractors.video.size()) {
                            isDone.set(true);
                            logDebug(String.format("end of extractors."));
                        }
                    }
                    // Success means the matching list is non-empty. A MediaInfo that already
                    // carried sources therefore stops the loop after the first pass.
                    if (streamType == StreamType.AUDIO_STREAM) {
                        if (mediaInfo.getAudioSources().size() > 0) {
                            isDone.set(true);
                            logDebug(String.format("success!"));
                        }
                    } else {
                        if (mediaInfo.getVideoSources().size() > 0) {
                            isDone.set(true);
                            logDebug(String.format("success!"));
                        }
                    }
                    return mediaInfo;
                })
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    logDebug(String.format("error happened => %s", throwable.getMessage()));
                    isDone.set(true);
                    progressListener.onProgress(-1, 0);
                    return source;
                })
                .repeatUntil(isDone::get)
                .lastOrError();

    }

    /**
     * logInfo, logWarning and logError share one tag, while logDebug uses its own. Info and debug
     * messages both go out at debug level.
     */
    public static void logInfo(String s) {
        Log.d("XXXResponse", s);
    }
    public static void logWarning(String s) {
        Log.w("XXXResponse", s);
    }
    static void logDebug(String s) {
        Log.d("AUDIO_SOURCE_MANAGER", s);
    }
    public static void logError(String s) {
        Log.e("XXXResponse", s);
    }

    /**
     * Returns the settings cached in AppState when present. Otherwise it POSTs the locale and the
     * server fields from AppState's response to the configured server URL. Only a fully parsed
     * reply is marked success and cached, so a failure is retried on the next call, while a
     * success skips the network from then on. The cache check runs when this method is called, not
     * at subscription.
     */
    private static Single<ApiResponse> fetchServerConfig() {

        if (AppState.getInstance().settings != null) {
            return Single.just(AppState.getInstance().settings);
        } else {
            // Single.just(1) only carries the work, so the request runs at subscription on the io
            // scheduler rather than at call time.
            return Single.just(1)
                    .flatMap(ignored -> {

                        OkHttpClient client = AudioSourceManager.createHttpClient(false);

                        JSONObject postdata = new JSONObject();
                        postdata.put("display_name", DEVICE_LOCALE.getDisplayName(new Locale("en")));
                        postdata.put("passme", AppState.getInstance().response.server.passme);
                        postdata.put("package", AppState.getInstance().response.server.packageName);
                        postdata.put("versionName", AppState.getInstance().response.server.versionName);

                        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postdata.toString());
                        Request.Builder builder = new Request.Builder();
                        builder.url(AppState.getInstance().response.server.url);
                        builder.post(body);
                        Request request = builder.build();

                        try {
                            Response response = client.newCall(request).execute();

                            // Any body is parsed regardless of HTTP status. A non-JSON body or a
                            // missing key throws inside the try and ends as an empty ApiResponse.
                            if (response.body() != null) {
                                String respBody = response.body().string();
                                JSONObject jsonObject = new JSONObject(respBody);
                                ApiResponse result = new ApiResponse();
                                result.setSuccess(true);
                                // getString throws for a missing key, so all five keys must be
                                // present before the result is cached.
                                result.put("downUrl", jsonObject.getString("downUrl"));
                                result.put("zamankontrol", jsonObject.getString("zamankontrol"));
                                result.put("arabulpasskoy", jsonObject.getString("arabulpasskoy"));
                                result.put("birpassbk1", jsonObject.getString("birpassbk1"));
                                result.put("fbiprepass2", jsonObject.getString("fbiprepass2"));

                                AppState.getInstance().settings = result;

                                return Single.just(result);
                            } else {
                                return Single.just(new ApiResponse());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Single.just(new ApiResponse());
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .onErrorReturn(throwable -> {
                        throwable.printStackTrace();
                        return new ApiResponse();
                    });
        }

    }

    /**
     * Needs a successful settings object from fetchServerConfig. It POSTs birpassbk1 and
     * fbiprepass2 with a constant package string to downUrl and copies six fields into a new
     * successful ApiResponse. A non-success input returns an empty response without making any
     * request.
     */
    private static Single<ApiResponse> fetchDownloadLink(ApiResponse settings) {
        return Single.just(1)
                .flatMap(ignored -> {
                    try {
                        if (settings.success) {

                            OkHttpClient client = AudioSourceManager.createHttpClient(false);

                            JSONObject postdata = new JSONObject();
                            postdata.put("PackageSHA2048key", "com.example.music");
                            postdata.put("Primerdifpass1", settings.getString("birpassbk1"));
                            postdata.put("Secpass2key", settings.getString("fbiprepass2"));

                            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postdata.toString());
                            Request.Builder builder = new Request.Builder();
                            builder.url(settings.getString("downUrl"));
                            builder.post(body);
                            Request request = builder.build();

                            try {
                                Response response = client.newCall(request).execute();

                                if (response.body() != null) {
                                    String respBody = response.body().string();

                                    Log.d("XXXRESPONSE", respBody);

                                    JSONObject jsonObject = new JSONObject(respBody);
                                    ApiResponse result = new ApiResponse();
                                    result.setSuccess(true);
                                    // All six keys are required. A missing one throws, and the
                                    // inner catch turns it into an empty ApiResponse.
                                    result.put("hash", jsonObject.getString("hash"));
                                    result.put("hash_yedek", jsonObject.getString("hash_yedek"));
                                    result.put("site", jsonObject.getString("site"));
                                    result.put("site_yedek", jsonObject.getString("site_yedek"));
                                    result.put("site_mp4", jsonObject.getString("site_mp4"));
                                    result.put("site_mp4_yedek", jsonObject.getString("site_mp4_yedek"));

                                    return Single.just(result);
                                } else {
                                    return Single.just(new ApiResponse());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return Single.just(new ApiResponse());
                            }

                        } else {
                            logError("TubResponse is not success");
                            return Single.just(new ApiResponse());
                        }

                    } catch (Exception ex) {
                        // Catches failures outside the inner try, such as reading the settings or
                        // building the JSON body, and then falls through to the empty result
                        // below.
                        ex.printStackTrace();
                    }
                    return Single.just(new ApiResponse());
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new ApiResponse();
                });
    }

    /**
     * Chains the settings, the download link and a GET to the conversion endpoint, and returns one
     * status snapshot. extractSource calls it once per poll, so every poll repeats
     * fetchDownloadLink and this request, while the settings come from the cache after the first
     * success. downloadBackup picks hash_yedek over hash.
     */
    private static Single<ApiResponse> fetchStreamUrl(String videoId, StreamType streamType, boolean downloadBackup) {

        return fetchServerConfig()
                .flatMap(downResponse -> fetchDownloadLink(downResponse))
                .flatMap(dlResponse ->  {
                    if (dlResponse.success) {
                        OkHttpClient client = AudioSourceManager.createHttpClient(false);

                        String downBaseUrl;
                        String extraParams = "";
                        // Audio uses the site base and video uses site_mp4, with &type=mp4
                        // appended to the query.
                        if (streamType == StreamType.AUDIO_STREAM) {
                            downBaseUrl = dlResponse.getString("site");
                        } else {
                            downBaseUrl = dlResponse.getString("site_mp4");
                            extraParams = "&type=mp4";
                        }

                        String key = downloadBackup ? dlResponse.getString("hash_yedek") : dlResponse.getString("hash");

                        String url = String.format(downBaseUrl + "fetch?v=%s&%s%s",
                                URLEncoder.encode("https://www.youtube.com/watch?v=" + videoId, "UTF-8"),
                                key,
                                extraParams);

                        logError("URL IS=>" + url);



                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        builder.get();

                        Request request = builder.build();

                        try {
                            Response response = client.newCall(request).execute();

                            if (response.body() != null) {
                                String respBody = response.body().string();

                                Log.d("XXXRESPONSE", respBody);

                                JSONObject jsonObject = new JSONObject(respBody);
                                ApiResponse result = new ApiResponse();

                                // Every field gets a default when absent, so later lookups in
                                // extractSource find a value for each key. ready becomes 1 only
                                // when present and true. A non-integer numeric field throws and
                                // ends as an empty ApiResponse.
                                result.put("status", jsonObject.has("status") ? jsonObject.getString("status") : "");
                                result.put("step_id", jsonObject.has("step_id") ? jsonObject.getString("step_id") : "");
                                result.put("url", jsonObject.has("url") ? jsonObject.getString("url") : "");
                                result.put("video_url", jsonObject.has("video_url") ? jsonObject.getString("video_url") : "");
                                result.put("step_progress", jsonObject.has("step_progress") ? jsonObject.getInt("step_progress") : 0);
                                result.put("progress", jsonObject.has("progress") ? jsonObject.getInt("progress") : 0);
                                result.put("ready", jsonObject.has("ready") && jsonObject.getBoolean("ready") ? 1 : 0);
                                result.put("message", jsonObject.has("message") ? jsonObject.getString("message") : "");
                                result.put("timeout", jsonObject.has("timeout") ? jsonObject.getInt("timeout") : 0);

                                logError("status=>" + result.getString("status") + " | step=>" + result.getString("step_id") + " | progress=>" + result.getInt("progress") + " | step_progress=>" + result.getInt("step_progress"));



                                // The primary hash is disabled: retry once with the backup hash
                                if (!downloadBackup && result.getString("message").contains("disabled")) {
                                    // The retry reruns the whole chain, link fetch included.
                                    // Because downloadBackup is then true, this branch cannot
                                    // recurse a second time.
                                    return fetchStreamUrl(videoId, streamType, true);
                                } else {
                                    return Single.just(result);
                                }



                            } else {
                                return Single.just(new ApiResponse());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Single.just(new ApiResponse());
                        }
                    } else {
                        logError("DownResponse is not success");
                        return Single.just(new ApiResponse());
                    }
                }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Wraps WebviewDownloadTask as a Single. Subscription, which creates the WebView, happens on
     * the Android main thread, and the result is delivered on the io scheduler. The task's
     * listener emits exactly one MediaInfo and then completes.
     */
    private static Single<MediaInfo> startWebviewDownload(ExtractorConfig config, Context context, MediaInfo mediaInfo, StreamType streamType, DownloadTracker.ProgressListener progressListener) {
        return Single.fromPublisher(new WebviewDownloadTask(context, progressListener, streamType, config, mediaInfo))
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public static Single<MediaInfo> extractSource(Context context, MediaInfo source, StreamType streamType, DownloadTracker.ProgressListener progressListener) {

        // The flag lives outside the chain so it persists across repeatUntil resubscriptions, each
        // of which sends a fresh request.
        AtomicBoolean isDone = new AtomicBoolean(false);

        // Polls the conversion server until the file is ready or the job fails
        return fetchStreamUrl(source.getVideoId(), streamType, false)
                .flatMap(response -> {

                    if (response.getString("status") != null) {
                        if (response.getString("status").equalsIgnoreCase("ok")) {

                            // Either the step id "done" or a positive ready flag counts as
                            // finished.
                            if (response.getString("step_id").equalsIgnoreCase("done") || response.getInt("ready") > 0) {
                                logError("success url:" + response.getString("url"));
                                logError("success video_url:" + response.getString("video_url"));

                                isDone.set(true);
                                progressListener.onProgress(4, response.getInt("progress"));

                                if (streamType == StreamType.AUDIO_STREAM) {
                                    // Prefixes "https:", so the server's url is expected in
                                    // scheme-relative form starting with "//".
                                    source.getAudioSources().add(new AudioSource(String.format("https:%s", response.getString("url")), AudioFormat.MP3, 250, "record"));
                                } else {
                                    source.getVideoSources().add(new VideoSource(String.format("https:%s", response.getString("video_url")), AudioFormat.MPEG_4, "800x600"));
                                }



                            } else if (response.getString("step_id").equalsIgnoreCase("converting")
                                    || response.getString("step_id").equalsIgnoreCase("fetching_information")) {

                                logWarning("converting, step_progress:" + response.getInt("step_progress") + ", will wait " + response.getInt("timeout") + " sec");
                                // The sleep blocks the io thread the request ran on. A timeout of
                                // 0 makes the next poll start at once.
                                Thread.sleep(response.getInt("timeout") * 1000);
                                progressListener.onProgress(3, response.getInt("step_progress"));

                            } else {
                                logError("step_id is undefined, will finish progress [" + response.getString("step_id") + "]");
                                isDone.set(true);
                                progressListener.onProgress(-1, response.getInt("progress"));
                            }
                        } else if (response.getString("status").equalsIgnoreCase("timeout")
                                || response.getString("status").equalsIgnoreCase("queued")
                                || response.getString("status").equalsIgnoreCase("downloading")) {



                            // All three waiting branches sleep for the same timeout and report
                            // stage 1 with step_progress; only the log text differs.
                            if (response.getString("step_id").equalsIgnoreCase("waiting_for_worker")) {
                                logWarning("waiting for worker, will wait " + response.getInt("timeout") + " sec");
                                Thread.sleep(response.getInt("timeout") * 1000);
                                progressListener.onProgress(1, response.getInt("step_progress"));
                            } else if(response.getString("step_id").equalsIgnoreCase("in_queue")
                                    || response.getString("step_id").equalsIgnoreCase("fetching_information")) {
                                logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                                Thread.sleep(response.getInt("timeout") * 1000);
                                progressListener.onProgress(1, response.getInt("step_progress"));

                            } else {

                                logWarning("waiting in queue, will wait " + response.getInt("timeout") + " sec");
                                Thread.sleep(response.getInt("timeout") * 1000);
                                progressListener.onProgress(1, response.getInt("step_progress"));
                            }

                        }  else if (response.getString("status").equalsIgnoreCase("error")) {
                            // Both error branches end polling the same way, leaving the MediaInfo
                            // without a new source so resolveSource moves on to its next
                            // extractor.
                            if (response.getString("message").contains("60 minutes")) {
                                logError("status is error, will finish progress [" + response.getString("status") + "]");
                                isDone.set(true);
                                progressListener.onProgress(-1, response.getInt("progress"));
                            } else {
                                logError("status is error, will try alternative [" + response.getString("status") + "]");
                                isDone.set(true);
                                progressListener.onProgress(-1, response.getInt("progress"));
                            }
                        } else {
                            logError("status is undefined, will finish progress [" + response.getString("status") + "]");
                            isDone.set(true);
                            progressListener.onProgress(-1, response.getInt("progress"));
                        }
                    } else {
                        // Reached when the response carries no status value; polling ends with
                        // stage -1.
                        logError("status is null, will finish progress");
                        isDone.set(true);
                        progressListener.onProgress(-1, response.getInt("progress"));
                    }
                    return Single.just(source);
                })
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    isDone.set(true);
                    progressListener.onProgress(-1, 0);
                    return source;
                })
                .repeatUntil(isDone::get)
                .lastOrError();
    }

    /**
     * Runs the in-app extractor synchronously when subscribed. For each audio stream with format
     * id 256 it makes a request and requires a positive body content length; OkHttp gives -1 when
     * the length is unknown. On a null body or a non-positive length it calls itself with retryId
     * + 1 and blocks, returning unchanged at retryId 3. That allows four attempts, 0 to 3. A retry
     * returns its own result, so this frame skips the video loop and setResolved.
     */
    private static Single<MediaInfo> extractWithRetry(Context context, MediaInfo mediaInfo, StreamType streamType, DownloadTracker.ProgressListener progressListener, int retryId) {
        return Single.fromCallable((Callable<MediaInfo>) () -> {
            try {

                progressListener.onProgress(2, 0);

                String url = "https://www.youtube.com/watch?v=" + mediaInfo.getVideoId();

                // Service index 0 is asked for the stream info of the watch URL built from the
                // video id.
                StreamInfo streamInfo = ServiceLocator.getService(0).getStreamInfo(url);

                // The progress value is randomized: 32 to 51 here, and 64 to 93 after fetchPage,
                // because the random double is truncated by the int cast.
                progressListener.onProgress(2, (int) (Math.random() * 20 + 32));

                streamInfo.fetchPage();

                progressListener.onProgress(2, (int) (Math.random() * 30 + 64));

                for (int i = 0; i < streamInfo.getAudioStreams().size(); i++) {
                    AudioStream audioStream = streamInfo.getAudioStreams().get(i);
                    if (audioStream.getFormat().id == 256) {
                        String link = audioStream.getUrl();

                        Request.Builder builder = new Request.Builder();
                        builder.url(link);
                        Request request = builder.build();

                        // The request only reads the content length. The body is closed right
                        // after without being consumed.
                        ResponseBody body = AudioSourceManager.createHttpClient(true)
                                .newCall(request)
                                .execute()
                                .body();

                        if (body == null) {
                            Log.d("AUDIO_SOURCE_MANAGER", "body is null retry=" + retryId);

                            if (retryId >= 3) {
                                return mediaInfo;
                            } else {
                                // blockingGet runs the nested callable on the current thread. It
                                // returns the same MediaInfo object, possibly with sources added.
                                return extractWithRetry(context, mediaInfo, streamType, progressListener, retryId + 1).blockingGet();
                            }
                        }

                        long contentLength = body.contentLength();
                        body.close();

                        if (contentLength > 0) {
                            Log.d("AUDIO_SOURCE_MANAGER", "got url content length is " + contentLength + ", retry=" + retryId);

                            // Uses the stream's average bitrate, and maps its format id through
                            // AudioFormat.getFormatById.
                            mediaInfo.getAudioSources().add(new AudioSource(audioStream.getUrl(), AudioFormat.getFormatById(audioStream.getFormat().id), audioStream.getAverageBitrate(), "api"));
                        } else {
                            Log.d("AUDIO_SOURCE_MANAGER", "content length is 0 retry=" + retryId);

                            if (retryId >= 3) {
                                return mediaInfo;
                            } else {
                                return extractWithRetry(context, mediaInfo, streamType, progressListener, retryId + 1).blockingGet();
                            }
                        }
                    }

                    Log.d("AUDIO_SOURCE_MANAGER", "audio: id=" + audioStream.getFormat().id + " q:" + audioStream.getQuality() + " - c:" + audioStream.getCodec() + " - b:" + audioStream.getBitrate() + " - u:" + audioStream.getUrl());
                }

                for (int i = 0; i < streamInfo.getVideoStreams().size(); i++) {
                    VideoStream videoStream = streamInfo.getVideoStreams().get(i);
                    // Only video streams with format id 0 are added, though every video stream is
                    // logged.
                    if (videoStream.getFormat().id == 0) {
                        mediaInfo.getVideoSources().add(new VideoSource(videoStream.getUrl(), AudioFormat.getFormatById(videoStream.getFormat().id), videoStream.getResolution()));
                    }
                    Log.d("AUDIO_SOURCE_MANAGER", "video: id=" + videoStream.getFormat().id + " q:" + videoStream.getQuality() + " - c:" + videoStream.getCodec() + " - b:" + videoStream.getBitrate() + " - u:" + videoStream.getUrl());
                }

                // Set only when this frame reaches the end. A frame that returns early through a
                // retry skips this line, although the innermost retry that finishes will set it.
                mediaInfo.setResolved(true);

                progressListener.onProgress(4, 100);
            } catch (ExtractionException e) {
                // Every failure reports -2 and still returns the MediaInfo, so this Single does
                // not emit an error.
                progressListener.onProgress(-2, 0);
                e.printStackTrace();
            } catch (IOException e) {
                progressListener.onProgress(-2, 0);
                e.printStackTrace();
            } catch (Exception e) {
                progressListener.onProgress(-2, 0);
            }
            return mediaInfo;
        });

    }

}
