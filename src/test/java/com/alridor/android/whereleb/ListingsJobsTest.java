/*
 * Covers the list screens. Place lists open from the main menu's region and category dialogs and
 * load a second page when scrolled to the end, and the near-me list is ordered from a simulated
 * fix. Cinemas and movies, venues and events, and news items and sources sit on the two faces of
 * SearchResults, which the flip view switches. The deal fragments are checked when their view is
 * made again and when they are left while loading. An event handed over by the widget must show
 * with the backend down. The static helpers read rows straight from adapters, so rows count even
 * where a ListView in a test lays out nothing.
 */
package com.alridor.android.whereleb;

import static com.alridor.android.whereleb.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.detailsviews.Deals;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MyDeals;
import com.alridor.android.whereleb.detailsviews.NewsDetails;
import com.alridor.android.whereleb.views.EventView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListingsJobsTest {

	@Rule
	public TestBackend backend = new TestBackend();

	@Before
	public void setUp() {
		TestBackend.splashDone();
	}

	/** The texts the list's rows show in the given view, top to bottom; rows without it are skipped. */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, list).findViewById(textId);
			if (text != null && text.getVisibility() == View.VISIBLE && text.length() > 0)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	/** The row of the list that shows the text in the given view. */
	static View row(ListView list, int textId, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView shown = (TextView) row.findViewById(textId);
			if (shown != null && text.equals(shown.getText().toString()))
				return row;
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The list of the dialog on screen, once it has rows. */
	static ListView dialogList() throws InterruptedException {
		// The latest dialog is read afresh on each poll, so after a row's click the next call
		// finds whichever dialog is latest by then.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItems)).getAdapter() != null);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstItems);
	}

	/** A list screen as WhereLeb's menu opens it when no address is known yet. */
	static SearchResults openList(int command, String title) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResults.class);
		intent.putExtra("command", command);
		intent.putExtra("location", "Location unavailable!");
		intent.putExtra("title", title);
		return Robolectric.buildActivity(SearchResults.class, intent).setup().get();
	}

	@Test
	public void goOutListsPlacesOfTheRegionAndCategoryWithASecondPage() throws Exception {
		WhereLeb main = Robolectric.buildActivity(WhereLeb.class).setup().get();
		main.findViewById(R.id.mnuGoOut).performClick();
		row(dialogList(), R.id.txtName, "Lebanon").performClick();
		row(dialogList(), R.id.txtName, "Restaurants").performClick();

		// The dialog only records the intent it starts, so the test builds SearchResults from that
		// intent itself.
		SearchResults results = Robolectric.buildActivity(SearchResults.class, SplashTest.nextStarted()).setup().get();
		ListView list = (ListView) results.findViewById(R.id.searchList);
		waitFor(() -> list.getAdapter() != null);
		// Ten titled rows; the "more" row at the end shows no txtMainTitle, so rows() leaves it
		// out.
		assertEquals(10, rows(list, R.id.txtMainTitle).size());

		// Scrolling to the "more" row at the end brings the second page in its place.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Twelve rows: the ten of the first page and the two of the second, with no "more" row
		// left.
		waitFor(() -> list.getAdapter().getCount() == 12);
		assertEquals(Arrays.asList("Sakura House", "Sushi Wave"), rows(list, R.id.txtMainTitle).subList(10, 12));
	}

	@Test
	public void nearMeListsPlacesOfTheCategoryNearestTheCurrentPosition() throws Exception {
		// The phone has a fresh fix in Jounieh.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(33.9931);
		here.setLongitude(35.6396);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The fix is simulated before the main screen is built, so it is already known when that
		// screen asks for it.
		shadowOf(locations).simulateLocation(here);

		WhereLeb main = Robolectric.buildActivity(WhereLeb.class).setup().get();
		main.findViewById(R.id.mnuNearMe).performClick();
		row(dialogList(), R.id.txtName, "Restaurants").performClick();

		SearchResults results = Robolectric.buildActivity(SearchResults.class, SplashTest.nextStarted()).setup().get();
		ListView list = (ListView) results.findViewById(R.id.searchList);
		waitFor(() -> list.getAdapter() != null);
		// The row nearest the simulated fix comes first.
		assertEquals("Fish Market", rows(list, R.id.txtMainTitle).get(0));
	}

	@Test
	public void moviesShowCinemasThenFilmsAndARefreshBringsTheNewCounts() throws Exception {
		SearchResults results = openList(R.string.movies, "Now Showing");
		ListView cinemas = (ListView) results.findViewById(R.id.searchList);
		waitFor(() -> rows(cinemas, R.id.txtCinemaTitle).size() == 3);
		assertTrue(rows(cinemas, R.id.txtCinemaTitle).containsAll(Arrays.asList("Cine Hamra", "Seaside Cinemas", "Metro Screens")));

		results.findViewById(R.id.txtFlip).performClick();
		ListView movies = (ListView) results.findViewById(R.id.searchListBack);
		assertEquals(View.VISIBLE, movies.getVisibility());
		assertEquals(View.GONE, cinemas.getVisibility());
		// The like count reads as the number followed by x.
		assertEquals("12x", likes(movies, "The Long Harbour"));

		// Someone else likes the film; a refresh shows it.
		new URL(results.getString(R.string.host) + "mobile/moviesaccess.php?action=likemovie&movieid=501&a=another-phone").openStream().close();
		results.findViewById(R.id.txtRefresh).performClick();
		// Wrapped in assertTrue so that a timeout of waitFor fails the test.
		assertTrue(waitFor(() -> likes(movies, "The Long Harbour").equals("13x")));
	}

	/**
	 * Reads the like count in the row of the named film; row() fails when no row shows the film.
	 */
	private static String likes(ListView movies, String film) {
		return ((TextView) row(movies, R.id.txtMovieTitle, film).findViewById(R.id.txtLikeCount)).getText().toString();
	}

	@Test
	public void eventsShowVenuesThenTheirEvents() throws Exception {
		SearchResults results = openList(R.string.events, "Featured events");
		ListView venues = (ListView) results.findViewById(R.id.searchList);
		waitFor(() -> rows(venues, R.id.txtMainTitle).size() == 3);
		assertTrue(rows(venues, R.id.txtMainTitle).containsAll(Arrays.asList("Blue Note Hall", "Warehouse 9", "Rooftop 33")));

		results.findViewById(R.id.txtFlip).performClick();
		ListView events = (ListView) results.findViewById(R.id.searchListBack);
		assertEquals(View.VISIBLE, events.getVisibility());
		List<String> shown = rows(events, R.id.txtEventTitle);
		// Four events in all, from the three venues together.
		assertEquals(4, shown.size());
		assertTrue(shown.containsAll(Arrays.asList("Jazz Night", "Blues Open Mic", "Electro Friday", "Sunset Sessions")));
	}

	@Test
	public void anEventFromTheWidgetShowsWhenTheEventsCannotBeFetched() throws Exception {
		// With the backend stopped every fetch fails, so the screen can only show what the extra
		// gives it.
		backend.server.stop();
		EventView event = new EventView();
		event.setWidgetInfo(new JSONObject().put("id", 881).put("display", "Jazz Night").put("place", "Blue Note Hall")
				.put("description", "Live jazz").put("image", "img/events/e881.png"));
		// The event goes through delivered, so the screen reads a parcelled copy as on a real
		// start, with fromwidget set to 1.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetails.class).putExtra("event", event).putExtra("fromwidget", 1);
		EventDetails details = Robolectric.buildActivity(EventDetails.class, PlaceJobsTest.delivered(intent)).setup().get();
		assertTrue(waitFor(() -> details.findViewById(R.id.llEventInfo).getVisibility() == View.VISIBLE));
		assertEquals("Blue Note Hall", ((TextView) details.findViewById(R.id.txtEventVenue)).getText().toString());
	}

	/** Shows the fragment alone in a plain host screen and gives its manager. */
	private static FragmentManager show(FragmentActivity host, Fragment fragment) {
		FragmentManager fm = host.getSupportFragmentManager();
		fm.beginTransaction().replace(android.R.id.content, fragment).commit();
		fm.executePendingTransactions();
		return fm;
	}

	@Test
	public void dealListsShowAgainWhenTheUserComesBackToThem() throws Exception {
		// Both fragments load with a user signed in.
		DataAccess.getInstance().signIn("rana@mail.example", "rana123");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (Fragment deals : new Fragment[] {new Deals(), new MyDeals()}) {
			FragmentManager fm = show(host, deals);
			assertTrue(waitFor(() -> ((ListView) deals.getView().findViewById(R.id.lstDeals)).getAdapter() != null));
			// Another screen over the list, then back: the fragment makes its view again.
			fm.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
			fm.executePendingTransactions();
			fm.popBackStack();
			fm.executePendingTransactions();
			// Read after the pop: this is the new view, not the one first shown.
			View again = deals.getView();
			assertTrue(waitFor(() -> again.findViewById(R.id.pbLoading).getVisibility() == View.GONE));
			// Deals lists three and MyDeals one, from the backend's data for this user.
			assertEquals(deals instanceof Deals ? 3 : 1, ((ListView) again.findViewById(R.id.lstDeals)).getAdapter().getCount());
		}
	}

	@Test
	public void dealListsLeftWhileTheyFailToLoadSayItOnTheirOwnView() throws Exception {
		backend.server.stop();
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		for (Fragment deals : new Fragment[] {new Deals(), new MyDeals()}) {
			show(host, deals);
			// The view the fragment had while loading; after the fragment is replaced, its failure
			// must still reach this view, hiding the progress and showing the status bar.
			View left = deals.getView();
			show(host, new Fragment());
			assertTrue(waitFor(() -> left.findViewById(R.id.pbLoading).getVisibility() == View.GONE));
			assertEquals(View.VISIBLE, left.findViewById(R.id.statusBar).getVisibility());
		}
	}

	@Test
	public void newsHidesItemsOfABannedSourceAndAnItemOpensItsArticle() throws Exception {
		SearchResults results = openList(R.string.news, "News sources");
		ListView items = (ListView) results.findViewById(R.id.searchList);
		// Five items before any source is banned.
		waitFor(() -> rows(items, R.id.txtNewsItemTitle).size() == 5);
		assertTrue(rows(items, R.id.txtNewsItemTitle).contains("Fuel prices expected to rise"));

		// Ban "Beirut Wire" on the sources page, then flip back to the news.
		results.findViewById(R.id.txtFlip).performClick();
		ListView sources = (ListView) results.findViewById(R.id.searchListBack);
		row(sources, R.id.txtNewsSourceTitle, "Beirut Wire").performClick();
		results.findViewById(R.id.txtFlip).performClick();
		// Banning the source removes two items, from five to three, and keeps the order of the
		// rest.
		waitFor(() -> rows(items, R.id.txtNewsItemTitle).size() == 3);
		assertEquals(Arrays.asList("New seaside promenade opens", "Weekend traffic plan for the marathon", "Museum night returns"),
				rows(items, R.id.txtNewsItemTitle));

		row(items, R.id.txtNewsItemTitle, "Museum night returns").performClick();
		Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewsDetails.class.getName(), article.getComponent().getClassName());
		NewsDetails details = Robolectric.buildActivity(NewsDetails.class, article).setup().get();
		WebView page = (WebView) details.findViewById(R.id.wvNews);
		// Tapping an item opens NewsDetails, whose WebView loads the item's own link.
		assertEquals("http://www.dailycedar.example/1003", shadowOf(page).getLastLoadedUrl());
	}
}
