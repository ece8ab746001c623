/*
 * Wraps a single Glide request chain in a static method: Glide.with takes the context, then the
 * url is loaded, the options applied, the listener attached, and the result shown in the target
 * ImageView; the class keeps no state.
 */
package com.garnotra.ec.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Image loading through Glide
 */
public final class MyGlideModule {

    /**
     * Loads the image at url into target with the given options; the listener may be null
     */
    public static void loadImage(Context context, String url, RequestOptions options,
                                 RequestListener<Drawable> listener, ImageView target) {
        Glide.with(context).load(url).apply(options).listener(listener).into(target);
    }
}
