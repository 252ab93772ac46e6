/*
 * Starts Splash as on a first run and checks which screens it launches, in order. Its nextStarted
 * helper is shared with the other tests here to read started screens one at a time, newest first.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Rule
	public TestBackend backend = new TestBackend();

	/**
	 * Runs the main looper until the screen under test starts another one, for at most 10 s, and
	 * gives the newest screen started.
	 */
	static Intent nextStarted() throws InterruptedException {
		// A one-slot array lets the lambda hand out the intent it polled. If nothing is started
		// before waitFor gives up, the slot stays null, and StartApp relies on that null to stop
		// its loop.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void firstRunLandsOnWhereLebWithSplashSigninOverIt() throws Exception {
		Robolectric.buildActivity(Splash.class).setup();

		// Intents come back newest first, so SplashSignin, started last, is read before WhereLeb
		// beneath it.
		assertEquals(SplashSignin.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(WhereLeb.class.getName(), nextStarted().getComponent().getClassName());
	}
}
