package androidx.renderscript;

/**
 * Stand-in for the RenderScript support library's YUV-to-RGB intrinsic: converts the NV21 input
 * (a Y plane, then interleaved V and U at half resolution) to opaque ARGB pixels with the BT.601
 * formulas.
 */
public class ScriptIntrinsicYuvToRGB {
    private Allocation input;

    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element element) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * Converts at once on the calling thread, always as NV21, and ignores the Element given to
     * create; the library queues the kernel instead.
     */
    public void forEach(Allocation output) {
        int w = input.type.x;
        int h = input.type.y;
        byte[] yuv = input.bytes;
        int[] argb = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int y = (yuv[row * w + col] & 0xff) - 16;
                int vu = w * h + (row / 2) * w + (col & ~1);
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int c = 1192 * Math.max(y, 0);
                argb[row * w + col] = 0xff000000 | clamp(c + 1634 * v) << 16 | clamp(c - 833 * v - 400 * u) << 8 | clamp(c + 2066 * u);
            }
        }
        output.pixels = argb;
    }

    /** From 10-bit fixed point to 0..255. */
    private static int clamp(int value) {
        return Math.min(Math.max(value >> 10, 0), 255);
    }
}
