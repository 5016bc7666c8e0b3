/*
 * ViewPager that stops intercepting touch events while zoom mode is set, so they reach the child
 * view instead of starting a page swipe. With zoom mode off, paging works as usual.
 */
package com.belrebex.catcheye;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GLPager extends ViewPager {
	private boolean _zoomMode = false;
	
	public GLPager(Context context) {
		super(context);
	}

	public GLPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(_zoomMode) return false;
		
		return super.onInterceptTouchEvent(ev);
	}
	
	public void setZoomMode(boolean mode)
	{
		_zoomMode = mode;
	}

}
