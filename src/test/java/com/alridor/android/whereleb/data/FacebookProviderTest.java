/*
 * Seeds the preferences with an unexpired Facebook token before each test. It then checks that
 * resuming the home screen, and liking a movie (which needs posting rights), each leave a stored
 * token that differs from the seeded one. The @Before method runs inside the TestBackend rule, so
 * the preferences are written after DataAccess was reset and the server started. storedToken reads
 * them back through the new singleton.
 */
package com.alridor.android.whereleb.data;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.TestBackend;
import com.alridor.android.whereleb.WhereLeb;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.views.MovieView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Facebook session of an earlier run, kept in the preferences, stays signed in and fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookProviderTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void signedInToFacebookEarlier() {
		PreferencesProvider stored = new PreferencesProvider();
		stored.setPreference(PreferenceType.FACEBOOK_TOKEN, "earlier-token");
		// 86400000 ms is one day, so the seeded token is still valid while the test runs.
		stored.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY, System.currentTimeMillis() + 86400000L);
	}

	private static String storedToken() {
		return (String)DataAccess.getInstance().getPreference(PreferenceType.FACEBOOK_TOKEN);
	}

	@Test
	public void resumingTheMainScreenExtendsTheTokenAndStoresTheNewOne() {
		// Only setup() is called, with no waiting: the token is expected to have been replaced by
		// the time resume has finished.
		Robolectric.buildActivity(WhereLeb.class).setup();

		assertNotNull(storedToken());
		assertNotEquals("earlier-token", storedToken());
	}

	@Test
	public void grantingPostingRightsToLikeAMovieKeepsTheUserSignedInWithTheNewToken() throws Exception {
		// Gives DataAccess its web access before getAllMovies fetches from the server.
		TestBackend.splashDone();
		MovieView movie = (MovieView)DataAccess.getInstance().getAllMovies(true).getList().get(0);
		MovieDetails screen = Robolectric.buildActivity(MovieDetails.class, new Intent().putExtra("movie", movie)).setup().get();

		screen.findViewById(R.id.trLikeMovie).performClick();
		TextView liked = (TextView)screen.findViewById(R.id.txtLikeMovie);
		// The result of the wait is ignored; the assert below reports a failure with both texts.
		waitFor(() -> liked.getText().toString().equals(screen.getString(R.string.movie_details_movie_liked)));

		assertEquals(screen.getString(R.string.movie_details_movie_liked), liked.getText().toString());
		assertNotNull(storedToken());
		assertNotEquals("earlier-token", storedToken());
	}
}
