/*
 * Stand-in for Fabric (crash reporting is not served here): takes the kits it is given and
 * reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
