/*
 * Stand-in for RenderScript's Element: only 8-bit RGBA pixels, kept as ARGB ints.
 */
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
