/*
 * Declares one accessor for the Bitmap that an implementing drawable holds.
 */
package com.valrofen.android.ui.widgets.imagezoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	Bitmap getBitmap();
}
