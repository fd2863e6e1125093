/*
 * Slides a view between closed (scrollY 0) and open (scrollY = height minus the top-bar offset) by
 * driving its vertical scroll from touch. A touch listener feeds a gesture detector. Drags scroll
 * directly within those bounds; flings, taps and open/close calls start an OverScroller. run then
 * steps the scroller by reposting itself on the view until it finishes. A release after a drag
 * snaps to open or closed around a threshold, and each step reports a 0-to-1 fraction to an
 * optional ScrollListener.
 */
package com.valrofen.android.ui.collections;

import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.valrofen.android.R;
import com.rennozo.android.log.RennozoLog;

public class POVHelper implements Runnable {

    private final View mPov;
    /**
     * Top-bar height; view height minus this value is the largest scroll, meaning fully open.
     */
    private final int mOffset;
    /**
     * Scroll position that decides whether a release or tap opens or closes.
     */
    private final int mThreshold;
    private final OverScroller mScroller;
    private final GestureDetectorCompat mGestureDetector;
    private int mLastY = 0;

    /**
     * Length in milliseconds of every animated open or close.
     */
    private static final int DURATION = 750;

    // handle gestures for POV
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch below the visible bottom edge (height minus scrollY) is declined and passed
            // on to the view's own handling. Otherwise any running animation stops so the finger
            // takes over.
            if (e.getY() > (mPov.getHeight() - mPov.getScrollY())) {
                return false;
            }
            RennozoLog.d(POVHelper.class.getSimpleName(), "GestureDetector - onDown", "y=" + e.getY() + " scroll=" + mPov.getScrollY());
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the old position minus the new one, so an upward drag is positive and
            // raises scrollY, clamped to 0..height-offset. Example: height 1000, offset 100,
            // scrollY 880, distanceY 50 gives 930 > 900, so it scrolls by 20 to reach 900.
            if (distanceY < 0 && (mPov.getScrollY() + distanceY < 0)) {
                mPov.scrollBy(0, -mPov.getScrollY());
            } else if (distanceY > 0 && (mPov.getScrollY() + distanceY > (mPov.getHeight() - mOffset))) {
                mPov.scrollBy(0, (mPov.getHeight() - mOffset) - mPov.getScrollY());
            } else {
                mPov.scrollBy(0, (int) distanceY);
            }
            updateListener();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            RennozoLog.d(POVHelper.class.getSimpleName(), "GestureDetector", "onFling");
            mLastY = mPov.getScrollY();
            // Velocity is negated because an upward fling has negative velocityY but should raise
            // scrollY. A fling that would stop partway is replaced by a full animated open
            // (upward) or close (downward).
            mScroller.fling(0, mPov.getScrollY(), 0, (int) -velocityY, 0, 0, 0, mPov.getHeight() - mOffset);
            if (-velocityY > 0 && mScroller.getFinalY() < (mPov.getHeight() - mOffset)) {
                mScroller.forceFinished(true);
                mScroller.startScroll(0, mPov.getScrollY(), 0, mPov.getHeight() - mOffset - mPov.getScrollY(), DURATION);
            } else if (-velocityY < 0 && mScroller.getFinalY() > 0) {
                mScroller.forceFinished(true);
                mScroller.startScroll(0, mPov.getScrollY(), 0, -mPov.getScrollY(), DURATION);
            }
            // Starts the frame loop in run.
            mPov.post(POVHelper.this);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed tap toggles: a scroll under the threshold opens, otherwise closes.
            if (mPov.getScrollY() < mThreshold) {
                openPov();
            } else {
                closePov();
            }
            return true;
        }
    };
    private ScrollListener mScrollListener;

    public POVHelper(View pov) {
        mPov = pov;
        mOffset = (int) pov.getResources().getDimension(R.dimen.collections_top_bar_height);
        mThreshold = (int) pov.getResources().getDimension(R.dimen.pov_open_threshold);

        mScroller = new OverScroller(mPov.getContext());
        mGestureDetector = new GestureDetectorCompat(mPov.getContext(), mGestureListener);

        mPov.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // This runs before the detector sees the release. If the release turns into a
                // fling, onFling stops this snap and starts its own scroll.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && mScroller.isFinished()) {
                    if (mPov.getScrollY() > mThreshold) {
                        openPov();
                    } else {
                        closePov();
                    }
                }

                // The detector gets the event first; if it declines, the view's own touch handling
                // decides.
                if (mGestureDetector.onTouchEvent(motionEvent) || view.onTouchEvent(motionEvent)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void run() {
        // Each step applies the scroller's current y and reports it, and posts itself again only
        // while computeScrollOffset says the animation goes on.
        if (mScroller.isFinished()) {
            RennozoLog.d(POVHelper.class.getSimpleName(), "run", "scroll finished");
        } else {
            boolean more = mScroller.computeScrollOffset();
            int y = mScroller.getCurrY();
            mPov.scrollTo(0, y);
            updateListener();
            if (more) {
                mPov.post(this);
            }
        }
    }

    private void updateListener() {
        RennozoLog.d(POVHelper.class.getSimpleName(), "updateListener", "");
        if (mScrollListener != null) {
            RennozoLog.d(POVHelper.class.getSimpleName(), "updateListener", "update");
            // Reports scrollY divided by the full open range. Example: 450 / (1000 - 100) = 0.5.
            mScrollListener.onPovScrollChanged((float) mPov.getScrollY() / (float) (mPov.getHeight() - mOffset));
        }
    }

    public void openPov() {
        mScroller.forceFinished(true);
        mScroller.startScroll(0, mPov.getScrollY(), 0, mPov.getHeight() - mOffset - mPov.getScrollY(), DURATION);
        mPov.post(this);
    }

    /**
     * Without animation the view jumps straight to fully open, and the listener is not told.
     */
    public void openPov(boolean animate) {
        if (animate) {
            openPov();
        } else {
            mPov.setScrollY(mPov.getHeight() - mOffset);
        }
    }


    public void closePov() {
        mScroller.forceFinished(true);
        mScroller.startScroll(0, mPov.getScrollY(), 0, 0 - mPov.getScrollY(), DURATION);
        mPov.post(this);
    }

    /**
     * Without animation the view jumps straight to closed, and the listener is not told.
     */
    public void closePov(boolean animate) {
        if (animate) {
            closePov();
        } else {
            mPov.setScrollY(0);
        }
    }

    /**
     * Any scroll above zero, even a partial one, counts as open.
     */
    public boolean isOpen() {
        return mPov.getScrollY() > 0;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    public static interface ScrollListener {
        void onPovScrollChanged(float pos);
    }
}
