/*
 * Opens the home screen with only the network provider on and no fix, then expands its search box.
 * It follows the near suggestions through three states: loaded without Current Location, offering
 * it once a fix arrives, and withdrawing it when the provider is switched off. near() reads the
 * suggestion list after moving focus into the near field. Each state is awaited with waitFor and
 * then asserted, so a timeout fails with a clear message.
 */
package com.alridor.android.whereleb.lib;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.TestBackend;
import com.alridor.android.whereleb.WhereLeb;
import com.alridor.android.whereleb.data.Region;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandableSearchBoxTest {

	@Rule
	public TestBackend backend = new TestBackend();

	/** The near suggestions the box shows when its near field gets the focus. */
	private static List<String> near(ExpandableSearchBox box) {
		shadowOf(Looper.getMainLooper()).idle();
		// Focusing the search field first makes the near field gain focus anew on every call;
		// requesting focus on a view that already has it changes nothing.
		box.findViewById(R.id.edtRealSearch).requestFocus();
		box.findViewById(R.id.edtRealNear).requestFocus();
		// Each entry is cast to Region, so the list must hold only regions.
		ListAdapter adapter = ((ListView)box.findViewById(R.id.lstSuggestions)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Region)adapter.getItem(i)).getName());
		return names;
	}

	@Test
	public void currentLocationIsOfferedNearOnceAnAddressArrivesAndWithdrawnWhenLocationServicesGoOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLocationManager location = shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		WhereLeb screen = Robolectric.buildActivity(WhereLeb.class).setup().get();
		ExpandableSearchBox box = (ExpandableSearchBox)screen.findViewById(R.id.searchBox);
		box.findViewById(R.id.edtSearch).performClick();
		// Waits until regions fill the list, so the missing Current Location is not just the
		// result of an empty list.
		waitFor(() -> !near(box).isEmpty());
		assertFalse(near(box).contains("Current Location"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.8963);
		fix.setLongitude(35.4837);
		fix.setTime(System.currentTimeMillis());
		// Delivers the fix to registered listeners, unlike the setLastKnownLocation call used in
		// the home-screen tests.
		location.simulateLocation(fix);
		waitFor(() -> near(box).contains("Current Location"));
		assertTrue(near(box).contains("Current Location"));

		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		waitFor(() -> !near(box).contains("Current Location"));
		assertFalse(near(box).contains("Current Location"));
	}
}
