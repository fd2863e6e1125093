/*
 * Holds one category row's views and data, kept in the row's tag by EMPCategoryAdapter.
 */
package com.valrofen.android.ui.category;

import android.view.View;

import com.valrofen.android.ui.widgets.EllipsizingTextView;

public class EMSCategoryViewHolder {
    public EllipsizingTextView text;
    public View arrow;
    public View select;
    public String originalText;
    public long categoryId;
}
