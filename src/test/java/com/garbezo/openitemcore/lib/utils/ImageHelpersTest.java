/*
 * Exercises Base64Helper, BitmapHelper and PhotoHelper under Robolectric with one small known
 * image. sample gives a 40x20 red bitmap with one blue pixel, and png gives its PNG bytes. The
 * assert helpers check that size and those pixels, or a JPEG header and size. Tests cover base64
 * round trips, and file and compression paths that produce JPEG. They also cover aspect-preserving
 * resize, errors for input that is not an image, loading into an ImageView on the main looper, and
 * a Loader that moves on only after UnhandledException.
 */
package com.garbezo.openitemcore.lib.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garbezo.openitemcore.lib.exceptions.UnhandledException;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageHelpersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The blue pixel at (1,1) tells a real decode apart from a plain red fill of the right size.
     */
    private static Bitmap sample() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(1, 1, Color.BLUE);
        return bitmap;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void assertSample(Bitmap bitmap) {
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertEquals(Color.BLUE, bitmap.getPixel(1, 1));
        assertEquals(Color.RED, bitmap.getPixel(30, 10));
    }

    private static void assertJpegOfSampleSize(byte[] data) {
        // 0xFF 0xD8 is the JPEG start-of-image marker, so this checks the format as well as the
        // decoded 40x20 size.
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    @Test
    public void bitmapRoundTripsThroughPngBase64() {
        // fromBitmap encodes as PNG: decoding its base64 gives exactly the bytes png() produces.
        String base64 = Base64Helper.fromBitmap(sample()).blockingGet();
        assertTrue(Base64Helper.isValid(base64));
        assertArrayEquals(png(), Base64Helper.decodeAsByteArray(base64));
        assertSample(Base64Helper.asBitmap(base64).blockingGet());
        assertSample(((GlideBitmapDrawable) Base64Helper.asDrawable(app, base64).blockingGet()).getBitmap());
        Bitmap bitmap = sample();
        // For a bitmap input, the drawable wraps the same bitmap object rather than a copy.
        assertSame(bitmap, ((GlideBitmapDrawable) BitmapHelper.asDrawable(app, bitmap).blockingGet()).getBitmap());
    }

    @Test
    public void filesAndCompressionGiveJpegOfTheSameSize() throws Exception {
        File file = new File(app.getCacheDir(), "sample.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // Reading the PNG file by File or by Uri gives JPEG, while encode keeps the given PNG
        // bytes unchanged.
        assertJpegOfSampleSize(Base64Helper.decodeAsByteArray(Base64Helper.fromFile(file).blockingGet()));
        assertJpegOfSampleSize(Base64Helper.decodeAsByteArray(Base64Helper.fromFile(Uri.fromFile(file))));
        // Quality 50 still yields a full 40x20 JPEG, so compressImage changes quality, not size.
        assertJpegOfSampleSize(PhotoHelper.compressImage(png(), 50).blockingGet());
        assertArrayEquals(png(), Base64Helper.decodeAsByteArray(Base64Helper.encode(png()).blockingGet()));
    }

    @Test
    public void resizeKeepsTheAspectRatioInsideTheBox() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // A 400x200 bitmap fitted into a 100x100 box is limited by its width, so the scale is 0.25
        // and the result is 100x50; the tall 200x400 case gives 50x100.
        Bitmap fitted = PhotoHelper.resize(wide, 100, 100);
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
        fitted = PhotoHelper.resize(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(50, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        // A zero target side returns the input bitmap itself, and a null bitmap returns null.
        assertSame(wide, PhotoHelper.resize(wide, 0, 100));
        assertNull(PhotoHelper.resize(null, 100, 100));
    }

    @Test
    public void inputThatIsNotAnImageFails() {
        // Turning off invalid image data makes the text bytes fail to decode, and each helper
        // below reports that as NullPointerException.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        byte[] text = "not an image".getBytes();
        PhotoHelper.compressImage(text, 90).test().assertError(NullPointerException.class);
        Base64Helper.encode(text).test().awaitDone(5, SECONDS).assertError(NullPointerException.class);
        Base64Helper.asBitmap(Base64.encodeToString(text, Base64.DEFAULT)).test().awaitDone(5, SECONDS)
                .assertError(NullPointerException.class);
        BitmapHelper.fromFile(new File(app.getCacheDir(), "missing.png")).test().awaitDone(5, SECONDS)
                .assertError(NullPointerException.class);
        // This content Uri gives null from fromFile rather than an error.
        assertNull(Base64Helper.fromFile(Uri.parse("content://media/external/images/media/1")));
        Base64Helper.decode("").test().awaitDone(5, SECONDS).assertError(NullPointerException.class);
        // A lone padding character is rejected by isValid and decodes to null.
        assertFalse(Base64Helper.isValid("="));
        assertNull(Base64Helper.decodeAsByteArray("="));
    }

    @Test
    public void loadImageShowsTheBitmapInTheImageView() throws Exception {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 20));
        // The load needs the main looper to run, so the loop idles it between 10 ms waits until
        // the observer terminates or ten seconds pass.
        TestObserver<Void> loaded = PhotoHelper.loadImage(app, view, Base64.encodeToString(png(), Base64.DEFAULT)).test();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!loaded.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        loaded.assertComplete();
        assertSample(((BitmapDrawable) view.getDrawable()).getBitmap());

        Activity finishing = Robolectric.buildActivity(Activity.class).create().get();
        finishing.finish();
        // For a finishing activity, loadImage errors with IllegalStateException.
        PhotoHelper.loadImage(finishing, view, "").test().assertError(IllegalStateException.class);
    }

    @Test
    public void loaderMovesOnOnlyAfterAnUnhandledException() {
        AtomicInteger runs = new AtomicInteger();
        // An UnhandledException from one entry moves the Loader on to the next, and the first
        // success ends the chain, so runs is 1, not 101.
        PhotoHelper.Loader loader = new PhotoHelper.Loader()
                .add(Completable.error(new UnhandledException()))
                .add(Completable.fromAction(runs::incrementAndGet))
                .add(Completable.fromAction(() -> runs.addAndGet(100)));
        loader.load().test().assertComplete();
        assertEquals(1, runs.get());

        // Any other error stops the chain and is passed on; the next entry never runs, so runs
        // stays at 1.
        new PhotoHelper.Loader()
                .add(Completable.error(new IllegalStateException()))
                .add(Completable.fromAction(runs::incrementAndGet))
                .load().test().assertError(IllegalStateException.class);
        assertEquals(1, runs.get());
        // A Loader with no entries completes.
        new PhotoHelper.Loader().load().test().assertComplete();
    }
}
