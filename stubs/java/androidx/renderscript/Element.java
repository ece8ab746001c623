package androidx.renderscript;

/**
 * Stand-in for the RenderScript support library's Element: only the factories YuvHelper calls.
 * The stand-in's conversion works from the allocations' sizes, so an Element carries no data.
 */
public class Element {
    public enum DataType { UNSIGNED_8 }

    public enum DataKind { PIXEL_YUV }

    /**
     * These factories ignore their arguments and return blank Elements, unlike the library's typed
     * ones.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }

    public static Element RGBA_8888(RenderScript rs) {
        return new Element();
    }

    public static Element createPixel(RenderScript rs, DataType dataType, DataKind dataKind) {
        return new Element();
    }
}
