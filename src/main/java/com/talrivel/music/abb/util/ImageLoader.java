/*
 * Collects request settings in fields through chained calls and builds a Glide request from them
 * only when into is called. Each with call makes a new loader. Unset values, meaning a zero size,
 * a zero resource id or a zero multiplier, leave the matching Glide option off. into(ImageView)
 * loads a drawable unless asBitmap was called, while into(Target) always loads a bitmap.
 */
package com.talrivel.music.abb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

/**
 * A small image request over Glide: with(context).load(url), optional size, thumbnail,
 * placeholder and error image, then into an ImageView or, after asBitmap(), a bitmap target.
 */
public class ImageLoader {
    private final Context context;
    private boolean loadAsBitmap;
    private String url;
    private int width;
    private int height;
    private float thumbnailMultiplier;
    private int placeholderId;
    private int errorId;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader asBitmap() {
        loadAsBitmap = true;
        return this;
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    /**
     * Both sizes must be above zero to take effect; resize(100, 0) leaves the size to Glide.
     */
    public ImageLoader resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Any value above zero adds a thumbnail request at that fraction of the full size, e.g. 0.1f
     * for a tenth.
     */
    public ImageLoader thumbnail(float sizeMultiplier) {
        thumbnailMultiplier = sizeMultiplier;
        return this;
    }

    public ImageLoader placeholder(int resourceId) {
        placeholderId = resourceId;
        return this;
    }

    public ImageLoader error(int resourceId) {
        errorId = resourceId;
        return this;
    }

    public void into(ImageView view) {
        if (loadAsBitmap) {
            build(Glide.with(context).asBitmap()).into(view);
        } else {
            build(Glide.with(context).asDrawable()).into(view);
        }
    }

    public void into(Target<Bitmap> target) {
        build(Glide.with(context).asBitmap()).into(target);
    }

    /**
     * Options go onto the main request first; the thumbnail is added after them, sized as a
     * fraction of that request.
     */
    private <T> RequestBuilder<T> build(RequestBuilder<T> request) {
        RequestOptions options = new RequestOptions();
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        // 0 means no resource here, since Android resource ids are never 0.
        if (placeholderId != 0) {
            options = options.placeholder(placeholderId);
        }
        if (errorId != 0) {
            options = options.error(errorId);
        }
        request = request.load(url).apply(options);
        if (thumbnailMultiplier > 0) {
            request = request.thumbnail(thumbnailMultiplier);
        }
        return request;
    }
}
