/*
 * Forwards each scroll position of this ScrollView to a listener along with whether a finger is
 * down, and keeps the latest top offset. On finger lift it reports the fling velocity and that
 * offset through onScrollStop. A VelocityTracker is obtained on touch-down or on the first move,
 * and recycled after the up event.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ScrollView;

public class EMSScrollView extends ScrollView {
	
	public interface ScrollViewListener {
		void onScrollChanged(int scrollY, boolean activeScrolling);
		void onScrollStop(float velocity, int mLastY);
	}

	private ScrollViewListener scrollListener;
	
	public EMSScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean mActiveScrolling = false;
	
    public void setScrollListener(ScrollViewListener scrollListener) {
        this.scrollListener = scrollListener;
    }

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrollChanged(t, mActiveScrolling);
		}
		// Stored after the listener call, so onScrollStop receives the most recent top offset.
		mLastY = t;
	}
	
	private VelocityTracker mVelocityTracker;
	private int mLastY;
	    
	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		if (scrollListener != null) { 
			switch (ev.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	mActiveScrolling = true;
			        // A tracker that already exists is reused, and this down event is then not
			        // added to it.
			        if (mVelocityTracker == null) {
			            mVelocityTracker = VelocityTracker.obtain();
			            mVelocityTracker.addMovement(ev);
			        }
			        break;
			    case MotionEvent.ACTION_MOVE:
			        try {
			            mVelocityTracker.addMovement(ev);
			        } catch (NullPointerException x) {
			            mVelocityTracker = VelocityTracker.obtain();
			            mVelocityTracker.addMovement(ev);
			        }
			        break;
			    case MotionEvent.ACTION_UP:
			        if (mVelocityTracker != null) {
				    	mActiveScrolling = false;
			            // compute your velocity
			            mVelocityTracker.computeCurrentVelocity(1);
			            scrollListener.onScrollStop(-mVelocityTracker.getYVelocity(), mLastY);
			            mVelocityTracker.recycle();
			            // Nulling after recycle makes the next gesture obtain a fresh tracker
			            // instead of touching a pooled one.
			            mVelocityTracker = null;
			        }
			}
		}
		
		// super is called in every case, so scrolling works with or without a listener.
		return super.onTouchEvent(ev);
	}	
}
