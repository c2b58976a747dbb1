/*
 * A singleton wrapper around Glide that loads a URL into an ImageView as a center-cropped bitmap.
 * Optional HTTP headers are wrapped into a GlideUrl. A width and height both above zero fix the
 * decoded size, and a placeholder resource id is shown while loading. The shorter overloads pass 0
 * for the size and the placeholder, so no size override applies. Exceptions and errors raised
 * while building the request are logged rather than thrown. Load failures reach requestListener
 * instead.
 */
package com.lorleria.phone.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.lorleria.phone.util.Logger;

import java.util.Map;
import java.util.Set;

public class ImageLoader {

    private ImageLoader() {
    }

    private static class LoaderHolder {
        private static ImageLoader INSTANCE = new ImageLoader();
    }

    public static ImageLoader getInstance() {
        return LoaderHolder.INSTANCE;
    }

    public void initialize(Context context) {

    }

    public void loadImage(ImageView imageView, String url, Map<String, String> headers) {
        loadImage(imageView, url, headers, 0, 0);
    }

    public void loadImage(ImageView imageView, String url, Map<String, String> headers,
                          int width, int height) {
        loadImage(imageView, url, headers, width, height, 0);
    }

    public void loadImage(ImageView imageView, String url, Map<String, String> headers,
                          int width, int height, int placeholder) {
        try {
            // DiskCacheStrategy.ALL caches both the fetched data and the center-cropped result.
            // With the default placeholder, this is placeholder(0).
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().placeholder(placeholder);
            GlideUrl glideUrl = null;
            if (headers != null && !headers.isEmpty()) {
                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    // Each map entry becomes one header, added in the map's own key order.
                    builder.addHeader(key, headers.get(key));
                }
                glideUrl = new GlideUrl(url, builder.build());
            }
            // Headers are attached on both paths; without them the raw url string is passed.
            if (width > 0 && height > 0) {
                // sizedOptions is derived from options, so the placeholder and other settings carry
                // over.
                RequestOptions sizedOptions = options.override(width, height);
                // Both branches load the same model and differ only in the size override. into()
                // throws when called off the main thread, and the catch below logs that.
                Glide.with(imageView.getContext()).asBitmap().apply(sizedOptions).listener(requestListener)
                        .load(glideUrl != null ? glideUrl : (Object) url).into(imageView);
            } else {
                Glide.with(imageView.getContext()).asBitmap().apply(options).listener(requestListener)
                        .load(glideUrl != null ? glideUrl : (Object) url).into(imageView);
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } catch (Error e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    /**
     * Both callbacks return false, so Glide carries on as usual. It sets the bitmap on success and
     * any error drawable on failure.
     */
    private RequestListener<Bitmap> requestListener = new RequestListener<Bitmap>() {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirst) {
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                         com.bumptech.glide.load.DataSource dataSource,
                         boolean isFirst) {
            return false;
        }
    };
}
