/*
 * Draws an analog watch face on a black background: a white ring and two white rounded-bar hands
 * for hours and minutes. The service hands out a new WatchFaceEngine from each of its factory
 * methods. The engine creates its paints in onCreate and sizes every shape from the surface in
 * onSurfaceChanged, so onCreate must run first. Each frame reads the shared calendar to derive the
 * hand angles. While the face is visible and not ambient, EngineHandler runs a self-rescheduling
 * message chain aligned to whole seconds, and a time-zone receiver stays registered only while the
 * face is visible.
 */
package com.torbezo.simple1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.support.wearable.watchface.c;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyWatchFace extends android.support.wearable.watchface.a {

    /**
     * One second (1000 ms), used both as the tick period and as the modulus that aligns each tick
     * to a second boundary.
     */
    private static final long UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public android.support.wearable.watchface.a.a a() {
        // Each factory method builds a fresh engine, so no engine state is shared between calls.
        return newEngine();
    }

    @Override
    public c.a b() {
        return newEngine();
    }

    public WatchFaceEngine newEngine() {
        return new WatchFaceEngine();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return newEngine();
    }

    private class WatchFaceEngine extends android.support.wearable.watchface.a.a {
        private static final int MSG_UPDATE_TIME = 0;

        /** Handler to update time every second in interactive mode. */
        private final Handler updateTimeHandler = new EngineHandler(this);
        /** Receiver to update the time every time the timezone changes. */
        private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the default zone so the next frame's calendar fields, and so the hand
                // angles, follow the new zone.
                calendar.setTimeZone(TimeZone.getDefault());
                a();
            }
        };
        /** Flag to indicate if the {@link #timeZoneReceiver} is registered. */
        private boolean registeredTimeZoneReceiver = false;

        /** The current time. */
        private long currentTimeMillis;
        /** Graphic objects and their properties for the various elements of the watch face. */
        private Calendar calendar;
        private Paint hourPaint;
        private Paint minutePaint;
        private Paint innerRingPaint;
        private Paint outerRingPaint;
        /** Flag to indicate if the watch is in ambient mode or not. */
        private boolean inAmbientMode;

        /** In ambient mode, do we turn the anti alias on or off. */
        private boolean lowBitAmbient;
        /** Are we in burn-in protection ambient mode. */
        private boolean burnInProtection;
        /** Values used to calculate the size of watch face elements. */
        private float scale;
        private float centerX;
        private float centerY;
        private float minSideRadius;
        private float ringRadius;
        private float ringStrokeOffset;
        private float strokeWidth;
        /**
         * Hand lengths and corner radii, as fractions of the minSideRadius.
         */
        private float hourHandLength;
        private float hourCornerRadius;
        private float minuteHandLength;
        private float minuteCornerRadius;
        /**
         * Bounds of the hands before they are rotated and drawn to the canvas.
         */
        private float hourLeft;
        private float hourRight;
        private float hourTop;
        private float hourBottom;
        private float minuteLeft;
        private float minuteRight;
        private float minuteTop;
        private float minuteBottom;
        /** The current time values and the angles (in degrees) of the hands. */
        private float seconds; // will only tick from 0 - 59
        private float minutes; // will only tick from 0 - 59 + anything from seconds ticking over
        private float minuteAngle;
        private float hoursWithMinutes;
        private float hourAngle;
        private float innerRingRadius;
        private float outerRingRadius;

        @Override
        public void a(Canvas canvas, Rect bounds) {
            // The calendar is refreshed from the clock on every frame, so angles never depend on
            // how regularly frames arrive.
            currentTimeMillis = System.currentTimeMillis();
            calendar.setTimeInMillis(currentTimeMillis);

            // Seconds, will be between 0 and < 60
            seconds = calendar.get(Calendar.SECOND);

            // Minutes including the fraction from the seconds, will be between 0 and < 60
            minutes = calendar.get(Calendar.MINUTE);
            // Folds seconds into minutes so the minute hand sweeps smoothly; at 10:30:15 minutes
            // becomes 30.25 and minuteAngle 181.5 degrees.
            minutes += seconds * (1 / 60f);

            // Angle of the minute hand.
            minuteAngle = minutes * 6f;

            // Hours including the fraction from the minutes.
            hoursWithMinutes = calendar.get(Calendar.HOUR);
            // Calendar.HOUR runs 0 to 11, so hourAngle stays below 360; at 10:30:15
            // hoursWithMinutes is about 10.504 and hourAngle about 315.1 degrees.
            hoursWithMinutes += minutes * (1 / 60f);

            // Angle of the hour hand.
            hourAngle = hoursWithMinutes * 30f;

            // Draw everything to the screen.
            if(inAmbientMode) {
                canvas.drawColor(Color.BLACK);
            }
            else {
                canvas.drawColor(Color.BLACK);
            }

            // In the filled styles, the black inner disc painted over the white outer disc leaves
            // a white ring; with the 320 px example that band spans radii 128 to 144. In the
            // burn-in style both paints stroke, giving two thin circles.
            canvas.drawCircle( centerX, centerY, outerRingRadius, outerRingPaint);
            canvas.drawCircle(centerX, centerY, innerRingRadius, innerRingPaint);

            // The save here is paired with the restore below, so both hand rotations are undone
            // before the next frame.
            canvas.save();
            // Hand rectangles are built pointing straight up from the centre, so rotating the
            // canvas about the centre turns them to their angles.
            canvas.rotate(hourAngle, centerX, centerY);
            canvas.drawRoundRect(hourLeft, hourTop, hourRight, hourBottom, hourCornerRadius, hourCornerRadius, hourPaint);

            // The canvas is already turned by hourAngle, so rotating by the difference leaves a
            // total rotation of exactly minuteAngle.
            canvas.rotate(minuteAngle - hourAngle, centerX, centerY);
            canvas.drawRoundRect(minuteLeft, minuteTop, minuteRight, minuteBottom, minuteCornerRadius, minuteCornerRadius, minutePaint );

            canvas.restore();
        }

        @Override
        public void a(Bundle properties) {
            super.a(properties);
            // Both flags default to false when the bundle lacks the key, which keeps full
            // anti-aliasing and filled ambient shapes.
            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            burnInProtection = properties.getBoolean("burn_in_protection", false);
        }

        @Override
        public void a(boolean inAmbientMode) {
            super.a(inAmbientMode);
            // The flag must be stored before updatePaints and updateTimer, since both read it.
            this.inAmbientMode = inAmbientMode;
            updatePaints();
            updateTimer();
        }

        @Override
        public void b() {
            super.b();
            a();
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Set the watch face style.
            a( new WatchFaceStyle.a(MyWatchFace.this)
                    .d(3)
                    .a(1)
                    .c(1)
                    .b(0)
                    .a(false).a() );
            calendar = Calendar.getInstance();

            // The four paints are created once here; onSurfaceChanged sets their stroke widths and
            // therefore must come after this method.
            hourPaint = new Paint();

            minutePaint = new Paint();

            innerRingPaint = new Paint();

            outerRingPaint = new Paint();

            // Set paint style.
            applyInteractivePaintStyle();

            // Anti-aliasing starts on; updatePaints turns it off only for low-bit displays in
            // ambient mode.
            applyAntiAlias(true);
        }

        private void applyAntiAlias(boolean antiAliasOn) {
            hourPaint.setAntiAlias(antiAliasOn);
            minutePaint.setAntiAlias(antiAliasOn);
            innerRingPaint.setAntiAlias(antiAliasOn);
            outerRingPaint.setAntiAlias(antiAliasOn);
        }

        /**
         * Re-selects style and anti-aliasing from the current mode and the flags read from the
         * properties bundle, so it must run after those flags are set.
         */
        private void updatePaints() {
            if(inAmbientMode) {
                applyAmbientPaintStyle();
            } else {
                applyInteractivePaintStyle();
            }
            if ((lowBitAmbient) && (inAmbientMode)) {
                applyAntiAlias(false);
            } else {
                applyAntiAlias(true);
            }
        }

        /**
         * With burn-in protection every shape is outlined instead of filled, so fewer pixels stay
         * lit; otherwise the style matches the interactive one.
         */
        private void applyAmbientPaintStyle() {
            if (burnInProtection) {
                hourPaint.setStyle(Paint.Style.STROKE);
                hourPaint.setColor(Color.WHITE);
                minutePaint.setStyle(Paint.Style.STROKE);
                minutePaint.setColor(Color.WHITE);
                innerRingPaint.setStyle(Paint.Style.STROKE);
                innerRingPaint.setColor(Color.WHITE);
                outerRingPaint.setStyle(Paint.Style.STROKE);
                outerRingPaint.setColor(Color.WHITE);
            } else {
                hourPaint.setStyle(Paint.Style.FILL);
                hourPaint.setColor(Color.WHITE);
                minutePaint.setStyle(Paint.Style.FILL);
                minutePaint.setColor(Color.WHITE);
                innerRingPaint.setStyle(Paint.Style.FILL);
                innerRingPaint.setColor(Color.BLACK);
                outerRingPaint.setStyle(Paint.Style.FILL);
                outerRingPaint.setColor(Color.WHITE);
            }
        }


        private void applyInteractivePaintStyle() {

            hourPaint.setStyle(Paint.Style.FILL);
            hourPaint.setColor(Color.WHITE);
            minutePaint.setStyle(Paint.Style.FILL);
            minutePaint.setColor(Color.WHITE);
            innerRingPaint.setStyle(Paint.Style.FILL);
            innerRingPaint.setColor(Color.BLACK);
            outerRingPaint.setStyle(Paint.Style.FILL);
            outerRingPaint.setColor(Color.WHITE);
        }

        /**
         * The flag keeps registration and unregistration strictly paired; Android throws
         * IllegalArgumentException when unregistering a receiver that is not registered.
         */
        private void registerTimeZoneReceiver() {
            if (!registeredTimeZoneReceiver) {
                registeredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                MyWatchFace.this.registerReceiver(timeZoneReceiver, filter);
            }
        }

        private void unregisterTimeZoneReceiver() {
            if (registeredTimeZoneReceiver) {
                registeredTimeZoneReceiver = false;
                MyWatchFace.this.unregisterReceiver(timeZoneReceiver);
            }
        }

        /**
         * Clearing pending messages first means at most one tick chain exists; a new one starts
         * immediately only when the timer should run.
         */
        private void updateTimer() {
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                updateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            return isVisible() && !inAmbientMode;
        }

        /**
         * The next tick is delayed to the next whole second: at a time ending in 234 ms the delay
         * is 1000 - 234 = 766 ms. The chain ends on its own once the face becomes hidden or
         * ambient.
         */
        private void handleTimeTick() {
            a();
            if (shouldTimerBeRunning()) {
                long currentTimeMillis = System.currentTimeMillis();
                long delayMs = UPDATE_INTERVAL_MS - (currentTimeMillis % UPDATE_INTERVAL_MS);
                updateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }


        @Override
        public void onDestroy() {
            // Pending ticks are dropped before teardown so the handler does not call back into a
            // destroyed engine.
            updateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // All geometry scales from the shorter half-side. For a 320 x 320 surface: centre 160,
            // minSideRadius 160, scale 1, hour hand 69.3, minute hand 104, corner radii 8, ring
            // radius 136, stroke 2.4.
            centerX = width / 2f;
            centerY = height / 2f;

            // Find the side length radius based on the minimum of the centerX or centerY.
            minSideRadius = Math.min(centerX, centerY);
            scale = minSideRadius / 160f;

            hourHandLength = minSideRadius * 0.43333334f;
            hourCornerRadius = minSideRadius * 0.05f;

            minuteHandLength = minSideRadius * 0.65f;
            minuteCornerRadius = minSideRadius * 0.05f;

            ringRadius = minSideRadius * 0.85f;
            ringStrokeOffset = minSideRadius * 0.05f;
            strokeWidth = 2.3999999f * scale;

            // Each hand is a bar twice its corner radius wide, extending from one corner radius
            // below the centre to its length plus a corner radius above it; for the 320 px hour
            // hand that is left 152, right 168, top about 82.7, bottom 168.
            hourLeft = centerX - hourCornerRadius;
            hourRight = centerX + hourCornerRadius;
            hourTop = centerY - hourHandLength - hourCornerRadius;
            hourBottom = centerY + hourCornerRadius;

            minuteLeft = centerX - minuteCornerRadius;
            minuteRight = centerX + minuteCornerRadius;
            minuteTop = centerY - minuteHandLength - minuteCornerRadius;
            minuteBottom = centerY + minuteCornerRadius;

            // The two circle radii straddle ringRadius by the offset, 128 and 144 in the 320 px
            // example.
            innerRingRadius = ringRadius - ringStrokeOffset;
            outerRingRadius = ringRadius + ringStrokeOffset;

            // Stroke width only shows on paints in STROKE style, which happens in burn-in ambient
            // mode.
            hourPaint.setStrokeWidth(strokeWidth);
            minutePaint.setStrokeWidth(strokeWidth);

            innerRingPaint.setStrokeWidth(strokeWidth);
            outerRingPaint.setStrokeWidth(strokeWidth);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // On becoming visible the zone is refreshed, since zone changes while hidden were not
            // received.
            if (visible) {
                registerTimeZoneReceiver();
                calendar.setTimeZone(TimeZone.getDefault());
                a();
            } else {
                unregisterTimeZoneReceiver();
            }
            // Runs in both branches so hiding stops the tick chain and showing restarts it when
            // not ambient.
            updateTimer();
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the engine alive; if the engine
     * has been collected the message is ignored.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<WatchFaceEngine> engineRef;

        public EngineHandler(WatchFaceEngine engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            WatchFaceEngine engine = engineRef.get();
            if (engine != null) {
                switch (msg.what) {
                    case WatchFaceEngine.MSG_UPDATE_TIME:
                        engine.handleTimeTick();
                        break;
                }
            }
        }
    }
}
