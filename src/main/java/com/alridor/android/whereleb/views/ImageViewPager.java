/*
 * Lets zoomable images inside a pager pan before the pager changes pages, by overriding the check
 * ViewPager makes before it takes over a horizontal drag.
 */
package com.alridor.android.whereleb.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * ViewPager for zoomable images: a zoomed ImageViewTouch page pans first, and the pager turns the
 * page only once the image cannot move further that way.
 */
public class ImageViewPager extends ViewPager {

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Returning true keeps the drag with the image; checkV, x and y are not consulted for
		// these views.
		if (v instanceof ImageViewTouch) {
			return ((ImageViewTouch) v).canScroll(dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
