/*
 * Converts images between Base64 strings, raw bytes, Bitmaps and Drawables. Methods returning a
 * Single work on the computation scheduler and report failure as an error, chaining into each
 * other and into BitmapHelper and PhotoHelper: asDrawable runs decode, then asBitmap's bitmap
 * step, then BitmapHelper.asDrawable. The plain methods run on the calling thread and return false
 * or null on failure.
 */
package com.garbezo.openitemcore.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Base64Helper {

    /* region [Public Implementations] */
    public static Single<byte[]> decode(final String imageBase64){
        return Single.create(new SingleOnSubscribe<byte[]>() {
            @Override
            public void subscribe(SingleEmitter<byte[]> e) throws Throwable {
                // Null or empty input is reported as a NullPointerException; malformed Base64
                // makes decode throw, and Single.create turns that into an error too.
                if(!StringHelper.isNullOrEmpty(imageBase64))
                    e.onSuccess(Base64.decode(imageBase64, Base64.DEFAULT));
                else
                    e.onError(new NullPointerException("NulLBase64String"));
            }
        }).subscribeOn(Schedulers.computation());
    }

    public static boolean isValid(final String imageBase64){
        // Any exception thrown while decoding makes the string count as invalid; the decoded bytes
        // are discarded.
        try{
            Base64.decode(imageBase64, Base64.DEFAULT);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static Single<String> encode(byte[] data){

        // The encoding step runs only after PhotoHelper.compressImage emits, so data that does not
        // decode as an image ends in that step's error instead of a Base64 string.
        return PhotoHelper.compressImage(data, 100).flatMap(bytes -> Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> e) throws Throwable {
                try{
                    e.onSuccess(Base64.encodeToString(data, Base64.DEFAULT));
                }catch (Exception ex){
                    e.onError(ex);
                }
            }
        })).subscribeOn(Schedulers.computation());
    }

    public static Single<Bitmap> asBitmap(String base64){
        return decode(base64).flatMap(bytes -> Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> e) throws Throwable {
                try{
                    e.onSuccess(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }catch (Exception ex){
                    e.onError(ex);
                }
            }
        })).subscribeOn(Schedulers.computation());
    }
    /**
     * Return the provide Bitmap Image as Base64
     */
    public static Single<String> fromBitmap(Bitmap image){
        // PNG-encoded, unlike the JPEG encodings used by the file-based methods.
        return PhotoHelper.toBase64(image);
    }

    /**
     * Return the provide File as Base64
     */
    public static Single<String> fromFile(File photo){

        // The file is decoded and re-encoded as JPEG at quality 100 before being turned into
        // Base64.
        return BitmapHelper.fromFile(photo).flatMap(Base64Helper::encode).subscribeOn(Schedulers.computation());
    }

    /**
     * Return Base64 representation of provided
     * @return String, or null when the URI's path is not a readable image file (e.g. a content URI)
     */
    public static String fromFile(Uri uri){
        // Only works for URIs whose path is a real file path
        Bitmap bm = BitmapFactory.decodeFile(uri.getPath());
        if (bm == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The Base64 text is of this recompressed JPEG, not of the file's original bytes.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();

        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    public static Single<Drawable> asDrawable(final Context ctx, String imageBase64){
        // BitmapHelper.asDrawable sets no scheduler, so it runs on the computation thread that
        // emitted the bitmap.
        return Base64Helper.asBitmap(imageBase64).flatMap(bitmap -> BitmapHelper.asDrawable(ctx, bitmap));
    }

    public static byte[] decodeAsByteArray(String image){

        try{
            // Synchronous counterpart of decode: malformed input gives null instead of an error.
            return Base64.decode(image, Base64.DEFAULT);
        }catch (Exception e){
            return null;
        }

    }
    /* endregion [Public Implementations] */
}
