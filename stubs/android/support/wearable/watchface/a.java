// Stand-in for the wearable support library's canvas watch face service (obfuscated name `a`).
// Its engine `a.a` is the engine `c.a` it inherits: Java allows no member class named `a` here.
package android.support.wearable.watchface;

public abstract class a extends c {

    /** Gives the engine. */
    public abstract c.a a();
}
