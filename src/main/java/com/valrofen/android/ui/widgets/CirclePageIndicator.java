/*
 * Draws a row of dots centred in the view, one for each page of the attached pager's adapter, and
 * fills the dot of the current page. setViewPager records the pager and its current item and
 * registers this view for page changes. onPageSelected then updates the current index and redraws.
 * Without a pager or adapter nothing is drawn.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot a page of a pager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;
    private int mCurrent;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFill.setColor(Color.WHITE);
        mStroke.setColor(Color.GRAY);
        mStroke.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels: at density 3 the stroke is 6 px wide.
        mStroke.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFillColor(int color) {
        mFill.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        mCurrent = pager.getCurrentItem();
        // The pager holds a single listener here, so any listener it already had is replaced.
        pager.setOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float radius = 4 * getResources().getDisplayMetrics().density;
        float step = radius * 3;
        // Centres the row: at density 3 the radius is 12 px and the step is 36 px, so three dots
        // in a 300 px wide view start at (300 - 72) / 2 = 114 and sit at 114, 150 and 186.
        float left = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float x = left + i * step;
            if (i == mCurrent) {
                canvas.drawCircle(x, y, radius, mFill);
            }
            canvas.drawCircle(x, y, radius, mStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
