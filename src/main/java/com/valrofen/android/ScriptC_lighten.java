package com.valrofen.android;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * The app's "lighten" kernel: its dim pass lays a translucent white over each pixel, so text stays
 * readable on a blurred background.
 */
public class ScriptC_lighten extends ScriptC {
    private static final int WHITE_SHARE = 96;

    public ScriptC_lighten(RenderScript rs) {
        super(rs);
    }

    public void forEach_dim(Allocation in, Allocation out) {
        int[] pixels = new int[in.getType().getX() * in.getType().getY()];
        in.copyTo(pixels);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int result = pixel & 0xff000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int channel = (pixel >>> shift) & 0xff;
                result |= (channel + (255 - channel) * WHITE_SHARE / 255) << shift;
            }
            pixels[i] = result;
        }
        out.copyFrom(pixels);
    }
}
