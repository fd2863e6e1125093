/*
 * Dialog click listener that finishes the EMPDisplayDialogActivity it was given, whichever button
 * was pressed.
 */
package com.valrofen.android.ui.util;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener {

  final EMPDisplayDialogActivity activity;

  FinishClickListener(EMPDisplayDialogActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    activity.finish();
  }

}
