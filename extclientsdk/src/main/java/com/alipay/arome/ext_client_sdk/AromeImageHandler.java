/*
 * Loads images for the Cube rendering platform through Glide. Each URL is decoded into a Bitmap
 * scaled with fitCenter, and the outcome is reported to the platform's listener. loadImage returns
 * at once with the URL, and the listener is called later from Glide's target. cancel has no effect
 * on a load that has started.
 */
package com.alipay.arome.ext_client_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alipay.arome.ext_client_api.AromeExtLogger;
import com.antfin.cube.platform.handler.ICKImageHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.Map;

public class AromeImageHandler implements ICKImageHandler {

    /**
     * The context given to Glide.with for every request.
     */
    private Context mContext;

    public AromeImageHandler(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public String loadImage(final String url, int width, int height, Map<String, Object> options,
                            final LoadImageListener loadImageListener) {

        RequestBuilder<Bitmap> requestBuilder =
                Glide.with(mContext)
                        .asBitmap()
                        .load(url)
                        .fitCenter();
        requestBuilder.into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                // A bitmap goes to onBitmapLoaded. Otherwise the failure is reported with the URL
                // in the message, and a null listener means nothing is reported.
                if (resource != null && loadImageListener != null) {
                    loadImageListener.onBitmapLoaded(resource);
                } else if (loadImageListener != null) {
                    loadImageListener.onBitmapFailed(new Exception("load bitmap failed url =" + url));
                }

            }

            @Override
            public void onLoadFailed(@androidx.annotation.Nullable Drawable errorDrawable) {
                if (loadImageListener != null) {
                    loadImageListener.onBitmapFailed(new Exception("load bitmap failed url =" + url));

                }
            }

            // A cleared load is not passed on to the listener.
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });

        AromeExtLogger.info("AromeExt_Client", "load image url: " + url);
        // The URL is returned right away, before the load finishes.
        return url;
    }

    /**
     * Does nothing, so a started load runs to its end.
     */
    @Override
    public void cancel(String image) {

    }
}
