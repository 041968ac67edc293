/*
 * Runs the watch face under Robolectric with native graphics. Each test starts the engine through
 * WatchHost on a BitmapSurfaceHolder and checks the drawing by sampling pixels at an angle and
 * distance from the bitmap's centre. Before each test, setClockTo330 fixes the clock at
 * 03:30:00.250 UTC, so hand angles and tick counts are predictable. Ticks are counted by advancing
 * the main looper's virtual time and reading how many frames the holder posted. The engine's hooks
 * are called by their short names: a(Bundle) for the host's properties, a(boolean) for ambient
 * mode and b() for the time tick.
 */
package com.torbezo.simple1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.c;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Plays the watch: each test drives the engine that the face found through the manifest creates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWatchFaceTest {
    /**
     * Set by start, so pixel and framesIn only work once a test has started an engine; each start
     * replaces it.
     */
    private BitmapSurfaceHolder holder;

    @Before
    public void setClockTo330() {
        // Every test begins in UTC, whatever zone an earlier test's changeZone left as the
        // default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar time = Calendar.getInstance();
        // set takes the hour of a 24-hour day, so this is 03:30:00; at that time the hour hand
        // points to 105 degrees (3.5 × 30) and the minute hand to 180.
        time.set(2026, Calendar.DECEMBER, 16, 3, 30, 0);
        // A quarter second past, so ticks that keep to whole seconds can be told apart.
        time.set(Calendar.MILLISECOND, 250);
        // Sets the clock the face reads; later idleFor calls advance it from this point.
        SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
    }

    /**
     * Each call builds a new holder, face and engine; pixel and framesIn read only the newest
     * holder.
     */
    private c.a start(int width, int height, Bundle properties) throws Exception {
        holder = new BitmapSurfaceHolder(width, height);
        return WatchHost.start(holder, properties);
    }

    /** The pixel at the given clockwise angle from 12 o'clock, at a fraction of the shorter half side. */
    private int pixel(double degrees, double fraction) {
        // Float halves put the centre at (160, 160) for 320×320 and at (225, 150) for 450×300.
        float centerX = holder.bitmap.getWidth() / 2f;
        float centerY = holder.bitmap.getHeight() / 2f;
        // Scaling by the shorter half keeps a fraction inside the dial on wide surfaces: 450×300
        // gives 150 × fraction.
        double radius = Math.min(centerX, centerY) * fraction;
        // Screen y grows downward, so the cosine is subtracted: 0 degrees points up and 90 points
        // right. Example: 105 degrees at 0.3 on 320×320 gives radius 48, x = 160 + 46.4 → 206 and
        // y = 160 + 12.4 → 172 after truncation.
        return holder.bitmap.getPixel((int) (centerX + radius * Math.sin(Math.toRadians(degrees))),
                (int) (centerY - radius * Math.cos(Math.toRadians(degrees))));
    }

    private int framesIn(long millis) {
        int before = holder.frames;
        // Advancing virtual time runs every callback due in that window, so the difference counts
        // the frames posted within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return holder.frames - before;
    }

    @Test
    public void watchFindsTheFaceThroughTheManifestAndItsEngineSetsTheStyle() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // This is the intent WatchHost.start resolves, so the test also proves start will find
        // exactly this service.
        List<ResolveInfo> found = packages.queryIntentServices(WatchHost.WATCH_FACES, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo face = found.get(0).serviceInfo;
        assertEquals(MyWatchFace.class.getName(), face.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, face.permission);
        // The wallpaper meta-data entry holds the resource id of the face's description.
        int description = face.metaData.getInt(WallpaperService.SERVICE_META_DATA);
        assertEquals("com.torbezo.simple1:xml/watch_face",
                RuntimeEnvironment.getApplication().getResources().getResourceName(description));

        // Reads the private style field that a(WatchFaceStyle) stores, so a non-null value means
        // the engine set a style while starting.
        assertNotNull(ReflectionHelpers.getField(start(320, 320, new Bundle()), "style"));
    }

    @Test
    public void drawsRingsAndHandsAtTheTimeOnAnySurface() throws Exception {
        // One square and one wide surface; pixel scales by the shorter half side, so the same
        // fractions hold for both.
        for (int[] size : new int[][] {{320, 320}, {450, 300}}) {
            start(size[0], size[1], new Bundle());
            assertEquals(Color.WHITE, pixel(105, 0.3)); // hour hand at 3:30
            assertEquals(Color.BLACK, pixel(105, 0.55)); // past its tip
            assertEquals(Color.WHITE, pixel(180, 0.6)); // minute hand
            // At 3:30 neither hand points to 12, so the dial is black there.
            assertEquals(Color.BLACK, pixel(0, 0.3));
            assertEquals(Color.WHITE, pixel(45, 0.85)); // the band between the rings
            // Sampled just inside and just outside the white band, which puts its edges between
            // 0.75 and 0.85 and between 0.85 and 0.95 of the half side.
            assertEquals(Color.BLACK, pixel(45, 0.75));
            assertEquals(Color.BLACK, pixel(45, 0.95));
        }
    }

    @Test
    public void ticksOnEachWholeSecondOnlyWhileVisibleAndInteractive() throws Exception {
        c.a engine = start(320, 320, new Bundle());
        // From 03:30:00.250, 750 ms reaches exactly the next whole second, which gives one tick;
        // the next 4000 ms cross four more seconds.
        assertEquals(1, framesIn(750));
        assertEquals(4, framesIn(4000));

        engine.onVisibilityChanged(false);
        // While hidden, the face posts no frames at all.
        assertEquals(0, framesIn(5000));

        engine.onVisibilityChanged(true);
        // Ambient mode stops the per-second ticks even while the face is visible.
        engine.a(true);
        assertEquals(0, framesIn(5000));
        engine.a(false);
        // This window crosses only five whole seconds, so one of the six frames was queued by the
        // changes above and runs once the looper idles.
        assertEquals(6, framesIn(5000));

        engine.onDestroy();
        // Once the engine is destroyed, no further frames are posted.
        assertEquals(0, framesIn(5000));
    }

    @Test
    public void ambientModeDrawsOutlinesOrPureBlackAndWhiteOnTheTimeTick() throws Exception {
        Bundle burnIn = new Bundle();
        burnIn.putBoolean("burn_in_protection", true);
        c.a engine = start(320, 320, burnIn);
        // start passed burn-in protection, so this ambient frame is drawn as outlines.
        engine.a(true);
        int before = holder.frames;
        // b() must post exactly one frame on its own, with no looper idle.
        engine.b();
        assertEquals(before + 1, holder.frames);
        assertEquals(Color.BLACK, pixel(180, 0.5)); // inside the minute hand's outline
        assertEquals(Color.BLACK, pixel(105, 0.3)); // inside the hour hand's
        assertEquals(Color.WHITE, holder.bitmap.getPixel(167, 240)); // its side, 8 px right of centre
        assertEquals(Color.BLACK, pixel(45, 0.85));
        assertEquals(Color.WHITE, pixel(90, 0.9)); // the rings' outlines
        assertEquals(Color.WHITE, pixel(90, 0.8));
        assertEquals(Color.BLACK, pixel(45, 0.5));

        Bundle lowBit = new Bundle();
        lowBit.putBoolean("low_bit_ambient", true);
        // The properties change on a running engine; entering ambient again and ticking then
        // redraws the frame under low-bit mode.
        engine.a(lowBit);
        engine.a(true);
        engine.b();
        // Low-bit ambient must leave no anti-aliased grey, so every pixel must be exactly black or
        // white.
        assertTrue(onlyBlackAndWhite(holder.bitmap));

        engine.a(false);
        // Lets any draw queued by leaving ambient run before the pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, pixel(45, 0.85));
        // Interactive frames are anti-aliased again, so some pixel is neither colour.
        assertFalse(onlyBlackAndWhite(holder.bitmap));
    }

    /**
     * Checks every pixel (102,400 on 320×320) and stops at the first one that is neither opaque
     * black nor opaque white.
     */
    private static boolean onlyBlackAndWhite(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel != Color.BLACK && pixel != Color.WHITE) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void followsTimeZoneChangesOnlyWhileVisible() throws Exception {
        c.a engine = start(320, 320, new Bundle());
        // changeZone idles, so the redraw has already happened: 03:30 UTC is 12:30 in Tokyo, and
        // the hour hand sits at 12.5 × 30 = 375, that is 15 degrees.
        WatchHost.changeZone("Asia/Tokyo");
        assertEquals(Color.WHITE, pixel(15, 0.3)); // 12:30 in Tokyo

        engine.onVisibilityChanged(false);
        int before = holder.frames;
        WatchHost.changeZone("UTC");
        // While hidden, the zone broadcast draws nothing.
        assertEquals(before, holder.frames);

        engine.onVisibilityChanged(true);
        // Becoming visible again draws at once in UTC, without idling the looper.
        assertEquals(Color.WHITE, pixel(105, 0.3));
    }
}
