/*
 * Opens the gas screen as the main screen does, with a place text and a float latitude and
 * longitude, then checks what it shows once the test backend has answered. The answer fills the
 * three fuel prices, the forecast sentence and the station markers. Tapping the first marker shows
 * its info window. Tapping that window starts a view intent for driving directions to the
 * station's coordinates, labelled with its title.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GasJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void setUp() {
		TestBackend.splashDone();
	}

	/**
	 * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
	 */
	private static String text(GasInformation gas, int id) {
		return ((TextView) gas.findViewById(id)).getText().toString();
	}

	@Test
	public void pricesForecastAndNearbyStationsWithDirections() throws Exception {
		// As WhereLeb's gas button opens it with a fix in Hamra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GasInformation.class);
		intent.putExtra("location", "near Hamra Beirut");
		intent.putExtra("lat", 33.8963f);
		intent.putExtra("lon", 35.4837f);
		GasInformation gas = Robolectric.buildActivity(GasInformation.class, intent).setup().get();
		GoogleMap map = ((SupportMapFragment) gas.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The screen loads without blocking the test thread, so the test waits for the first
		// marker before it reads any text; the price assertions below rely on the reply having
		// arrived by then.
		waitFor(() -> map.getMarkers().size() > 0);

		assertEquals(View.VISIBLE, gas.findViewById(R.id.rlGasContent).getVisibility());
		assertEquals("Super 98: 27000 LL.", text(gas, R.id.txtOctane98));
		assertEquals("Fuel 95: 26200 LL.", text(gas, R.id.txtOctane95));
		assertEquals("Mazout: 20100 LL.", text(gas, R.id.txtHeatingOil));
		assertEquals("A price increase of ~300 LL. is expected for next week!", text(gas, R.id.txtPriceChange));

		// All five stations are pinned, the one in Hamra first.
		assertEquals(5, map.getMarkers().size());
		Marker nearest = map.getMarkers().get(0);
		assertEquals("Cedar Fuel", nearest.getTitle());
		// Calls the listeners the screen registered on the map, as a tap would; the info window
		// must be shown before its click is tried.
		map.getOnMarkerClickListener().onMarkerClick(nearest);
		assertTrue(nearest.isInfoWindowShown());
		map.getOnInfoWindowClickListener().onInfoWindowClick(nearest);
		// Robolectric only records started activities, so the directions intent is read back from
		// the application's record.
		Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?daddr=33.8955,35.479 (Cedar Fuel)", directions.getDataString());
	}
}
