/*
 * Stand-in for the image loader library com.budiyev.android.imageloader (not served by any
 * registry here): with(context).from(url or resource).load(view), nothing more. A URL is fetched
 * and decoded off the main thread and set on the view on the main thread.
 */
package com.budiyev.android.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub, and each call builds a new loader; the library's loader
     * uses the context.
     */
    public static ImageLoader with(Context context) {
        return new ImageLoader();
    }

    public Request from(String url) {
        return new Request(url, 0);
    }

    public Request from(int resId) {
        return new Request(null, resId);
    }

    public class Request {
        private final String url;
        private final int resId;

        Request(String url, int resId) {
            this.url = url;
            this.resId = resId;
        }

        public void load(final ImageView view) {
            if (url == null) {
                view.setImageResource(resId);
                return;
            }
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try (InputStream in = new URL(url).openStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception e) {
                        Log.w("ImageLoader", url + ": " + e);
                    }
                }
            });
        }
    }
}
