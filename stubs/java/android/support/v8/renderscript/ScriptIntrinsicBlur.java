/*
 * Stand-in for RenderScript's ScriptIntrinsicBlur: a box blur of the given radius over each colour
 * channel.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * Any radius is accepted here, where the library throws for a radius not above 0 or above 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /**
     * A plain box average clamped at the edges replaces the library's Gaussian blur.
     */
    public void forEach(Allocation output) {
        int width = input.type.width;
        int height = input.type.height;
        int r = Math.round(radius);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] sum = new int[4];
                int count = 0;
                for (int yy = Math.max(0, y - r); yy <= Math.min(height - 1, y + r); yy++) {
                    for (int xx = Math.max(0, x - r); xx <= Math.min(width - 1, x + r); xx++) {
                        int pixel = input.pixels[yy * width + xx];
                        for (int c = 0; c < 4; c++) {
                            sum[c] += (pixel >>> (c * 8)) & 0xff;
                        }
                        count++;
                    }
                }
                int blurred = 0;
                for (int c = 0; c < 4; c++) {
                    blurred |= (sum[c] / count) << (c * 8);
                }
                output.pixels[y * width + x] = blurred;
            }
        }
    }
}
