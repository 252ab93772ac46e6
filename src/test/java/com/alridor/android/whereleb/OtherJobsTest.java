/*
 * Every test starts from launchApp, then takes an item from a list DataAccess loaded and opens a
 * screen with it through PlaceJobsTest.open, so the screen gets a parcelled copy as on a real
 * start. Results are read from the screen's texts, from the posts Facebook records and from the
 * page views the analytics tracker records. Post counts are taken before each action, so only
 * posts that the action adds are checked.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.PlaceJobsTest.launchApp;
import static com.alridor.android.whereleb.PlaceJobsTest.open;
import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.detailsviews.Activity_FeedUpload;
import com.alridor.android.whereleb.detailsviews.ClaimBusiness;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.DealDetails;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MapViewLocation;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.WriteReview;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.FeedView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Cinema, movie and event details with like and attend; page views reaching analytics; the
 * screens no other screen opens yet (deal, claim, uploaded photo) opened with the extras they read.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void openApp() throws Exception {
		launchApp();
	}

	/** The row with that title in a list the app loaded. */
	@SuppressWarnings("unchecked")
	private static <T extends ItemView> T named(List<?> list, String title) {
		for (Object item : list)
			if (title.equals(((ItemView)item).getTitle()))
				return (T)item;
		throw new AssertionError(title + " not listed");
	}

	/**
	 * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	@Test
	public void cinemaListsItsMoviesAndReviewsAndAMovieOpensItsDetails() throws Exception {
		final CinemaDetails screen = open(CinemaDetails.class, "cinema", named(DataAccess.getInstance().getCinemas(false).getList(), "Cine Hamra"));
		final ViewGroup reviews = (ViewGroup)screen.findViewById(R.id.llCinemaReviews);
		assertTrue(waitFor(() -> reviews.getChildCount() == 1));
		// Once the review is in, the main looper runs 100 ms ahead, so work posted with that much
		// delay runs before the movies are counted.
		shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(100));
		ViewGroup movies = (ViewGroup)screen.findViewById(R.id.llCinemaMovies);
		assertEquals(3, movies.getChildCount());

		movies.getChildAt(0).performClick();
		Intent movie = SplashTest.nextStarted();
		assertEquals(MovieDetails.class.getName(), movie.getComponent().getClassName());
		// The movie's intent carries the id of the cinema it was opened from.
		assertEquals(141, movie.getIntExtra("cinemaid", -1));
	}

	@Test
	public void reviewFormOpensForAMovie() throws Exception {
		WriteReview review = open(WriteReview.class, "business", named(DataAccess.getInstance().getAllMovies(false).getList(), "Space Rally"));
		assertEquals("Space Rally", text(review, R.id.txtTitle));
		// For a movie the business part of the form stays gone.
		assertEquals(View.GONE, review.findViewById(R.id.rlBusinessView).getVisibility());
	}

	@Test
	public void likingAMovieCountsItAndPostsOnFacebook() throws Exception {
		// As Cine Hamra's page hands it over: the cinema's own copy, without versions.
		CinemaView cinema = named(DataAccess.getInstance().getCinemas(false).getList(), "Cine Hamra");
		// The movie with key 502 in the cinema's own map, not the copy in the all-movies list.
		final MovieDetails screen = open(MovieDetails.class, "movie", cinema.getMoviesMap().get(502));
		assertTrue(waitFor(() -> screen.findViewById(R.id.llMovieInfo).getVisibility() == View.VISIBLE));
		assertEquals("38x", text(screen, R.id.txtLikeCount));
		int posts = Facebook.getPosts().size();

		screen.findViewById(R.id.trLikeMovie).performClick();
		assertTrue(waitFor(() -> text(screen, R.id.txtLikeMovie).equals(screen.getString(R.string.movie_details_movie_liked))));
		assertEquals("39x", text(screen, R.id.txtLikeCount));
		// The like also reaches the all-movies list's copy: 38 before, 39 now.
		assertEquals(39, ((MovieView)named(DataAccess.getInstance().getAllMovies(false).getList(), "Space Rally")).getTotalLikes());
		assertTrue(waitFor(() -> Facebook.getPosts().size() == posts + 1));
		assertEquals("Space Rally", Facebook.getPosts().get(posts).getString("name"));
	}

	@Test
	public void attendingAnEventCountsItAndPostsOnFacebook() throws Exception {
		final EventDetails screen = open(EventDetails.class, "event", named(DataAccess.getInstance().getEvents(false).getList(), "Jazz Night"));
		assertEquals("14 plan to attend", text(screen, R.id.txtAttendeesCount));
		int posts = Facebook.getPosts().size();

		screen.findViewById(R.id.trAttendEvent).performClick();
		assertTrue(waitFor(() -> text(screen, R.id.txtAttendEvent).equals(screen.getString(R.string.event_details_event_Attended))));
		// One attend moves the count from 14 to 15.
		assertEquals("15 plan to attend", text(screen, R.id.txtAttendeesCount));
		assertTrue(waitFor(() -> Facebook.getPosts().size() == posts + 1));
		assertEquals("Jazz Night", Facebook.getPosts().get(posts).getString("name"));
	}

	@Test
	public void openedScreensReachAnalytics() throws Exception {
		// Only the last three entries are compared, so the page views launchApp recorded do not
		// matter.
		List<String> views = GoogleAnalyticsTracker.getInstance().getPageViews();
		Robolectric.buildActivity(ClaimBusiness.class).setup();
		Robolectric.buildActivity(MapViewLocation.class).setup();
		Robolectric.buildActivity(MyPlaces.class).setup();
		assertEquals(Arrays.asList("/ClaimBusiness", "/MapViewLocation", "/MyPlaces"), views.subList(views.size() - 3, views.size()));
	}

	@Test
	public void dealDetailsShowsTheDealItIsGiven() throws Exception {
		DealDetails screen = open(DealDetails.class, "deal", named(DataAccess.getInstance().getDealsItems(true).getList(), "Breakfast for two"));
		assertEquals("Breakfast for two", text(screen, R.id.txtDealTitle));
		assertEquals("$15", text(screen, R.id.txtDealPrice));
		assertTrue(text(screen, R.id.txtBookmarksTip).startsWith(screen.getString(R.string.deal_time_remaining)));
		// The deal's HTML is passed to loadDataWithBaseURL unchanged.
		assertEquals("<p>Two full breakfasts on the terrace.</p>", shadowOf((WebView)screen.findViewById(R.id.webviewContent)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void claimBusinessShowsThePlaceAndItsPhones() throws Exception {
		DataAccess.getInstance().signIn("karim@mail.example", "karim123");
		// The place comes from the signed-in user's bookmarks.
		ClaimBusiness screen = open(ClaimBusiness.class, "business", named(DataAccess.getInstance().getMyBookmarks(true).getDataList().getList(), "Zaatar Terrace"));
		assertEquals("Zaatar Terrace", text(screen, R.id.txtTitle));
		String phones = text(screen, R.id.txtPhone);
		// Both phone numbers are listed, and no fax label.
		assertTrue(phones.contains("01 350 101") && phones.contains("01 350 102"));
		assertFalse(phones.contains("Fax"));
	}

	@Test
	public void uploadedPhotoShowsWithItsPlaceAndAgainFromMemory() throws Exception {
		JSONObject upload = new JSONObject().put("placeid", 101).put("placename", "Zaatar Terrace").put("date2", 1370000000L)
				.put("photo", "img/gallery/thumbs/t101_1.png").put("fullphoto", "img/gallery/g101_1.png");
		final Activity_FeedUpload screen = open(Activity_FeedUpload.class, "uploadedpic", new FeedView(upload, FeedView.FEEDTYPE.UPLOADPHOTO));
		assertEquals("Zaatar Terrace", text(screen, R.id.txtTitle));
		final ImageView photo = (ImageView)screen.findViewById(R.id.ivBigImage).findViewById(R.id.ivImage);
		// Waits until the image holds a bitmap, the sign that the download finished.
		assertTrue(waitFor(() -> ((BitmapDrawable)photo.getDrawable()).getBitmap() != null));
		assertEquals(View.GONE, screen.findViewById(R.id.pbLoading).getVisibility());

		// Opened again, the photo is in memory; the header's progress is gone all the same.
		Activity_FeedUpload again = open(Activity_FeedUpload.class, "uploadedpic", new FeedView(upload, FeedView.FEEDTYPE.UPLOADPHOTO));
		assertEquals(View.GONE, again.findViewById(R.id.pbLoading).getVisibility());
	}
}
