/*
 * Image utilities built on Glide and RxJava: loading Base64 images into views, encoding bitmaps as
 * Base64, fitting bitmaps into a size, recompressing image bytes as JPEG, and a Loader that chains
 * Completable tasks as fallbacks. Only the Loader keeps state; the other methods are static, and
 * none of them sets a scheduler, so work runs on whichever thread subscribes.
 */
package com.garbezo.openitemcore.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garbezo.openitemcore.lib.exceptions.UnhandledException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Utility Class to Render/Load Images
 */
public class PhotoHelper {
    /* region [Models] */
    public static class Loader {

        /**
         * Head of the fallback chain; null until the first non-null task is added.
         */
        private Completable loader;

        public Loader add(Completable task){
            // Null tasks are ignored; the Loader itself is returned so calls can be chained.
            if(task != null){

                if(loader == null)
                    loader = task;
                else
                    loader = loader.onErrorResumeNext(error -> {

                        // Move to the next loader in the chain
                        if(error instanceof UnhandledException){
                            return task;
                        }else{
                            // Exit the chain
                            return Completable.error(error);
                        }
                    });

            }

            return this;
        }

        public Completable load(){
            if(loader == null){
                // With no tasks added, loading completes at once.
                return Completable.complete();
            }

            return loader;
        }

    }
    /* endregion [Models] */

    /* region [Public Implementations] */
    /**
     * Provide Method to Load an Image via Glide into a specified View
     *
     * @param ctx       Context
     * @param imageView View
     * @param base64    String
     * @return Completable
     */
    public static Completable loadImage(final Context ctx, final ImageView imageView, final String base64) {
        // Decoding happens when loadImage is called, before any subscription, so malformed Base64
        // throws directly to the caller instead of arriving as an error.
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);

        return Completable.create(e -> {
            try {

                if (!UIHelper.isFinishingOrNull(ctx)) {
                    // Glide's into must be called on the main thread, so subscribe there; an
                    // exception thrown by Glide is caught below and emitted as the error.
                    Glide.with(ctx).load(decodedString).asBitmap().listener(new RequestListener<byte[], Bitmap>() {

                        @Override
                        public boolean onException(Exception exception, byte[] model, Target<Bitmap> target, boolean isFirstResource) {
                            e.onError(exception);
                            // Returning false leaves Glide's own failure handling, such as an
                            // error drawable, in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, byte[] model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            e.onComplete();
                            // Returning false lets Glide still set the bitmap into the view.
                            return false;
                        }
                    }).into(imageView);
                } else {
                    e.onError(new IllegalStateException("Can't Preform [loadImage] When Context is Null or Finishing"));
                }
            } catch (Exception exception) {
                e.onError(exception);
            }
        });
    }

    /**
     * Provide Bitmap as Base64 String
     *
     * @param bitmap Bitmap
     * @return Single<String>
     */
    public static Single<String> toBase64(final Bitmap bitmap) {
        return Single.create(e -> {
            try {
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 99 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 99, stream);
                    e.onSuccess(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                } else {
                    e.onError(new IllegalArgumentException("Bitmap Can't be Null"));
                }
            } catch (Exception exception) {
                e.onError(exception);
            }
        });
    }

    /**
     * Provide Method to Resize a Bitmap Image to supplied parameters
     *
     * @param sourceBitmap Bitmap
     * @param maxWidth     int
     * @param maxHeight    int
     * @return Bitmap
     */
    public static Bitmap resize(final Bitmap sourceBitmap, int maxWidth, int maxHeight) {
        Bitmap resizedBitmap = sourceBitmap;
        if (sourceBitmap == null) {
            return null;
        }

        // Fits the bitmap inside maxWidth by maxHeight keeping its aspect ratio, scaling up as
        // well as down; either limit at zero or below returns the source unchanged.
        if (maxHeight > 0 && maxWidth > 0) {
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            // For 2000x1000 into 800x800, ratioBitmap 2.0 is not below ratioMax 1.0, so the height
            // becomes 800 / 2 and the result is 800x400; a 1000x2000 source gives 400x800. The int
            // casts truncate fractional sizes.
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float) maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float) maxWidth / ratioBitmap);
            }
            resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, finalWidth, finalHeight, true);
        }
        return resizedBitmap;
    }

    public static Single<byte[]> compressImage(final byte[] image, final int quality) {

        return Single.create(e -> {
            try {
                // Input that does not decode as an image leaves bitmap null, and the
                // NullPointerException from compress is emitted as the error.
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // quality is the JPEG quality from 0 to 100; the output is JPEG whatever the input
                // format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                byte[] byteArray = stream.toByteArray();
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException ex) {

                }

                // The decoded bitmap is local to this method, so it is recycled at once; System.gc
                // only asks the runtime to collect.
                bitmap.recycle();
                System.gc();

                e.onSuccess(byteArray);
            } catch (Exception exception) {
                e.onError(exception);
            }
        });
    }
    /* endregion [Public Implementations] */
}
