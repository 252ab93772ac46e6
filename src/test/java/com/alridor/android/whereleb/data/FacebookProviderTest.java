package com.alridor.android.whereleb.data;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.TestBackend;
import com.alridor.android.whereleb.WhereLeb;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Facebook session of an earlier run, kept in the preferences, stays signed in and fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookProviderTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void signedInToFacebookEarlier() {
		Application app = RuntimeEnvironment.getApplication();
		Configuration.LoadConfig(app.getResources().getDisplayMetrics(), app, new Handler(Looper.getMainLooper()), true);
		PreferencesProvider stored = new PreferencesProvider();
		stored.setPreference(PreferenceType.FACEBOOK_TOKEN, "earlier-token");
		stored.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY, System.currentTimeMillis() + 86400000L);
	}

	private static String storedToken() {
		return (String)DataAccess.getInstance().getPreference(PreferenceType.FACEBOOK_TOKEN);
	}

	@Test
	public void resumingTheMainScreenExtendsTheTokenAndStoresTheNewOne() {
		Robolectric.buildActivity(WhereLeb.class).setup();

		assertNotNull(storedToken());
		assertNotEquals("earlier-token", storedToken());
	}
}
