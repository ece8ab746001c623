package androidx.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the RenderScript support library's Allocation: a buffer of one Type, holding the
 * YUV bytes copied in or the ARGB pixels a script wrote.
 */
public class Allocation {
    public static final int USAGE_SCRIPT = 1;

    final Type type;
    byte[] bytes;
    int[] pixels;

    private Allocation(Type type) {
        this.type = type;
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        return new Allocation(type);
    }

    public void copyFrom(byte[] data) {
        bytes = data.clone();
    }

    /**
     * Copies only the pixels a script wrote; bytes from copyFrom are kept apart, unlike the
     * library's single shared buffer.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, type.x, 0, 0, type.x, type.y);
    }
}
