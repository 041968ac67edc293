// Stand-in for the wearable support library's watch face style and its builder
// (obfuscated name `WatchFaceStyle.a`): the style holds the values it was given.
package android.support.wearable.watchface;

import android.content.Context;

/**
 * Keeps the context, a clone of the four integers and the flag that the chained builder setters
 * stored before a() built it.
 */
public class WatchFaceStyle {
    private final Context context;
    private final int[] values;
    private final boolean flag;

    private WatchFaceStyle(a builder) {
        context = builder.context;
        values = builder.values.clone();
        flag = builder.flag;
    }

    public static class a {
        private final Context context;
        private final int[] values = new int[4];
        private boolean flag;

        public a(Context context) {
            this.context = context;
        }

        public a a(int value) {
            values[0] = value;
            return this;
        }

        public a b(int value) {
            values[1] = value;
            return this;
        }

        public a c(int value) {
            values[2] = value;
            return this;
        }

        public a d(int value) {
            values[3] = value;
            return this;
        }

        public a a(boolean flag) {
            this.flag = flag;
            return this;
        }

        public WatchFaceStyle a() {
            return new WatchFaceStyle(this);
        }
    }
}
