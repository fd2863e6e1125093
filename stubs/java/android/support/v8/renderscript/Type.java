/*
 * Stand-in for RenderScript's Type: the size of a two-dimensional allocation.
 */
package android.support.v8.renderscript;

public class Type {
    final int width;
    final int height;

    Type(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return width;
    }

    public int getY() {
        return height;
    }
}
