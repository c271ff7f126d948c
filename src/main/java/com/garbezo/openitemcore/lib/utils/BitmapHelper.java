/*
 * Two Single factories for images: one wraps a Bitmap in a Glide drawable for display, the other
 * reads an image file and re-encodes it as JPEG bytes. asDrawable sets no scheduler and runs on
 * whichever thread subscribes, while fromFile runs on the computation scheduler.
 */
package com.garbezo.openitemcore.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Utility Class to Render/Load Images
 */
public class BitmapHelper {

    /**
     * Returns Glide (UI) Drawable
     */
    public static Single<Drawable> asDrawable(final Context ctx, Bitmap b){
        // Each subscription builds a new drawable around the same bitmap.
        return Single.create(new SingleOnSubscribe<Drawable>() {
            @Override
            public void subscribe(SingleEmitter<Drawable> emitter) throws Throwable {
                try{
                    // If the context is finishing or the bitmap is null or recycled, an error is
                    // signalled.
                    if (!UIHelper.isFinishingOrNull(ctx)) {
                        if(b != null && !b.isRecycled()){
                            Drawable d = new GlideBitmapDrawable(ctx.getResources(), b);
                            emitter.onSuccess(d);
                            return;
                        }
                    }
                    emitter.onError(new IllegalStateException("Context finishing or bitmap unusable"));
                }catch (Exception e){
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Returns bitmap as byte array
     */
    public static Single<byte[]> fromFile(final File photo){
        return Single.create(new SingleOnSubscribe<byte[]>() {
            @Override
            public void subscribe(SingleEmitter<byte[]> emitter){
                try{
                    // A missing or undecodable file leaves bm null; the NullPointerException from
                    // compress is then caught below and emitted as the error.
                    Bitmap bm = BitmapFactory.decodeFile(photo.getAbsolutePath());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The bytes are a fresh JPEG at the highest quality setting, not the file's
                    // contents, even when the file already was a JPEG.
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream); //bm is the bitmap object
                    emitter.onSuccess(stream.toByteArray());
                }catch (Exception e){
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.computation());
    }

}
