/*
 * Binds views the way list adapters do. A FadeImageView hosted in an empty activity is rebound
 * mid-fade and must return to its placeholder. An ad PlaceView with only a link and a thumbnail is
 * populated into the business row layout and must load that thumbnail.
 */
package com.alridor.android.whereleb.views;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.TestBackend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** List rows drawn by the views, as the list screens' adapters bind and rebind them. */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Test
	public void aRowReboundWhileItsImageFadesInShowsThePlaceholder() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		FadeImageView image = new FadeImageView(screen);
		// A fixed 100 × 100 size gives the view bounds to draw into once the looper lays it out.
		screen.setContentView(image, new ViewGroup.LayoutParams(100, 100));
		shadowOf(Looper.getMainLooper()).idle();
		image.setPlaceHolderImage(R.drawable.placeholder);

		// The row's picture arrives and its fade starts drawing; then the row is bound to an
		// item whose picture is not cached yet.
		image.changeImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		// Drawing onto an off-screen canvas starts the fade, as a first frame on screen would.
		image.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
		image.resetImage(null);
		// Lets any work posted by the reset run before the placeholder is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, image.findViewById(R.id.ivPlaceHolder).getVisibility());
	}

	@Test
	public void anAdWithoutATitleGetsItsThumbnail() throws Exception {
		// The thumbnail is fetched over the web, which needs the profile that splashDone prepares.
		TestBackend.splashDone();
		PlaceView ad = new PlaceView(new JSONObject().put("link", "http://www.festival.example").put("thumburl", "img/featured/festival.png"), false, null);
		View row = Robolectric.buildActivity(Activity.class).setup().get().getLayoutInflater().inflate(R.layout.view_business, null);
		// populateView returns a Runnable, which is run here straight away.
		ad.populateView(row).run();
		final ImageView shown = (ImageView)row.findViewById(R.id.ivADImage).findViewById(R.id.ivImage);
		// Waits until the ImageView nested inside the ad image holds a bitmap.
		assertTrue(waitFor(() -> ((BitmapDrawable)shown.getDrawable()).getBitmap() != null));
	}
}
