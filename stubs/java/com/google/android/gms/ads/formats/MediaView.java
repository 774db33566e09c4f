// Stand-in for Google Mobile Ads' MediaView: the view a native ad's image or video goes in
// (inflatable from XML).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    /**
     * Only the XML-inflation constructor; the library's MediaView also takes a context alone.
     */
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
