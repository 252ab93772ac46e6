/*
 * Builds the home screen through Robolectric against the rule's backend and checks what the user
 * sees and where taps lead. It covers the status line and icon under different location settings,
 * the menu and context menu entries when signed in and out, and each kind of carousel page.
 * Intents started by taps are read back with nextStarted. Anything that arrives asynchronously is
 * awaited with waitFor, which keeps idling the main looper until the expected text, icon or page
 * count appears.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.SplashTest.nextStarted;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.WebViewDetails;
import com.alridor.android.whereleb.views.ItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Jobs on the home screen: the location status line, the menus and the featured carousel.
 */
@RunWith(RobolectricTestRunner.class)
public class WhereLebJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	/**
	 * Services taken from it, such as the LocationManager, are set up before home() builds the
	 * screen.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stands in for the platform geocoder: every position is in Hamra, Beirut. */
	@Implements(Geocoder.class)
	public static class HamraGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.ENGLISH);
			address.setLatitude(lat);
			address.setLongitude(lon);
			address.setFeatureName("Hamra");
			address.setAdminArea("Beirut");
			return Collections.singletonList(address);
		}
	}

	/** WhereLeb as Splash starts it. */
	static WhereLeb home() {
		// setup() takes the activity through create, start, resume and visible, so work begun in
		// those callbacks is already under way when the test looks.
		return Robolectric.buildActivity(WhereLeb.class).setup().get();
	}

	private String text(WhereLeb screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int icon(WhereLeb screen, int id) {
		// Compares resource ids rather than drawables, because the shadow records which id the
		// ImageView's drawable was created from.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(shadows = HamraGeocoder.class)
	public void aLocationFixShowsNearItsPlace() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.8963);
		fix.setLongitude(35.4837);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The provider state and the last known fix are set before home(), so they are in place
		// while the screen is set up.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

		WhereLeb screen = home();

		// The text appears some time after setup, hence waitFor rather than an immediate assert.
		assertTrue(waitFor(() -> text(screen, R.id.txtStatus).equals("Near Hamra Beirut")));
		assertEquals(R.drawable.green, icon(screen, R.id.ivStatus));
	}

	@Test
	public void locationServicesOffShowTheRedIcon() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		WhereLeb screen = home();

		// Only the icon is awaited. The text is then asserted without waiting, so it must already
		// be set by the time the icon turns red.
		assertTrue(waitFor(() -> icon(screen, R.id.ivStatus) == R.drawable.red));
		assertEquals(app.getString(R.string.locationservicesstatus), text(screen, R.id.txtStatus));
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		WhereLeb screen = home();
		// entries and screens are parallel arrays. commands covers only the first three entries,
		// all of which open SearchResults and are told apart by the command extra.
		int[] entries = {R.id.mnuMovies, R.id.mnuEvents, R.id.mnuNews, R.id.mnuGasPrices, R.id.mnuTVGuide, R.id.mnuMyPlaces};
		int[] commands = {R.string.movies, R.string.events, R.string.news};
		Class<?>[] screens = {SearchResults.class, SearchResults.class, SearchResults.class, GasInformation.class, TVGuide.class, Login.class};
		for (int i = 0; i < entries.length; i++) {
			screen.findViewById(entries[i]).performClick();

			Intent next = nextStarted();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i < commands.length) {
				// getIntExtra returns -1 when the extra is absent, and no R.string id equals -1.
				assertEquals(commands[i], next.getIntExtra("command", -1));
			}
		}
	}

	@Test
	public void signedOutTheContextMenuOpensAboutAndLogin() throws Exception {
		WhereLeb screen = home();

		screen.findViewById(R.id.ivMenu).performClick();
		screen.findViewById(R.id.txtAbout).performClick();
		// The About entry shows a dialog rather than starting a screen, so the latest dialog is
		// checked instead of an intent.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		screen.findViewById(R.id.ivMenu).performClick();
		screen.findViewById(R.id.txtLogin).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void signedInTheContextMenuOpensTheProfileEditorAndAboutMe() throws Exception {
		// Signs in against the seed data before home() builds the screen, so the screen comes up
		// signed in. The credentials must match a seeded user.
		assertEquals(WebResult.WebCode.SUCCESS, DataAccess.getInstance().signIn("rana@mail.example", "rana123"));
		WhereLeb screen = home();

		screen.findViewById(R.id.ivMenu).performClick();
		screen.findViewById(R.id.txtEditProfile).performClick();
		// Edit profile is started for a result, so the intent is read through
		// getNextStartedActivityForResult.
		assertEquals(Signup.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

		screen.findViewById(R.id.ivMenu).performClick();
		screen.findViewById(R.id.txtAboutme).performClick();
		Intent aboutMe = nextStarted();
		assertEquals(Activity_UserProfile.class.getName(), aboutMe.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check.
		assertEquals(1, aboutMe.getIntExtra("aboutme", 0));
	}

	/** Waits for the fetched carousel, shows page index, taps it and gives what that starts. */
	private Intent tapPage(WhereLeb screen, int index) throws Exception {
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// Waits until the adapter holds the requested page. Math.max means index 0 still needs two
		// pages, and index 3 needs the count to reach 4.
		assertTrue(waitFor(() -> pager.getAdapter().getCount() > Math.max(index, 1)));
		// Passing false skips the smooth scroll, and idle() then runs the layout, so the page's
		// view exists before it is clicked.
		pager.setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Relies on child position matching page index.
		pager.getChildAt(index).performClick();
		return nextStarted();
	}

	@Test
	public void carouselReviewsAndAdsOpenTheirPlacesPagesAndShares() throws Exception {
		// The backend sends three reviews, a place ad, write-a-review, an in-app page ad,
		// tell-a-friend and feedback, in that order.
		WhereLeb screen = home();

		Intent review = tapPage(screen, 0);
		// The first of the three review pages; its intent is checked only for the carousel
		// referral.
		assertEquals("carousel", review.getStringExtra("ref"));

		Intent placeAd = tapPage(screen, 3);
		assertEquals(PlaceDetails.class.getName(), placeAd.getComponent().getClassName());
		// 133 is the item ID of the place that the backend's place ad refers to.
		assertEquals(133, ((ItemView) placeAd.getParcelableExtra("business")).getItemID());

		Intent page = tapPage(screen, 5);
		assertEquals(WebViewDetails.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.festival.example", page.getStringExtra("link"));

		// Share and feedback are started through a chooser, whose EXTRA_INTENT carries the actual
		// send intent.
		Intent share = tapPage(screen, 6).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());

		Intent mail = tapPage(screen, 7).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
	}

	@Test
	public void carouselAdsOpenTheirEventMovieAndWebPage() throws Exception {
		// The backend sends no such ads, so they are put in the carousel's cache file.
		String ads = "[{\"template\":\"image\",\"eventinformation\":\"{\\\"key\\\":\\\"12^Music Hall^33.89^35.50\\\",\\\"display\\\":\\\"Jazz Night\\\",\\\"pic\\\":\\\"\\\"}\"},"
				+ "{\"template\":\"image\",\"movieinformation\":\"{\\\"ID\\\":77,\\\"MovieName\\\":\\\"Some Movie\\\"}\"},"
				+ "{\"template\":\"image\",\"link\":\"www.sale.example\"}]";
		// eventinformation and movieinformation are JSON texts inside strings, hence the doubled
		// escaping. The file is written and closed by try-with-resources before home(), so it is
		// on disk while the screen is set up.
		try (FileOutputStream out = app.openFileOutput("FEATURED", Context.MODE_PRIVATE)) {
			out.write(ads.getBytes("UTF-8"));
		}
		WhereLeb screen = home();

		Intent event = tapPage(screen, 0);
		assertEquals(EventDetails.class.getName(), event.getComponent().getClassName());
		// The title comes from the display field inside the event information.
		assertEquals("Jazz Night", ((ItemView) event.getParcelableExtra("event")).getTitle());

		Intent movie = tapPage(screen, 1);
		assertEquals(MovieDetails.class.getName(), movie.getComponent().getClassName());
		assertEquals("Some Movie", ((ItemView) movie.getParcelableExtra("movie")).getTitle());

		Intent web = tapPage(screen, 2);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.sale.example", web.getDataString());
	}
}
