/*
 * Exercises the static Configuration helpers under Robolectric: phone-number cleanup, how repeated
 * LoadConfig calls treat the handler and metrics they are given, and the text getDealTimeRemaining
 * builds for an expiry given in epoch seconds. The time tests first load the configuration through
 * load(), and their expected strings come from the application's own resources, so the checks hold
 * for whatever the resource texts say.
 */
package com.alridor.android.whereleb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	/**
	 * Loads the configuration as a screen does, with the last argument true, and returns the
	 * application so a test can read the resource strings it expects to see.
	 */
	private Context load() {
		Context app = RuntimeEnvironment.getApplication();
		Configuration.LoadConfig(new DisplayMetrics(), app, new Handler(Looper.getMainLooper()), true);
		return app;
	}

	@Test
	public void formatPhoneNumberKeepsOnlyDigitsAndALeadingPlus() {
		assertEquals("+9611234567", Configuration.formatPhoneNumber(" +961 (1) 234-567"));
		// A plus that is not the first character is dropped along with the other non-digits.
		assertEquals("9611", Configuration.formatPhoneNumber("961+1"));
	}

	@Test
	public void serviceAndWidgetLoadsKeepTheScreensHandlerAndMetrics() {
		Context app = RuntimeEnvironment.getApplication();
		DisplayMetrics metrics = new DisplayMetrics();
		Handler screenHandler = new Handler(Looper.getMainLooper());

		Configuration.LoadConfig(metrics, app, screenHandler, true);
		// The later calls pass false, one with null metrics and handler and one with a new
		// handler; neither may replace what the first call set.
		Configuration.LoadConfig(null, app, null, false);
		Configuration.LoadConfig(null, app, new Handler(Looper.getMainLooper()), false);

		assertSame(screenHandler, Configuration.getAppHandler());
		assertSame(metrics, Configuration.metrics);
		assertSame(app, Configuration.getAppContext());
		assertTrue(Configuration.HOSTNAME.endsWith("/"));
	}

	@Test
	public void pastExpiryGivesDealExpired() {
		Context app = load();
		// Divided down to seconds, the unit getDealTimeRemaining takes.
		long now = System.currentTimeMillis() / 1000;
		assertEquals(app.getString(R.string.deal_expired), Configuration.getDealTimeRemaining(now - 60));
	}

	@Test
	public void moreThanADayLeftShowsDaysAndHours() {
		Context app = load();
		long now = System.currentTimeMillis() / 1000;
		// Two days, three hours and a 30-second margin, so the few seconds before the call runs
		// cannot drop the text to 2 days 2 hours 59 minutes.
		String text = Configuration.getDealTimeRemaining(now + 2 * 86400 + 3 * 3600 + 30);
		assertTrue(text, text.startsWith(app.getString(R.string.deal_time_remaining)));
		assertTrue(text, text.contains(" 2 " + app.getString(R.string.aboutme_days)));
		assertTrue(text, text.contains(" 3 " + app.getString(R.string.aboutme_hours)));
	}

	@Test
	public void lessThanADayLeftShowsHoursAndMinutes() {
		Context app = load();
		long now = System.currentTimeMillis() / 1000;
		// Five hours ten minutes plus the same 30-second margin, so the minutes still read 10 when
		// the call runs.
		String text = Configuration.getDealTimeRemaining(now + 5 * 3600 + 10 * 60 + 30);
		assertTrue(text, text.contains(" 5 " + app.getString(R.string.aboutme_hours)));
		assertTrue(text, text.contains(" 10 " + app.getString(R.string.aboutme_minutes)));
	}
}
