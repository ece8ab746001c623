package androidx.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library (androidx.renderscript, not served by any
 * registry): the context object that YuvHelper creates. Work runs in plain Java on the caller's
 * thread.
 */
public class RenderScript {
    /**
     * Ignores the context; the library sets up a RenderScript context from it.
     */
    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
