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
import com.talrivel.music.abb.player.download.DownloadTracker;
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

import k.a.q;

import l.a0;
import l.b0;
import l.c0;
import l.d0;
import l.f0;
import l.h0.a;
import l.h_2;
import l.k_2;
import l.v;
import l.x;

import org.json.JSONObject;

public class AudioSourceManager {

    private static v JSON_MEDIA_TYPE
            = v.a("application/json; charset=utf-8");

    private static Locale DEVICE_LOCALE = Resources.getSystem().getConfiguration().locale;

    public static l.x createHttpClient(boolean followRedirects) {

        k_2.a cs = new k_2.a(k_2.h);
        cs.a(true);
        cs.a(f0.TLS_1_2,f0.TLS_1_1, f0.TLS_1_0);
        cs.a(h_2.s, h_2.x, h_2.u, h_2.l,h_2.o,h_2.n,h_2.q,h_2.r,h_2.m,h_2.p,h_2.g,h_2.f,h_2.i);
        k_2 cs2 = cs.a();

        x.b builder = new x.b();
        builder.a(Arrays.asList(cs2, k_2.i));

        if (followRedirects) {
            builder.b(chain -> {
                logWarning("redirect: " + chain.e().g().toString());
                return chain.a(chain.e());
            });
        } else {
            a logging = new a();
            logging.a(a.a_2.BODY);
            builder.a(logging);
        }
        return builder.a();
    }

    public static q<MediaInfo> resolveSource(Context context, MediaInfo source, StreamType streamType, DownloadTracker.ProgressListener progressListener) {

        AtomicInteger extractorTryId = new AtomicInteger(0);
        AtomicBoolean isDone = new AtomicBoolean(false);

        // Tries the configured extractors one after another until one yields a source or none is left
        return q.a(source)
                .a(mediaInfo -> {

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

                        q<MediaInfo> requestTask;

                        if ("internal".equals(config.name)) {
                            requestTask = extractWithRetry(context, mediaInfo, streamType, progressListener, 0);
                        } else if ("record".equals(config.name)) {
                            requestTask = extractSource(context, mediaInfo, streamType, progressListener);
                        } else if ("api".equals(config.name)) {

                            String url = AppState.buildStreamUrl(streamType, mediaInfo.getVideoId(), !config.secondary);
                            requestTask = RemoteExtractor.process(url, progressListener).a().c(processResult -> new ProcessResult())
                                                .a(processResult -> {
                                                    if (processResult.success && processResult.action.equals("download")) {
                                                        if (streamType == StreamType.AUDIO_STREAM) {
                                                            mediaInfo.getAudioSources().add(new AudioSource(processResult.url, AudioFormat.MP3, 250, "api"));
                                                        } else {
                                                            mediaInfo.getVideoSources().add(new VideoSource(processResult.url, AudioFormat.MPEG_4, "800x600"));
                                                        }
                                                        progressListener.onProgress(4, 100);
                                                    }
                                                    return q.a(mediaInfo);

                                                });
                        } else {
                            requestTask = startWebviewDownload(config, context, mediaInfo, streamType, progressListener);
                        }

                        return requestTask.c(o -> mediaInfo);
                    } else {
                        return q.a(mediaInfo);
                    }
                })
                .b(mediaInfo -> {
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
                .c(throwable -> {
                    throwable.printStackTrace();
                    logDebug(String.format("error happened => %s", throwable.getMessage()));
                    isDone.set(true);
                    progressListener.onProgress(-1, 0);
                    return source;
                })
                .a(isDone::get)
                .a();

    }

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

    private static q<ApiResponse> fetchServerConfig() {

        if (AppState.getInstance().settings != null) {
            return q.a(AppState.getInstance().settings);
        } else {
            return q.a(1)
                    .a(ignored -> {

                        x client = AudioSourceManager.createHttpClient(false);

                        JSONObject postdata = new JSONObject();
                        postdata.put("display_name", DEVICE_LOCALE.getDisplayName(new Locale("en")));
                        postdata.put("passme", AppState.getInstance().response.server.passme);
                        postdata.put("package", AppState.getInstance().response.server.packageName);
                        postdata.put("versionName", AppState.getInstance().response.server.versionName);

                        b0 body = b0.a(JSON_MEDIA_TYPE, postdata.toString());
                        a0.a builder = new a0.a();
                        builder.b(AppState.getInstance().response.server.url);
                        builder.a(body);
                        a0 request = builder.a();

                        try {
                            c0 response = client.a(request).d();

                            if (response.d() != null) {
                                String respBody = response.d().i();
                                JSONObject jsonObject = new JSONObject(respBody);
                                ApiResponse result = new ApiResponse();
                                result.setSuccess(true);
                                result.put("downUrl", jsonObject.getString("downUrl"));
                                result.put("zamankontrol", jsonObject.getString("zamankontrol"));
                                result.put("arabulpasskoy", jsonObject.getString("arabulpasskoy"));
                                result.put("birpassbk1", jsonObject.getString("birpassbk1"));
                                result.put("fbiprepass2", jsonObject.getString("fbiprepass2"));

                                AppState.getInstance().settings = result;

                                return q.a(result);
                            } else {
                                return q.a(new ApiResponse());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return q.a(new ApiResponse());
                        }
                    })
                    .b(k.a.a0.a.b())
                    .c(throwable -> {
                        throwable.printStackTrace();
                        return new ApiResponse();
                    });
        }

    }

    private static q<ApiResponse> fetchDownloadLink(ApiResponse settings) {
        return q.a(1)
                .a(ignored -> {
                    try {
                        if (settings.success) {

                            x client = AudioSourceManager.createHttpClient(false);

                            JSONObject postdata = new JSONObject();
                            postdata.put("PackageSHA2048key", "com.example.music");
                            postdata.put("Primerdifpass1", settings.getString("birpassbk1"));
                            postdata.put("Secpass2key", settings.getString("fbiprepass2"));

                            b0 body = b0.a(JSON_MEDIA_TYPE, postdata.toString());
                            a0.a builder = new a0.a();
                            builder.b(settings.getString("downUrl"));
                            builder.a(body);
                            a0 request = builder.a();

                            try {
                                c0 response = client.a(request).d();

                                if (response.d() != null) {
                                    String respBody = response.d().i();

                                    Log.d("XXXRESPONSE", respBody);

                                    JSONObject jsonObject = new JSONObject(respBody);
                                    ApiResponse result = new ApiResponse();
                                    result.setSuccess(true);
                                    result.put("hash", jsonObject.getString("hash"));
                                    result.put("hash_yedek", jsonObject.getString("hash_yedek"));
                                    result.put("site", jsonObject.getString("site"));
                                    result.put("site_yedek", jsonObject.getString("site_yedek"));
                                    result.put("site_mp4", jsonObject.getString("site_mp4"));
                                    result.put("site_mp4_yedek", jsonObject.getString("site_mp4_yedek"));

                                    return q.a(result);
                                } else {
                                    return q.a(new ApiResponse());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return q.a(new ApiResponse());
                            }

                        } else {
                            logError("TubResponse is not success");
                            return q.a(new ApiResponse());
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return q.a(new ApiResponse());
                })
                .b(k.a.a0.a.b())
                .c(throwable -> {
                    throwable.printStackTrace();
                    return new ApiResponse();
                });
    }

    private static q<ApiResponse> fetchStreamUrl(String videoId, StreamType streamType, boolean downloadBackup) {

        return fetchServerConfig()
                .a(downResponse -> fetchDownloadLink(downResponse))
                .a(dlResponse ->  {
                    if (dlResponse.success) {
                        x client = AudioSourceManager.createHttpClient(false);

                        String downBaseUrl;
                        String extraParams = "";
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



                        a0.a builder = new a0.a();
                        builder.b(url);
                        builder.b();

                        a0 request = builder.a();

                        try {
                            c0 response = client.a(request).d();

                            if (response.d() != null) {
                                String respBody = response.d().i();

                                Log.d("XXXRESPONSE", respBody);

                                JSONObject jsonObject = new JSONObject(respBody);
                                ApiResponse result = new ApiResponse();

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
                                    return fetchStreamUrl(videoId, streamType, true);
                                } else {
                                    return q.a(result);
                                }



                            } else {
                                return q.a(new ApiResponse());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return q.a(new ApiResponse());
                        }
                    } else {
                        logError("DownResponse is not success");
                        return q.a(new ApiResponse());
                    }
                }).b(k.a.a0.a.b());
    }

    private static q<MediaInfo> startWebviewDownload(ExtractorConfig config, Context context, MediaInfo mediaInfo, StreamType streamType, DownloadTracker.ProgressListener progressListener) {
        return q.a(new WebviewDownloadTask(context, progressListener, streamType, config, mediaInfo))
                .b(k.a.t.b.a.a())
                .a(k.a.a0.a.b());
    }

    public static q<MediaInfo> extractSource(Context context, MediaInfo source, StreamType streamType, DownloadTracker.ProgressListener progressListener) {

        AtomicBoolean isDone = new AtomicBoolean(false);

        // Polls the conversion server until the file is ready or the job fails
        return fetchStreamUrl(source.getVideoId(), streamType, false)
                .a(response -> {

                    if (response.getString("status") != null) {
                        if (response.getString("status").equalsIgnoreCase("ok")) {

                            if (response.getString("step_id").equalsIgnoreCase("done") || response.getInt("ready") > 0) {
                                logError("success url:" + response.getString("url"));
                                logError("success video_url:" + response.getString("video_url"));

                                isDone.set(true);
                                progressListener.onProgress(4, response.getInt("progress"));

                                if (streamType == StreamType.AUDIO_STREAM) {
                                    source.getAudioSources().add(new AudioSource(String.format("https:%s", response.getString("url")), AudioFormat.MP3, 250, "record"));
                                } else {
                                    source.getVideoSources().add(new VideoSource(String.format("https:%s", response.getString("video_url")), AudioFormat.MPEG_4, "800x600"));
                                }



                            } else if (response.getString("step_id").equalsIgnoreCase("converting")
                                    || response.getString("step_id").equalsIgnoreCase("fetching_information")) {

                                logWarning("converting, step_progress:" + response.getInt("step_progress") + ", will wait " + response.getInt("timeout") + " sec");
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
                        logError("status is null, will finish progress");
                        isDone.set(true);
                        progressListener.onProgress(-1, response.getInt("progress"));
                    }
                    return q.a(source);
                })
                .c(throwable -> {
                    throwable.printStackTrace();
                    isDone.set(true);
                    progressListener.onProgress(-1, 0);
                    return source;
                })
                .a(isDone::get)
                .a();
    }

    private static q<MediaInfo> extractWithRetry(Context context, MediaInfo mediaInfo, StreamType streamType, DownloadTracker.ProgressListener progressListener, int retryId) {
        return q.a((Callable<MediaInfo>) () -> {
            try {

                progressListener.onProgress(2, 0);

                String url = "https://www.youtube.com/watch?v=" + mediaInfo.getVideoId();

                StreamInfo streamInfo = ServiceLocator.getService(0).getStreamInfo(url);

                progressListener.onProgress(2, (int) (Math.random() * 20 + 32));

                streamInfo.fetchPage();

                progressListener.onProgress(2, (int) (Math.random() * 30 + 64));

                for (int i = 0; i < streamInfo.getAudioStreams().size(); i++) {
                    AudioStream audioStream = streamInfo.getAudioStreams().get(i);
                    if (audioStream.getFormat().id == 256) {
                        String link = audioStream.getUrl();

                        a0.a builder = new a0.a();
                        builder.b(link);
                        a0 request = builder.a();

                        d0 body = AudioSourceManager.createHttpClient(true)
                                .a(request)
                                .d()
                                .d();

                        if (body == null) {
                            Log.d("AUDIO_SOURCE_MANAGER", "body is null retry=" + retryId);

                            if (retryId >= 3) {
                                return mediaInfo;
                            } else {
                                return extractWithRetry(context, mediaInfo, streamType, progressListener, retryId + 1).a();
                            }
                        }

                        long contentLength = body.e();
                        body.close();

                        if (contentLength > 0) {
                            Log.d("AUDIO_SOURCE_MANAGER", "got url content length is " + contentLength + ", retry=" + retryId);

                            mediaInfo.getAudioSources().add(new AudioSource(audioStream.getUrl(), AudioFormat.getFormatById(audioStream.getFormat().id), audioStream.getAverageBitrate(), "api"));
                        } else {
                            Log.d("AUDIO_SOURCE_MANAGER", "content length is 0 retry=" + retryId);

                            if (retryId >= 3) {
                                return mediaInfo;
                            } else {
                                return extractWithRetry(context, mediaInfo, streamType, progressListener, retryId + 1).a();
                            }
                        }
                    }

                    Log.d("AUDIO_SOURCE_MANAGER", "audio: id=" + audioStream.getFormat().id + " q:" + audioStream.getQuality() + " - c:" + audioStream.getCodec() + " - b:" + audioStream.getBitrate() + " - u:" + audioStream.getUrl());
                }

                for (int i = 0; i < streamInfo.getVideoStreams().size(); i++) {
                    VideoStream videoStream = streamInfo.getVideoStreams().get(i);
                    if (videoStream.getFormat().id == 0) {
                        mediaInfo.getVideoSources().add(new VideoSource(videoStream.getUrl(), AudioFormat.getFormatById(videoStream.getFormat().id), videoStream.getResolution()));
                    }
                    Log.d("AUDIO_SOURCE_MANAGER", "video: id=" + videoStream.getFormat().id + " q:" + videoStream.getQuality() + " - c:" + videoStream.getCodec() + " - b:" + videoStream.getBitrate() + " - u:" + videoStream.getUrl());
                }

                mediaInfo.setResolved(true);

                progressListener.onProgress(4, 100);
            } catch (ExtractionException e) {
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
