package com.photoview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The image viewer's pager. setLocked(true) stops paging. Zooming a page with two fingers can make
 * ViewPager throw "pointerIndex out of range"; such events are dropped instead of crashing.
 */
public class TrickyViewPager extends ViewPager {
	private boolean isLocked;

	public TrickyViewPager(Context context) {
		super(context);
	}

	public TrickyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked, the pager never takes the gesture, so the page keeps all touches and
		// swiping does nothing.
		if (isLocked)
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// The bad event is dropped, and the gesture goes on with the next one.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Locked, touches the pager got before still do not page.
		if (isLocked)
			return false;
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
}
