/*
 * Switches between two views with a horizontal opening animation. The pair is fixed in the
 * constructor, so flipping back needs a second instance with the views swapped.
 */
package com.alridor.android.whereleb.lib;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Swaps two sibling views: the "from" view is hidden and the "to" view is shown, opening out
 * horizontally like a turned card.
 */
public class ViewFlipper {
	private View from = null;
	private View to = null;

	public ViewFlipper(View from, View to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Direction 1 opens the new view from its right edge and 2 from its left edge. The visibility
	 * is set at once, so callers can read which view is on screen while the animation still runs.
	 */
	public void Flip(int direction) {
		from.setVisibility(View.GONE);
		to.setVisibility(View.VISIBLE);

		// Any direction other than 1 pivots on the left edge; the width scales from 0 to full over
		// 300 ms while the height stays full.
		float pivotX = (direction == 1) ? 1f : 0f;
		ScaleAnimation anim = new ScaleAnimation(0f, 1f, 1f, 1f,
				Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(300);
		to.startAnimation(anim);
	}
}
