// Stand-in for the wearable support library's watch face service (obfuscated name `c`), which no
// registry here serves: only the members that MyWatchFace calls or overrides.
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class c extends WallpaperService {

    /** Gives the engine. */
    public abstract a b();

    /** The engine: the host drives it, and it draws into the SurfaceHolder handed to onCreate. */
    public abstract class a extends WallpaperService.Engine {
        private SurfaceHolder holder;
        private boolean visible;
        private WatchFaceStyle style;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /** Keeps the visibility the host reports, since no wallpaper connection sets it here. */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        /** The host's properties: low_bit_ambient, burn_in_protection. */
        public void a(Bundle properties) {
        }

        /** Ambient mode turned on or off. */
        public void a(boolean inAmbientMode) {
        }

        /** The time tick, each minute in ambient mode. */
        public void b() {
        }

        public void a(WatchFaceStyle style) {
            this.style = style;
        }

        /** Draws one frame. */
        public abstract void a(Canvas canvas, Rect bounds);

        /** Draws one frame now into the holder, with the holder's frame as bounds. */
        public void a() {
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    a(canvas, holder.getSurfaceFrame());
                } finally {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
