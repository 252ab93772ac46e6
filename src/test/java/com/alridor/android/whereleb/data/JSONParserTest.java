/*
 * Feeds hand-written JSON into a fresh JSONParser and checks the views it builds. The inputs cover
 * TV channels and programs, news sources, cinemas and movies, event venues, deals, user profiles,
 * regions, categories, carousel and widget items, bookmarks and owned places, plus the helpers
 * that rewrite stored JSON text. No server is involved; setUp only loads the configuration before
 * each parser is created. Several cases also check how empty, missing, unknown or non-JSON input
 * is handled.
 */
package com.alridor.android.whereleb.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.DealView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.NewsView;
import com.alridor.android.whereleb.views.OwnedPlaceView;
import com.alridor.android.whereleb.views.PlaceView;
import com.alridor.android.whereleb.views.ProgramView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest
{
	// Two cinemas; movie 77 (2D) shows at both, its 3D version 78 at the second one.
	private static final String MOVIES = "{"
			+ "\"Cinema City^33.88^35.51^01 123456|01 654321^img/cc.jpg^Dbayeh^1234\":["
			+ "{\"ID\":77,\"MovieName\":\"Some Movie\",\"version\":\"2D\",\"likestotal\":3,\"showtimes\":\"13:00\"}],"
			+ "\"Empire^33.89^35.52^01 111111^img/em.jpg\":["
			+ "{\"ID\":77,\"MovieName\":\"Some Movie\",\"version\":\"2D\",\"likestotal\":3,\"entryID\":99,\"addressdesc\":\"Sodeco\"},"
			+ "{\"ID\":78,\"MovieName\":\"Some Movie\",\"version\":\"3D\",\"likestotal\":2,\"entryID\":99,\"addressdesc\":\"Sodeco\"}]}";

	/**
	 * Shared by the profile, widget, bookmark and owned-place cases. phones holds two numbers
	 * separated by |, and the owned-place round trip expects ownerstatus 2 to be kept.
	 */
	private static final String PLACE = "{\"ID\":1234,\"Label\":\"Some Place\",\"CategoryName\":\"Restaurants\","
			+ "\"AddressDesc\":\"Hamra St, Hamra, Beirut\",\"picurl\":\"img/1234.jpg\",\"description\":\"Grill\","
			+ "\"totalreviews\":12,\"averagerating\":4,\"phones\":\"01 123456|03 123456\",\"Lat\":33.8963,\"Lon\":35.4837,\"ownerstatus\":2}";

	private JSONParser parser;

	@Before
	public void setUp()
	{
		// Passes a null handler and false, unlike the TestBackend rule, which passes a main-looper
		// Handler and true.
		Configuration.LoadConfig(null, RuntimeEnvironment.getApplication(), null, false);
		parser = new JSONParser();
	}

	@Test
	public void tvFeedsGiveChannelIdsAndFavourites() throws Exception
	{
		ArrayList<ProgramView> programs = parser.parseFavoriteChannelsPrograms(new JSONObject(
				"{\"17\":[{\"title\":\"News\",\"starttime\":1370000000,\"endtime\":1370003600}]}"));
		assertEquals(1, programs.size());
		assertEquals(17, programs.get(0).getItemID());
		assertEquals(1370000000000L, programs.get(0).getUnixStartTime());

		ArrayList<ChannelView> channels = parser.parseAllTVChannels(new JSONObject(
				"{\"channels\":[{\"ID\":\"1\",\"channelName\":\"MBV1\"},{\"ID\":\"17\",\"channelName\":\"LBC\"}]}"), "|4||17|");
		assertEquals(2, channels.size());
		assertFalse(channels.get(0).getIsOn());
		assertTrue(channels.get(1).getIsOn());
	}

	@Test
	public void newsSourcesKeepBannedOnesMarked() throws Exception
	{
		String item = "\"name\":\"Paper\",\"pic\":\"p.png\",\"url\":\"u\",\"description\":\"d\",\"id\":\"1\",\"title\":\"t\","
				+ "\"guid\":\"g\",\"link\":\"l\",\"pushdate\":\"1370000000\",\"pubdate\":\"1370000000\"";
		ArrayList<NewsView> sources = parser.parseNewsSources(new JSONObject(
				"{\"3\":[{\"sourceid\":\"3\"," + item + "}],\"13\":[{\"sourceid\":\"13\"," + item + "}]}"), "|3|");
		assertEquals(2, sources.size());
		assertTrue(sources.get(0).getIsBanned());
		assertFalse(sources.get(1).getIsBanned());
		assertEquals(1, sources.get(1).getNewsItems().size());
	}

	@Test
	public void moviesFeedGivesCinemasAndOneMoviePerFilm() throws Exception
	{
		JSONObject o = new JSONObject(MOVIES);
		ArrayList<CinemaView> cinemas = parser.parseCinemas(o);
		// The Cinema City key ends in an extra field, 1234, which the test expects as its ID. The
		// Empire key has no such field, and the test expects the entryID 99 from its rows instead.
		assertEquals(2, cinemas.size());
		assertEquals(1234, cinemas.get(0).getItemID());
		assertEquals(99, cinemas.get(1).getItemID());
		assertTrue(cinemas.get(1).getMoviesMap().containsKey(78));

		// Rows for the same film merge into one movie with versions 77 and 78. Its likes are 3 + 2
		// = 5, so the 3 from movie 77 counts once even though both cinemas list it.
		ArrayList<MovieView> movies = parser.parseAllMovies(o);
		assertEquals(1, movies.size());
		MovieView movie = movies.get(0);
		assertEquals(2, movie.getVersions().size());
		assertEquals(77, movie.getVersions().get(0).getItemID());
		assertEquals("3D", movie.getVersions().get(1).getVersionName());
		assertEquals(5, movie.getTotalLikes());
	}

	@Test
	public void eventsHangUnderTheirVenue() throws Exception
	{
		ArrayList<PlaceView> venues = parser.parseEventsVenues(new JSONObject(
				"{\"12^Music Hall^33.89^35.50^Starco, Beirut^http://mh.example^^img/mh.jpg^4^20^Nightlife\":"
				+ "{\"ev1\":{\"id\":881,\"code\":\"ev1\",\"display\":\"Jazz\",\"pic\":\"\",\"likestotal\":\"14\"},"
				+ "\"ev2\":{\"id\":882,\"code\":\"ev2\",\"display\":\"Rock\",\"pic\":\"\",\"likestotal\":\"1\"}}}"));
		// The test expects the venue ID 12 from the first ^ field of the key. Events are keyed by
		// code, and likestotal, a string, becomes the attending count 14.
		assertEquals(1, venues.size());
		assertEquals(12, venues.get(0).getItemID());
		ArrayList<EventView> events = venues.get(0).getEvents();
		assertEquals(2, events.size());
		assertEquals("Music Hall", events.get(0).getPlace().getTitle());
		assertEquals(14, events.get(0).getAttending());
	}

	@Test
	public void dealsAndProfileEnvelopes() throws Exception
	{
		String deal = "{\"id\":5,\"dealtitle\":\"t\",\"dealsubtitle\":\"s\",\"description\":\"d\",\"dealprice\":\"25\","
				+ "\"marketvalue\":\"50\",\"discount\":\"50%\",\"dealexpirydate\":1370000000,\"maxavailablecoupons\":100,"
				+ "\"maxcouponsperuser\":2,\"couponexpirydate\":1372000000,\"saving\":\"25\",\"terms\":\"x\"}";
		JSONObject o = new JSONObject("{\"deals\":[" + deal + "],\"mydeals\":[" + deal + "]}");
		// parseDeals reads only the deals array and parseMyDeals only mydeals, so each gives one
		// of the two copies. A dealprice of 25 comes back with a dollar sign.
		ArrayList<DealView> deals = parser.parseDeals(o);
		assertEquals(1, deals.size());
		assertEquals("$25", deals.get(0).getPrice());
		assertEquals(1, parser.parseMyDeals(o).size());
		// No bought deals is an empty list, never null.
		assertEquals(0, parser.parseMyDeals(new JSONObject("{\"deals\":[" + deal + "]}")).size());

		UserProfile profile = parser.parseUserProfile(new JSONObject(
				"{\"user\":{\"id\":7,\"userfullname\":\"Rita\",\"joinedsince\":400},\"rank\":{\"userrank\":\"Explorer\"},"
				+ "\"reviews\":[],\"photos\":[],\"bookmarks\":[" + PLACE + "]}"));
		assertNotNull(profile);
		assertEquals("Rita", profile.getName());
		// A user object with no fields gives null rather than an empty profile.
		assertNull(parser.parseUserProfile(new JSONObject("{\"user\":{}}")));
	}

	@Test
	public void arrayFeedsAddTheBuiltInEntriesAndTagWidgetItems() throws Exception
	{
		ArrayList<Region> regions = parser.parseRegions(new JSONArray(
				"[{\"id\":565,\"name\":\"Hamra\",\"lat\":33.8963,\"lon\":35.4837,\"range\":1.2,\"order\":10}]"));
		// One region in gives three out: Current Location comes first and an entry with ID -2
		// follows. An empty array gives none of these built-in entries.
		assertEquals(3, regions.size());
		assertEquals("Current Location", regions.get(0).getName());
		assertEquals(-2, regions.get(1).getItemID());
		assertEquals(0, parser.parseRegions(new JSONArray()).size());

		ArrayList<Category> categories = parser.parseCategories(new JSONArray(
				"[{\"id\":1,\"name\":\"Restaurants\",\"display\":\"Restaurants\",\"goout\":1,\"order\":0}]"));
		// One category in gives two out, with a built-in entry of ID 0 first whose go-out flag is
		// -1.
		assertEquals(2, categories.size());
		assertEquals(0, categories.get(0).getItemID());
		assertEquals(-1, categories.get(0).isGoOutEnabled());

		assertEquals(2, parser.parseFeaturedItems(new JSONArray(
				"[{\"template\":\"writereview\"},{\"template\":\"image\",\"backgroundimage\":\"http://i.example/1.jpg\"}]")).size());

		// PLACE.substring(1) drops PLACE's opening brace, so the type and featured fields join the
		// same object. featured 1 marks the first place as an ad; the second place has no flag.
		ArrayList<ItemView> items = parser.parseWidgetItems(new JSONArray("[{\"type\":\"place\",\"featured\":1,"
				+ PLACE.substring(1) + ",{\"type\":\"place\"," + PLACE.substring(1)
				+ ",{\"type\":\"movie\",\"ID\":77,\"MovieName\":\"Some Movie\"},"
				+ "{\"type\":\"event\",\"id\":881,\"display\":\"Jazz\",\"place\":\"Music Hall\",\"description\":\"d\",\"image\":\"http://i.example/j.jpg\"}]"));
		assertEquals(4, items.size());
		assertTrue(items.get(0) instanceof PlaceView && items.get(0).getIsAd());
		assertFalse(items.get(1).getIsAd());
		assertTrue(items.get(2) instanceof MovieView);
		// An event's place arrives as a plain name and becomes a place with that title.
		assertEquals("Music Hall", ((EventView)items.get(3)).getPlace().getTitle());
	}

	@Test
	public void bookmarksAndOwnedPlacesRoundTrip() throws Exception
	{
		ArrayList<PlaceView> bookmarks = parser.parseBookmarks(new JSONObject("{\"bookmarks\":[" + PLACE + "]}"));
		// Parses, serialises with bookmarksToString, parses again, then compares the two field by
		// field.
		ArrayList<PlaceView> again = parser.parseBookmarks(new JSONObject(parser.bookmarksToString(bookmarks)));
		assertSamePlace(bookmarks.get(0), again.get(0));

		PlaceView updated = new PlaceView(new JSONObject(PLACE.replace("Some Place", "New Name")));
		// The updated place keeps the same ID and has a new label; the text from updateBookmarks
		// must carry the new name.
		ArrayList<PlaceView> updatedList = parser.parseBookmarks(new JSONObject(parser.updateBookmarks(bookmarks, updated)));
		assertEquals("New Name", updatedList.get(0).getTitle());

		ArrayList<PlaceView> owned = parser.parseOwnedPlaces(new JSONObject("{\"owns\":[" + PLACE + "]}"));
		ArrayList<PlaceView> ownedAgain = parser.parseOwnedPlaces(new JSONObject(parser.ownedPlacesToString(owned)));
		// The second pass is parsed from ownedPlacesToString's text and must still yield an
		// OwnedPlaceView.
		assertTrue(ownedAgain.get(0) instanceof OwnedPlaceView);
		assertSamePlace(owned.get(0), ownedAgain.get(0));
		assertEquals(2, ownedAgain.get(0).getOwnershipStatus());
	}

	@Test
	public void incrementMovieLikesChangesOnlyAKnownMovie() throws Exception
	{
		JSONObject o = new JSONObject(parser.incrementMovieLikes(MOVIES, 77));
		// Every row of movie 77 goes from 3 to 4 likes, in both cinemas, while the 3D version 78
		// keeps 2.
		assertEquals(4, o.getJSONArray("Cinema City^33.88^35.51^01 123456|01 654321^img/cc.jpg^Dbayeh^1234").getJSONObject(0).getInt("likestotal"));
		assertEquals(4, o.getJSONArray("Empire^33.89^35.52^01 111111^img/em.jpg").getJSONObject(0).getInt("likestotal"));
		assertEquals(2, o.getJSONArray("Empire^33.89^35.52^01 111111^img/em.jpg").getJSONObject(1).getInt("likestotal"));

		// An unknown ID returns exactly the same text, not a reserialised copy, and text that is
		// not JSON comes back as given.
		assertEquals(MOVIES, parser.incrementMovieLikes(MOVIES, 5));
		assertEquals("not json", parser.incrementMovieLikes("not json", 77));
	}

	@Test
	public void getAddressReadsTheFirstResult()
	{
		assertEquals("Hamra St, Beirut", parser.getAddress(
				"{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"Hamra St, Beirut\"},{\"formatted_address\":\"Beirut\"}]}"));
		assertNull(parser.getAddress("{\"status\":\"ZERO_RESULTS\",\"results\":[]}"));
	}

	private static void assertSamePlace(PlaceView expected, PlaceView actual)
	{
		assertEquals(expected.getItemID(), actual.getItemID());
		assertEquals(expected.getTitle(), actual.getTitle());
		assertEquals(expected.getImgURL(), actual.getImgURL());
		assertEquals(expected.getDescription(), actual.getDescription());
		assertEquals(expected.getTotalRatings(), actual.getTotalRatings());
		assertEquals(expected.getRating(), actual.getRating());
		assertEquals(expected.getCategory(), actual.getCategory());
		assertEquals(expected.getTelephone(), actual.getTelephone());
		// A delta of 0 requires exactly the same coordinates after the round trip.
		assertEquals(expected.getLat(), actual.getLat(), 0);
		assertEquals(expected.getLon(), actual.getLon(), 0);
		assertEquals(expected.getAddress(), actual.getAddress());
		assertEquals(expected.getOwnershipStatus(), actual.getOwnershipStatus());
	}
}
