/*
 * A ViewPager whose swiping can be switched off. While disabled, both touch handlers return false
 * without passing the event on, so the pager neither takes touches from its children nor changes
 * page. An exception thrown by the superclass handlers is printed and treated as not handled.
 */
package com.valrofen.android.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EMSViewPager extends ViewPager {

	public EMSViewPager(Context context) {
		super(context);
	}
	
	public EMSViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean bResult = false;
		try {
			if (!this.mSwipingDisabled) {
				bResult = super.onInterceptTouchEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = false;
		try {
			if (!this.mSwipingDisabled) {
				bResult = super.onTouchEvent(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}

	/**
	 * Defaults to false, so swiping is on until setSwipingDisabled(true) is called.
	 */
	private boolean mSwipingDisabled = false;
	
	public boolean isSwipingDisabled() {
		return mSwipingDisabled;
	}

	public void setSwipingDisabled(boolean value) {
		this.mSwipingDisabled = value;
	}

}
