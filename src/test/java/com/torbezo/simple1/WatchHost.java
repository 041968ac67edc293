/*
 * Acts as the watch for MyWatchFaceTest and for a manual run. start resolves the face service
 * through a watch-face intent, builds it with Robolectric, and drives its engine through creation,
 * surface size, properties and visibility, idling the main looper so queued work runs. changeZone
 * imitates the system's broadcast when the time zone changes. run reads system properties for
 * size, zone, time, seconds, ambient flags and output path. It then sets the virtual clock, lets
 * the seconds pass and saves the holder's bitmap as a PNG.
 */
package com.torbezo.simple1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.c;

import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stands in for the watch: finds the face through the manifest, creates it and its engine, hands
 * it a surface over a Bitmap, lets time pass and writes the last frame to a PNG. Not part of the
 * default test run; the README gives its command and options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchHost {
    /**
     * Matches services that handle the wallpaper interface and also carry the watch-face category;
     * start and the manifest test both resolve through it.
     */
    static final Intent WATCH_FACES = new Intent(WallpaperService.SERVICE_INTERFACE)
            .addCategory("com.google.android.wearable.watchface.category.WATCH_FACE");

    /** Creates the face found through the manifest and its engine, sizes it and shows it. */
    static c.a start(BitmapSurfaceHolder holder, Bundle properties) throws ReflectiveOperationException {
        // Takes the first match without checking the count; if nothing matches, get(0) throws
        // IndexOutOfBoundsException.
        ServiceInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(WATCH_FACES, 0).get(0).serviceInfo;
        // Loading the class by the manifest's name exercises the manifest entry itself; asSubclass
        // throws ClassCastException if the class is not a Service.
        WallpaperService face = (WallpaperService) Robolectric
                .buildService(Class.forName(found.name).asSubclass(Service.class)).create().get();
        // The cast fails unless the face's engine extends c.a.
        c.a engine = (c.a) face.onCreateEngine();
        // onCreate keeps the holder that later draws lock, so it must run before any call that
        // draws.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, holder.bitmap.getWidth(), holder.bitmap.getHeight());
        // Properties arrive after the size is set and before the face is shown, and every test
        // follows this order.
        engine.a(properties);
        engine.onVisibilityChanged(true);
        // Runs whatever the engine queued while starting, so callers can read pixels at once.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** Changes the time zone and tells the apps, as a watch does. */
    static void changeZone(String zone) {
        // The default zone changes before the broadcast, so a receiver that reads it sees the new
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Idling delivers the broadcast, so the face has already reacted when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // Accepts sizes such as 450x300; taking the last part lets a bare 320 mean a 320×320
        // square.
        String[] size = System.getProperty("size", "320x320").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[size.length - 1]);
        String zoneName = System.getProperty("zone");
        ZoneId zone = zoneName == null ? ZoneId.systemDefault() : ZoneId.of(zoneName);
        String time = System.getProperty("time");
        // A given time such as 10:15 applies to today's date in the chosen zone; without one, the
        // current time there is used.
        LocalDateTime shown = time == null ? LocalDateTime.now(zone) : LocalDate.now(zone).atTime(LocalTime.parse(time));
        // Turns the local time in the zone into the epoch milliseconds the virtual clock takes.
        SystemClock.setCurrentTimeMillis(shown.atZone(zone).toInstant().toEpochMilli());

        Bundle properties = new Bundle();
        // Boolean.getBoolean is true only for a system property set to "true", so both flags
        // default to false.
        properties.putBoolean("low_bit_ambient", Boolean.getBoolean("lowBit"));
        properties.putBoolean("burn_in_protection", Boolean.getBoolean("burnIn"));
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(width, height);
        c.a engine = start(holder, properties);
        long seconds = Long.getLong("seconds", 0);
        // Lets the face tick for the requested seconds of virtual time before the frame is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        if (zoneName != null) {
            // The default zone is not set before start, so the face first draws in the JVM's zone;
            // this switches it to the requested one.
            changeZone(zoneName);
        }
        boolean ambient = Boolean.getBoolean("ambient");
        if (ambient) {
            engine.a(true);
            // b(), the time tick, posts the ambient frame that is then saved.
            engine.b();
        }

        String out = System.getProperty("out", "target/face.png");
        try (FileOutputStream png = new FileOutputStream(out)) {
            // PNG is lossless, so a quality of 100 does not change the output.
            holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // The printed time adds the idled seconds to the start and drops fractions of a second;
        // frames counts every frame posted since start.
        System.out.printf("%dx%d at %s %s, %s, %d frames drawn, wrote %s%n", width, height,
                shown.plusSeconds(seconds).toLocalTime().withNano(0), zone, ambient ? "ambient" : "interactive",
                holder.frames, out);
    }
}
