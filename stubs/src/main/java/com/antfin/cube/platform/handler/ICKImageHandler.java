// Plain stand-in of the Cube card engine (a renderer that can't be had here): the host's image loader for cards.
package com.antfin.cube.platform.handler;

import android.graphics.Bitmap;

import java.util.Map;

public interface ICKImageHandler {
    /**
     * Starts loading and returns a key for cancel.
     */
    String loadImage(String url, int width, int height, Map<String, Object> options, LoadImageListener listener);

    void cancel(String image);

    interface LoadImageListener {
        void onBitmapLoaded(Bitmap bitmap);

        void onBitmapFailed(Exception exception);
    }
}
