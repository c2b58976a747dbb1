package com.lorleria.phone.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.a.a.c.b.i;
import com.a.a.c.b.p;
import com.a.a.c.c.g;
import com.a.a.c.c.j;
import com.a.a.c_2;
import com.a.a.g.a.h;
import com.a.a.g.d;
import com.a.a.g.e;
import com.lorleria.phone.util.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Lazily created singleton; initialize does nothing.
 */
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

    /**
     * A width or height of 0 means no explicit size is applied.
     */
    public void loadImage(ImageView imageView, String url, Map<String, String> headers) {
        loadImage(imageView, url, headers, 0, 0);
    }

    public void loadImage(ImageView imageView, String url, Map<String, String> headers,
                          int width, int height) {
        loadImage(imageView, url, headers, width, height, 0);
    }

    /**
     * Header map entries are copied in iteration order. An empty or null map sends the bare url
     * string.
     */
    public void loadImage(ImageView imageView, String url, Map<String, String> headers,
                          int width, int height, int placeholder) {
        try {
            e e = new e().b(i.a).e().a(placeholder);
            g glideUrl = null;
            if (headers != null && !headers.isEmpty()) {
                j.a_2 builder = new j.a_2();
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    builder.a(key, headers.get(key));
                }
                glideUrl = new g(url, builder.a());
            }
            // Headers are only attached on the sized path. The unsized branch always passes the
            // raw url, so headers are ignored there.
            if (width > 0 && height > 0) {
                // sizedOptions is derived from e, so the placeholder and other settings carry
                // over.
                e sizedOptions = e.a(width, height);
                c_2.b(imageView.getContext()).f().a(sizedOptions).a(requestListener)
                        .a(glideUrl != null ? glideUrl : (Object) url).a(imageView);
            } else {
                c_2.b(imageView.getContext()).f().a(e).a(requestListener).a(url).a(imageView);
            }
        } catch (Exception e) {
            Logger.error("colorcall", "error : " + e);
        } catch (Error e) {
            Logger.error("colorcall", "error : " + e);
        }
    }

    /**
     * Both callbacks return false, so the default handling of load results and failures proceeds
     * unchanged.
     */
    private d<Bitmap> requestListener = new d<Bitmap>() {

        @Override
        public boolean a(p e, Object model, h<Bitmap> target, boolean isFirst) {
            return false;
        }

        @Override
        public boolean a(Bitmap resource, Object model, h<Bitmap> target,
                         com.a.a.c.a_2 dataSource,
                         boolean isFirst) {
            return false;
        }
    };
}
