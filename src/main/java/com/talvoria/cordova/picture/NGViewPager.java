/*
 * Ignores all touch handling while locked, so the pager neither intercepts nor consumes swipes,
 * and touches reach its children unhindered.
 */
package com.talvoria.cordova.picture;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** The picture viewer's pager: while locked, touches do not page. */
public class NGViewPager extends ViewPager {
	private boolean locked = false;

	public NGViewPager(Context context) {
		super(context);
	}

	public NGViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false without asking the super class leaves the event to the child views;
		// unlocking restores normal paging from the next event.
		return !locked && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !locked && super.onTouchEvent(event);
	}
}
