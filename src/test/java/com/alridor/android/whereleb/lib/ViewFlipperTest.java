/*
 * Checks that ViewFlipper.Flip, called with 1 for one view order and with 2 for the reversed
 * order, leaves the second constructor view visible and the first one gone.
 */
package com.alridor.android.whereleb.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewFlipperTest {

	@Test
	public void flipShowsTheTargetAndHidesTheSourceInBothDirections() {
		// SearchResults reads the back list's visibility right after a flip.
		Context context = RuntimeEnvironment.getApplication();
		View front = new View(context);
		View back = new View(context);
		back.setVisibility(View.GONE);

		// back starts GONE, so the flip itself must make it visible. The checks follow without
		// idling the looper, so the change must be synchronous.
		new ViewFlipper(front, back).Flip(1);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(View.GONE, front.getVisibility());

		new ViewFlipper(back, front).Flip(2);
		assertEquals(View.VISIBLE, front.getVisibility());
		assertEquals(View.GONE, back.getVisibility());
	}
}
