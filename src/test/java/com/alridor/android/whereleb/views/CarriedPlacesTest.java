/*
 * Runs against the launched app using PlaceJobsTest's helpers. One test opens a found place's
 * details, closes them, and checks that the place in the result intent, and a copy rebuilt from
 * its JSON, both keep all three phone numbers. The other test builds a cinema intent by hand and
 * checks that both the cinema and its referral come through delivered.
 */
package com.alridor.android.whereleb.views;

import static com.alridor.android.whereleb.PlaceJobsTest.delivered;
import static com.alridor.android.whereleb.PlaceJobsTest.found;
import static com.alridor.android.whereleb.PlaceJobsTest.launchApp;
import static com.alridor.android.whereleb.PlaceJobsTest.open;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.TestBackend;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Places handed from screen to screen in parcels, and kept as JSON. */
@RunWith(RobolectricTestRunner.class)
public class CarriedPlacesTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void openApp() throws Exception {
		launchApp();
	}

	@Test
	public void aPlaceBackFromItsDetailsKeepsAllItsPhones() throws Exception {
		final PlaceDetails screen = open(PlaceDetails.class, "business", found("Zaatar Terrace"));
		// The social row becoming visible is taken to mean the details have loaded, so the screen
		// is finished only after that.
		assertTrue(waitFor(() -> screen.findViewById(R.id.llSocial).getVisibility() == View.VISIBLE));
		screen.finish();
		PlaceView back = delivered(shadowOf(screen).getResultIntent()).getParcelableExtra("business");
		assertEquals(3, back.getPhones().length);
		// The toJSONObject round trip through the JSON constructor must keep all three phones as
		// well.
		assertEquals(3, new PlaceView(back.toJSONObject()).getPhones().length);
	}

	@Test
	public void aCinemaMissingFromTheMoviesFeedOpensWithItsReferral() throws Exception {
		// As a list click hands on a cinema place that has no shows in the movies feed.
		Bundle b = new Bundle();
		// ID 149 with zero coordinates and a null fourth argument: a bare place with nothing but
		// search data.
		b.putParcelable("cinema", new CinemaView(new PlaceView(149, "Cine Nouveau", "Verdun, Beirut", null, 0f, 0f, "Cinemas")));
		b.putString("ref", "search");
		Intent sent = new Intent(RuntimeEnvironment.getApplication(), CinemaDetails.class).putExtras(b);
		Intent got = delivered(sent);
		assertEquals("Cine Nouveau", ((CinemaView)got.getParcelableExtra("cinema")).getTitle());
		assertEquals("search", got.getStringExtra("ref"));
	}
}
