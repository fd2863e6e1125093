/*
 * Declares a single dispose() call for objects that release their own resources.
 */
package com.valrofen.android.ui.widgets.imagezoom.utils;

public interface IDisposable {
	void dispose();
}
