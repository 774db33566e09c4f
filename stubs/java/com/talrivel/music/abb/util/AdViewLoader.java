// Stand-in for the app's banner ad loader (ads are not served here): no ad ever fills, so the
// ad container is left empty and hidden.
package com.talrivel.music.abb.util;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdViewLoader {

    public AdViewLoader(Activity activity, String section, LinearLayout container) {
        container.setVisibility(View.GONE);
    }
}
