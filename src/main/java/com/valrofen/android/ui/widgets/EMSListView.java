/*
 * Reports this list's vertical scroll offset to a listener, computing it as the adapter's offset
 * height for the first visible position minus the first child's top. Scroll notices arrive mainly
 * through a ViewTreeObserver listener registered at construction, and below API 16 also through
 * onScrollChanged. One observer notice can be suppressed with setIgnoreNextEvent. Touches feed a
 * VelocityTracker, and on finger lift the listener receives the negated Y velocity through
 * onScrollStop. Call detach() to unregister the observer listener.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.valrofen.android.ui.collections.EMPCollectionItemAdapter;
import com.rennozo.android.log.RennozoLog;

import java.lang.ref.WeakReference;

public class EMSListView extends ListView {
	private final static String TAG = EMSListView.class.getSimpleName();
	
	/**
	 * scrollY is the pixel offset from getScroll, fragmentId lets one listener tell lists apart,
	 * and activeScrolling is true from a touch-down until an up that finds a tracker.
	 */
	public interface ScrollViewListener {
		void onScrollChanged(int scrollY, Long fragmentId, boolean activeScrolling);
		void onScrollStop(float velocity, Long fragmentId, int mLastY);
	}

	private ScrollViewListener scrollListener;
	
	 /**
	  * Defaults to false, and while false onTouchEvent returns false without calling super, so the
	  * list neither scrolls by touch nor reports velocity.
	  */
	 private boolean eventsEnabled;
	 
	 public boolean isEventsEnabled() {
		 return eventsEnabled;
	}

	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	 /**
	  * Read and cleared by the observer callback, so setting it swallows exactly one observer
	  * scroll notice.
	  */
	 private boolean ignoreNextEvent;
	 
	 public boolean isIgnoreNextEvent() {
		 return ignoreNextEvent;
	 }

	 public void setIgnoreNextEvent(boolean ignoreNextEvent) {
		 this.ignoreNextEvent = ignoreNextEvent;
	 }

	public EMSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public EMSListView(Context context) {
		super(context);
		initialize();
	}

	private ViewTreeObserver obs;
	private ViewTreeObserver.OnScrollChangedListener scrollChangeListener;

	private void  initialize() {
	    // The observer's listener reaches the view only through this weak reference, so the
	    // registration does not keep the list reachable after it is gone.
	    final WeakReference<EMSListView> weakReference = new WeakReference<EMSListView>(this);
	    obs = getViewTreeObserver();
		scrollChangeListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                    EMSListView listView = weakReference.get();
                    if (listView != null) {
                    	if (!listView.isIgnoreNextEvent()) {
                    		listView.fireScrollEvent();
                    	}
                    	// Cleared after every callback, whether or not the event was skipped.
                    	listView.setIgnoreNextEvent(false);
                    }
            }
		};
		obs.addOnScrollChangedListener(scrollChangeListener);
	}
	
	public Long fragmentId;
	
    public void detach() {
    	log("detach", "rcall - fragmentId = " + fragmentId);
        // The observer is fetched again because the one saved at construction may no longer be
        // alive. Removing a listener from a dead ViewTreeObserver throws IllegalStateException,
        // hence the isAlive check.
        obs = getViewTreeObserver();
        if (obs != null) {
        	log("detach", "rcall - observer not null fragmentId = " + fragmentId);
            if (obs.isAlive()) {
            	log("detach", "rcall - observer is alive fragmentId = " + fragmentId);
                obs.removeOnScrollChangedListener(scrollChangeListener);
            }
            obs = null;
        }
    }
    
	/**
	 * With any set to true, every message is logged while fragmentId is set. Set any to false to
	 * log only the list whose fragmentId equals filter.
	 */
	private Long filter = Long.MAX_VALUE;
	private boolean any = true;
	
	private void log(String method, String msg) {
		if (fragmentId != null && (fragmentId.equals(filter) || any)) {
			RennozoLog.d(TAG, method, msg);
		}
	}
    
	private boolean mActiveScrolling = false;
	
	public void interruptScroll() {
		scrollBy(0, 0);
	}

	/**
	 * Returns 0 with no children or no adapter. The adapter must be an EMPCollectionItemAdapter,
	 * or the cast throws. For example, an offset height of 600 for the first visible row with that
	 * row's top at -40 gives 640.
	 */
	private int getScroll() {
        int pos = this.getFirstVisiblePosition();

        if (this.getChildCount() == 0) {
        	return 0;	
        }
        
        View child = this.getChildAt(0);

        if (child == null) {
			return 0;
		}
        
        EMPCollectionItemAdapter adapter = (EMPCollectionItemAdapter) this.getAdapter();
        
        if (adapter == null) {
			return 0;
		}
        
        return adapter.getOffsetHeight(pos) - child.getTop();
	}

	private void fireScrollEvent(int scrollY) {
		if (scrollListener != null) {
			// A new Long is passed, so the listener gets either null or its own boxed copy of the
			// id.
			scrollListener.onScrollChanged(scrollY, fragmentId == null ? null : new Long(fragmentId), mActiveScrolling);
		}
	}
	
	private void fireScrollEvent() {
		int scrollY = getScroll();
		fireScrollEvent(scrollY);
	}
	
	public void setScrollListener(ScrollViewListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// below API 16 scroll events are reported from here
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			fireScrollEvent();
		}
		// super runs after the listener has been notified.
		super.onScrollChanged(l, t, oldl, oldt);
	}

	private VelocityTracker mVelocityTracker;
	private int mLastY;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (eventsEnabled) {
			if (scrollListener != null) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// This flag rides along with every later scroll notice until an up event
					// clears it.
					mActiveScrolling = true;
					if (mVelocityTracker != null) {
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(ev);
					}
					break;

				case MotionEvent.ACTION_MOVE:
					try {
						// When no tracker exists yet, addMovement throws NullPointerException, and
						// the catch then creates the tracker on the first move.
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
						scrollListener.onScrollStop(-mVelocityTracker.getYVelocity(), fragmentId, mLastY);
					}
				}
			}

			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}
	
}
