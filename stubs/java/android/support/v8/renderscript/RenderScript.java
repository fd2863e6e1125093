/*
 * Stand-in for the RenderScript support library (Robolectric runs no RenderScript): a context
 * for the plain-Java allocations and scripts beside it.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Plain-Java allocations hold nothing native, so there is nothing to release. */
    public void destroy() {
    }
}
