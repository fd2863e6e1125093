/*
 * Vertical expanding toolbar: four square image buttons stacked at the bottom of a frame, where
 * tapping the logo slides the back, filter and view-type buttons upward into a column and tapping
 * again slides them back. Clicks go through one onClick that switches on fixed view ids and
 * forwards to the optional OnToolbarListener. The view-type button cycles GRID, LIST, SHOP and
 * updates its icon. isOpen tracks which of the open and close animations runs next.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrofen.android.R;
import com.rennozo.android.log.RennozoLog;

public class EMPToolbar extends FrameLayout implements View.OnClickListener {

  /**
   * Fixed ids set on the children so onClick can tell them apart.
   */
  private static final int ID_LOGO = 77;
  private static final int ID_FILTER = 78;
  private static final int ID_VIEW = 79;
  private static final int ID_BACK = 80;

  public static enum ViewType {
    GRID,
    LIST,
    SHOP
  }

  public interface OnToolbarListener {
    public void onOpen();
    public void onClose();
    public void onBackClick();
    public void onFilterClick();
    public void onViewChanged(ViewType newViewType);
  }

  private ImageView mLogoView;
  private ImageView mViewTypeView;
  private ImageView mFilterView;
  private ImageView mBackView;

  private ViewType mViewType = ViewType.GRID;
  /**
   * Side length of each square button in pixels, from the toolbar dimension truncated to int; it
   * also sets the toolbar's own width and height.
   */
  private int mToolbarWidth;

  private OnToolbarListener mListener;

  private boolean isOpen;

  public EMPToolbar(Context context) {
    super(context);
    setup(context);
  }

  public EMPToolbar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    setup(context);
  }

  private void setup(Context context) {
    mToolbarWidth = (int) getContext().getResources().getDimension(R.dimen.toolbar);
    mLogoView = new ImageView(context);
    mBackView = new ImageView(context);
    mFilterView = new ImageView(context);
    mViewTypeView = new ImageView(context);

    // Order matters: FrameLayout draws later children on top, so the logo, added last, covers the
    // other buttons while they all sit collapsed at the bottom.
    setupView(mViewTypeView, ID_VIEW, R.drawable.ic_toolbar_grid_on);
    setupView(mFilterView, ID_FILTER, R.drawable.ic_toolbar_filter);
    setupView(mBackView, ID_BACK, R.drawable.ic_toolbar_back);
    setupView(mLogoView, ID_LOGO, R.drawable.ic_toolbar_logo);
  }

  private void setupView(final ImageView imageView, int id, int resId) {
    final LayoutParams params = new LayoutParams(mToolbarWidth, mToolbarWidth, Gravity.BOTTOM);
    imageView.setImageResource(resId);
    imageView.setLayoutParams(params);
    addView(imageView);
    imageView.setId(id);
    imageView.setOnClickListener(this);

    RennozoLog.d("EMPToolbar", "setupView", "child count=" + getChildCount());
    // The listener removes itself so it logs the laid-out width only once; returning false cancels
    // that one drawing pass.
    imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        RennozoLog.d("EMPToolbar", "setupView", "view width=" + imageView.getWidth());

        return false;
      }
    });
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int newWidth = mToolbarWidth;
    // Ignores the parent's specs and forces a column one button wide and four buttons tall, room
    // for all four when open.
    int newHeight = newWidth * 4;
    int newWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
    int newHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
    super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case ID_LOGO:
        if (isOpen) {
          closeToolbar();
        } else {
          openToolbar();
        }
        break;
      case ID_FILTER:
        if (mListener != null) {
          mListener.onFilterClick();
        }
        break;
      case ID_VIEW:
        // Cycles GRID → LIST → SHOP → GRID; the icon shows the newly selected type.
        switch (mViewType) {
          case GRID:
            mViewTypeView.setImageResource(R.drawable.ic_toolbar_list_on);
            mViewType = ViewType.LIST;
            break;
          case LIST:
            mViewTypeView.setImageResource(R.drawable.ic_toolbar_shop_on);
            mViewType = ViewType.SHOP;
            break;
          case SHOP:
            mViewTypeView.setImageResource(R.drawable.ic_toolbar_grid_on);
            mViewType = ViewType.GRID;
        }
        if (mListener != null) {
          mListener.onViewChanged(mViewType);
        }
        break;
      case ID_BACK:
        if (mListener != null) {
          mListener.onBackClick();
        }
        // Back closes the toolbar after notifying, so the buttons collapse on every back tap.
        closeToolbar();
        break;
    }
  }

  private void openToolbar() {
    if (mListener != null) {
      mListener.onOpen();
    }

    isOpen = true;

    // Each button moves up by its slot times the button size, with staggered delays; with a 48 px
    // button, back goes to −48, filter to −96 and view type to −144, filling the 192 px column
    // above the logo.
    mBackView.animate()
        .translationY(-mToolbarWidth)
        .setDuration(250);
    mFilterView.animate()
        .translationY(-mToolbarWidth * 2)
        .setDuration(300)
        .setStartDelay(50);
    mViewTypeView.animate()
        .translationY(-mToolbarWidth * 3)
        .setDuration(350)
        .setStartDelay(100);
  }

  private void closeToolbar() {
    if (mListener != null) {
      mListener.onClose();
    }

    isOpen = false;

    // Translation 0 returns each button under the logo at the bottom.
    mBackView.animate()
        .translationY(0)
        .setDuration(250);
    mFilterView.animate()
        .translationY(0)
        .setDuration(250)
        .setStartDelay(50);
    mViewTypeView.animate()
        .translationY(0)
        .setDuration(250)
        .setStartDelay(100);
  }

  public void setOnToolbarListener(OnToolbarListener listener) {
    mListener = listener;
  }
}
