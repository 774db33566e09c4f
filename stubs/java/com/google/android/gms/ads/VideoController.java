// Stand-in for Google Mobile Ads' VideoController: the video part of a native ad. No ad ever
// fills here, so no controller is ever made.
package com.google.android.gms.ads;

public abstract class VideoController {
    /** Whether the ad has a video (hasVideoContent). */
    public abstract boolean b();

    /** The video's aspect ratio (getAspectRatio). */
    public abstract float a();

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public abstract static class VideoLifecycleCallbacks {
        /** The video has ended (onVideoEnd). */
        public void a() {
        }
    }
}
