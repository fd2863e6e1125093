/*
 * Closes the image-view activity it was given whenever the view it listens to is clicked.
 */
package com.valrofen.android.ui.product;

import android.view.View;

class EMPImageViewCloseListener implements View.OnClickListener {
    final EMPImageViewActivity activity;

    EMPImageViewCloseListener(EMPImageViewActivity a) {
        this.activity = a;
    }

    @Override
    public void onClick(View view) {
        this.activity.finish();
    }
}
