package com.alridor.android.whereleb.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alridor.android.whereleb.Configuration;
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
		box.findViewById(R.id.edtRealSearch).requestFocus();
		box.findViewById(R.id.edtRealNear).requestFocus();
		ListAdapter adapter = ((ListView)box.findViewById(R.id.lstSuggestions)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((Region)adapter.getItem(i)).getName());
		return names;
	}

	/** Whether "Current Location" is offered near, once it is as expected or after 5 s. */
	private static boolean offersCurrentLocation(ExpandableSearchBox box, boolean expected) throws InterruptedException {
		for (int i = 0; i < 50 && near(box).contains("Current Location") != expected; i++)
			Thread.sleep(100);
		return near(box).contains("Current Location");
	}

	@Test
	public void currentLocationIsOfferedNearOnceAnAddressArrivesAndWithdrawnWhenLocationServicesGoOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Configuration.LoadConfig(app.getResources().getDisplayMetrics(), app, new Handler(Looper.getMainLooper()), true);
		ShadowLocationManager location = shadowOf((LocationManager)app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		WhereLeb screen = Robolectric.buildActivity(WhereLeb.class).setup().get();
		ExpandableSearchBox box = (ExpandableSearchBox)screen.findViewById(R.id.searchBox);
		box.findViewById(R.id.edtSearch).performClick();
		for (int i = 0; i < 50 && near(box).isEmpty(); i++)
			Thread.sleep(100);
		assertFalse(near(box).contains("Current Location"));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.8963);
		fix.setLongitude(35.4837);
		fix.setTime(System.currentTimeMillis());
		location.simulateLocation(fix);
		assertTrue(offersCurrentLocation(box, true));

		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(offersCurrentLocation(box, false));
	}
}
