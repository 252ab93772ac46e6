/*
 * Converts JSON from the server feeds and local cache files into lists of views, and writes
 * bookmarks and owned places back to JSON text for the cache. Most parse methods only walk keys or
 * arrays and build one view per element. parseAllMovies merges versions, parseRegions and
 * parseCategories prepend fixed entries, and favourite and banned flags come from pipe-wrapped id
 * strings. Some methods throw, while others catch and return null, an empty list or their input
 * unchanged.
 */
package com.alridor.android.whereleb.data;

import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.DealView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.FeaturedItemView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieVersion;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.NewsView;
import com.alridor.android.whereleb.views.OwnedPlaceView;
import com.alridor.android.whereleb.views.PlaceView;
import com.alridor.android.whereleb.views.ProgramView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the server feeds and the cached files into lists of views. The views parse their own
 * elements; this class only walks the containers. Methods that throw leave the caller to treat the
 * feed as unusable.
 */
class JSONParser
{
	JSONParser()
	{
	}

	/**
	 * Keys are channel ids, so every program gets the id of its channel.
	 */
	ArrayList<ProgramView> parseFavoriteChannelsPrograms(JSONObject o) throws Exception
	{
		// {"4":[{"title":"News","starttime":1370000000,"endtime":1370003600}],"17":[{"title":"Movie","starttime":1370000000,"endtime":1370007200}]}
		ArrayList<ProgramView> list = new ArrayList<ProgramView>();
		Iterator<?> keys = o.keys();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			// A key that is not a number throws NumberFormatException and fails the whole feed.
			int channelID = Integer.parseInt(key);
			JSONArray programs = o.getJSONArray(key);
			for(int i = 0; i < programs.length(); i++)
				list.add(new ProgramView(channelID, programs.getJSONObject(i)));
		}
		return list;
	}

	/**
	 * All sources are returned, banned ones included, since the sources page lists them with a
	 * checkbox. bannedSources holds pipe-wrapped ids such as "|3||12|".
	 */
	ArrayList<NewsView> parseNewsSources(JSONObject o, String bannedSources) throws Exception
	{
		// {"3":[{"sourceid":"3","name":"Daily Star","pic":"img/news/ds.png","url":"http://news.example","description":"Daily news","id":"501","title":"Headline","guid":"501","link":"http://news.example/501","pushdate":"1370000000","pubdate":"1370000000"}]}
		ArrayList<NewsView> list = new ArrayList<NewsView>();
		Iterator<?> keys = o.keys();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			NewsView nView = new NewsView(key, o.getJSONArray(key));
			// Pipes around the id stop 3 from matching "|13|" or "|31|". With "|3||12|", source 3
			// is banned and 13 is not; a null string bans nothing.
			nView.setIsBanned(bannedSources != null && bannedSources.contains("|" + nView.getItemID() + "|"));
			list.add(nView);
		}
		return list;
	}

	/**
	 * A channel is on when favoriteChannels, e.g. "|4||17|", holds its id.
	 */
	ArrayList<ChannelView> parseAllTVChannels(JSONObject o, String favoriteChannels) throws Exception
	{
		// {"channels":[{"ID":"1","channelName":"MBV1","img":"MBV1.png","channelGenre":1,"genre":"General"}]}
		ArrayList<ChannelView> list = new ArrayList<ChannelView>();
		JSONArray channels = o.getJSONArray("channels");
		for(int i = 0; i < channels.length(); i++)
		{
			ChannelView cView = new ChannelView(channels.getJSONObject(i));
			// Same pipe test as parseNewsSources; a null favourites string leaves every channel
			// off.
			cView.setIsOn(favoriteChannels != null && favoriteChannels.contains("|" + cView.getItemID() + "|"));
			list.add(cView);
		}
		return list;
	}

	/**
	 * Keys are caret-separated venue rows (0 id, 1 name, 2 lat, 3 lon, 4 address, 5 web site, 6
	 * unused, 7 picture path, 8 rating, 9 total ratings, 10 category); each holds its events keyed
	 * by any unique text.
	 */
	ArrayList<PlaceView> parseEventsVenues(JSONObject o) throws Exception
	{
		// {"12^Music Hall^33.89^35.50^Starco, Beirut^http://www.musichall.example^^img/places/thumbs/mh.jpg^4^20^Nightlife":{"ev881":{"id":881,"code":"ev881","display":"Jazz Night","pic":"img/events/jazz.jpg","likestotal":"14","description":"Live jazz","prices":"$30","dates":{"1370000000":1,"1370086400":1}}}}
		ArrayList<PlaceView> list = new ArrayList<PlaceView>();
		Iterator<?> keys = o.keys();
		while(keys.hasNext())
		{
			String rawKey = (String)keys.next();
			// split takes a regex, so the caret is escaped. It drops trailing empty fields, so a
			// row ending in "^^" yields fewer than eleven entries; empty fields in the middle,
			// such as the unused one, stay.
			String[] item = rawKey.split("\\^");
			PlaceView venue = new PlaceView(item);
			JSONObject events = o.getJSONObject(rawKey);
			Iterator<?> eventKeys = events.keys();
			while(eventKeys.hasNext())
				venue.AddEvent(new EventView(item, rawKey, events.getJSONObject((String)eventKeys.next())));
			list.add(venue);
		}
		return list;
	}

	/**
	 * One movie per MovieName. Each distinct "ID" under that name is a version, named by the
	 * optional "version" key; the same ID at several cinemas counts once. Ad entries are kept as
	 * their own rows.
	 */
	ArrayList<MovieView> parseAllMovies(JSONObject o) throws Exception
	{
		// {"Cinema City^33.88^35.51^01 123456|01 654321^img/places/thumbs/cc.jpg^Dbayeh Waterfront^1234^4^12^Cinemas":[{"ID":77,"MovieName":"Some Movie","version":"2D","entryID":1234,"addressdesc":"Dbayeh Waterfront","Image":"some_movie.jpg","Genres":"Drama","Runtime":"125","IMDBrating":7.1,"likestotal":3,"showtimes":"13:00 - 16:00 - 19:00","cinemas":"Cinema City","newrelease":1,"trailer":"http://trailers.example/77","Actors":"A, B","Director":"C","Writer":"D","Summary":"A story."}]}
		ArrayList<MovieView> list = new ArrayList<MovieView>();
		// Maps a title to the first non-ad MovieView seen for it; later entries with the same
		// title become its versions.
		HashMap<String, MovieView> films = new HashMap<String, MovieView>();
		// Shared across all cinema keys, so an ID seen under one cinema is skipped under every
		// other.
		HashSet<Integer> versionIDs = new HashSet<Integer>();
		Iterator<?> keys = o.keys();
		while(keys.hasNext())
		{
			JSONArray movies = o.getJSONArray((String)keys.next());
			for(int i = 0; i < movies.length(); i++)
			{
				JSONObject movie = movies.getJSONObject(i);
				MovieView mView = new MovieView(movie);
				// Ads bypass the ID check, so repeated ad entries all stay in the list.
				if(mView.getIsAd())
				{
					list.add(mView);
					continue;
				}
				// Set.add returns false for an ID already seen. ID 77 at two cinemas makes one
				// version, and the second entry's showtimes and cinemas are dropped.
				if(!versionIDs.add(mView.getItemID()))
					continue;
				// A missing "version" key gives an empty name through optString.
				MovieVersion version = new MovieVersion(movie.optString("version"), mView.getItemID(), mView.getTotalLikes(), mView.getShowTimes(), mView.getCinemas());
				// Titles are matched exactly, so titles that differ in case or spacing become
				// separate movies.
				MovieView film = films.get(mView.getTitle());
				if(film == null)
				{
					// The movie already counts this version's likes, so it is not added again.
					mView.setBaseVersion(version);
					films.put(mView.getTitle(), mView);
					list.add(mView);
				}
				else
					film.addVersion(version);
			}
		}
		return list;
	}

	/**
	 * Same feed as parseAllMovies: keys are caret-separated cinema rows (0 title, 1 lat, 2 lon, 3
	 * phones, 4 image path, 5 address, 6 id, 7 rating, 8 rating count, 9 category).
	 */
	ArrayList<CinemaView> parseCinemas(JSONObject o) throws Exception
	{
		// {"Cinema City^33.88^35.51^01 123456|01 654321^img/places/thumbs/cc.jpg^Dbayeh Waterfront^1234^4^12^Cinemas":[{"ID":77,"MovieName":"Some Movie","version":"2D","entryID":1234,"addressdesc":"Dbayeh Waterfront","Image":"some_movie.jpg","Genres":"Drama","Runtime":"125","IMDBrating":7.1,"likestotal":3,"showtimes":"13:00 - 16:00 - 19:00","cinemas":"Cinema City","newrelease":1,"trailer":"http://trailers.example/77","Actors":"A, B","Director":"C","Writer":"D","Summary":"A story."}]}
		ArrayList<CinemaView> list = new ArrayList<CinemaView>();
		Iterator<?> keys = o.keys();
		while(keys.hasNext())
		{
			String rawKey = (String)keys.next();
			// Every cinema gets the category "Cinemas" passed here, whatever field 9 of its key
			// holds.
			list.add(new CinemaView(rawKey.split("\\^"), "Cinemas", o.getJSONArray(rawKey)));
		}
		return list;
	}

	/**
	 * Unlike parseMyDeals, a missing "deals" array or a bad entry throws to the caller.
	 */
	ArrayList<DealView> parseDeals(JSONObject o) throws Exception
	{
		// {"deals":[{"id":5,"dealtitle":"Dinner for two","dealsubtitle":"At Some Place","description":"<p>Dinner</p>","dealprice":"25","marketvalue":"50","discount":"50%","dealexpirydate":1370000000,"maxavailablecoupons":100,"maxcouponsperuser":2,"couponexpirydate":1372000000,"saving":"25","terms":"<p>Terms</p>","placeid":1234,"dealpicture":"d5.jpg"}],"mydeals":[]}
		return parseDealArray(o.getJSONArray("deals"));
	}

	/**
	 * Never null and never throws: a user who bought nothing, or a feed without "mydeals", gives
	 * an empty list.
	 */
	ArrayList<DealView> parseMyDeals(JSONObject o)
	{
		// {"deals":[],"mydeals":[{"id":5,"dealtitle":"Dinner for two","dealsubtitle":"At Some Place","description":"<p>Dinner</p>","dealprice":"25","marketvalue":"50","discount":"50%","dealexpirydate":1370000000,"maxavailablecoupons":100,"maxcouponsperuser":2,"couponexpirydate":1372000000,"saving":"25","terms":"<p>Terms</p>"}]}
		try
		{
			// Any failure, including one bad entry, gives an empty list rather than a partial one.
			return parseDealArray(o.getJSONArray("mydeals"));
		}
		catch(Exception e)
		{
			return new ArrayList<DealView>();
		}
	}

	private ArrayList<DealView> parseDealArray(JSONArray deals) throws Exception
	{
		ArrayList<DealView> list = new ArrayList<DealView>();
		// One bad element throws and discards the whole list.
		for(int i = 0; i < deals.length(); i++)
			list.add(new DealView(deals.getJSONObject(i)));
		return list;
	}

	/**
	 * Returns null when the profile cannot be built; all five keys are required.
	 */
	UserProfile parseUserProfile(JSONObject o)
	{
		// {"user":{"id":7,"userfullname":"Rita Haddad","joinedsince":40000000,"picture":"img/users/7.jpg","gender":0},"rank":{"userrank":"Explorer","userrank2":"120 points","rankimage":"img/ranks/2.png"},"reviews":[{"placeid":1234,"placename":"Some Place","reviewid":9,"date2":1370000000,"content":"Nice","rating":4}],"photos":[],"bookmarks":[{"ID":1234,"Label":"Some Place","CategoryName":"Restaurants","AddressDesc":"Hamra St, Hamra, Beirut"}]}
		try
		{
			// A missing key or a bad element anywhere gives null, even when the rest would have
			// parsed.
			return new UserProfile(o.getJSONObject("user"), o.getJSONArray("reviews"), o.getJSONArray("photos"), o.getJSONObject("rank"), o.getJSONArray("bookmarks"));
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * The bookmarks text with the entry of the same id replaced by updatedBookmark, or null when
	 * it cannot be written.
	 */
	String updateBookmarks(ArrayList<PlaceView> bookmarks, PlaceView updatedBookmark)
	{
		// {"bookmarks":[{"ID":1234,"Label":"Some Place","picurl":"img/places/thumbs/1234.jpg","description":"Grill","totalreviews":12,"averagerating":4,"CategoryName":"Restaurants","phones":"01 123456|03 123456","Lat":33.8963,"Lon":35.4837,"AddressDesc":"Hamra St, Hamra, Beirut","ownerstatus":0,"ownersubscriberid":0}]}
		try
		{
			JSONArray arr = new JSONArray();
			// Order is kept. An updatedBookmark whose id is not in the list is not added, and
			// every entry sharing its id is replaced.
			for(PlaceView pView : bookmarks)
				arr.put(pView.getItemID() == updatedBookmark.getItemID() ? updatedBookmark.toJSONObject() : pView.toJSONObject());
			return new JSONObject().put("bookmarks", arr).toString();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Reads both the server answer and the text written by bookmarksToString.
	 */
	ArrayList<PlaceView> parseBookmarks(JSONObject o) throws Exception
	{
		// {"bookmarks":[{"ID":1234,"Label":"Some Place","CategoryName":"Restaurants","AddressDesc":"Hamra St, Hamra, Beirut","picurl":"img/places/thumbs/1234.jpg","description":"Grill","totalreviews":12,"averagerating":4,"phones":"01 123456|03 123456","Lat":33.8963,"Lon":35.4837,"ownerstatus":0}]}
		ArrayList<PlaceView> list = new ArrayList<PlaceView>();
		// Both shapes must carry the "bookmarks" key, which bookmarksToString writes.
		JSONArray arr = o.getJSONArray("bookmarks");
		for(int i = 0; i < arr.length(); i++)
			list.add(new PlaceView(arr.getJSONObject(i)));
		return list;
	}

	String bookmarksToString(ArrayList<PlaceView> list) throws Exception
	{
		// {"bookmarks":[{"ID":1234,"Label":"Some Place","picurl":"img/places/thumbs/1234.jpg","description":"Grill","totalreviews":12,"averagerating":4,"CategoryName":"Restaurants","phones":"01 123456|03 123456","Lat":33.8963,"Lon":35.4837,"AddressDesc":"Hamra St, Hamra, Beirut","ownerstatus":0,"ownersubscriberid":0}]}
		JSONArray arr = new JSONArray();
		// Written under the same "bookmarks" key parseBookmarks reads, so the cache round-trips.
		for(PlaceView pView : list)
			arr.put(pView.toJSONObject());
		return new JSONObject().put("bookmarks", arr).toString();
	}

	/**
	 * DataAccess wraps the server's array under "owns" before calling this.
	 */
	ArrayList<PlaceView> parseOwnedPlaces(JSONObject o) throws Exception
	{
		// {"owns":[{"ID":1234,"Label":"Some Place","CategoryName":"Restaurants","AddressDesc":"Hamra St, Hamra, Beirut","picurl":"img/places/thumbs/1234.jpg","ownerstatus":2,"ownerexpirytime":1400000000}]}
		ArrayList<PlaceView> list = new ArrayList<PlaceView>();
		JSONArray arr = o.getJSONArray("owns");
		// Each entry becomes an OwnedPlaceView, though the list is typed as PlaceView.
		for(int i = 0; i < arr.length(); i++)
			list.add(new OwnedPlaceView(arr.getJSONObject(i)));
		return list;
	}

	String ownedPlacesToString(ArrayList<PlaceView> list) throws Exception
	{
		// {"owns":[{"ID":1234,"Label":"Some Place","picurl":"img/places/thumbs/1234.jpg","description":"Grill","totalreviews":12,"averagerating":4,"CategoryName":"Restaurants","phones":"01 123456|03 123456","Lat":33.8963,"Lon":35.4837,"AddressDesc":"Hamra St, Hamra, Beirut","ownerstatus":2,"ownersubscriberid":0}]}
		JSONArray arr = new JSONArray();
		// Wrapped under "owns" so parseOwnedPlaces reads the cached text back.
		for(PlaceView pView : list)
			arr.put(pView.toJSONObject());
		return new JSONObject().put("owns", arr).toString();
	}

	/**
	 * content is the cinemas file (the parseCinemas feed). Every entry of the movie gets one more
	 * like; when nothing changes, or the text does not parse, content comes back as it was, since
	 * the caller writes the result over the file.
	 */
	String incrementMovieLikes(String content, int movieID)
	{
		// {"Cinema City^33.88^35.51^01 123456|01 654321^img/places/thumbs/cc.jpg^Dbayeh Waterfront^1234^4^12^Cinemas":[{"ID":77,"MovieName":"Some Movie","version":"2D","entryID":1234,"addressdesc":"Dbayeh Waterfront","Image":"some_movie.jpg","Genres":"Drama","Runtime":"125","IMDBrating":7.1,"likestotal":3,"showtimes":"13:00 - 16:00 - 19:00","cinemas":"Cinema City","newrelease":1,"trailer":"http://trailers.example/77","Actors":"A, B","Director":"C","Writer":"D","Summary":"A story."}]}
		try
		{
			boolean changed = false;
			JSONObject o = new JSONObject(content);
			Iterator<?> keys = o.keys();
			while(keys.hasNext())
			{
				// optJSONArray and optJSONObject skip values of the wrong type instead of
				// throwing, so one odd key does not stop the count.
				JSONArray movies = o.optJSONArray((String)keys.next());
				for(int i = 0; movies != null && i < movies.length(); i++)
				{
					JSONObject movie = movies.optJSONObject(i);
					// With the default of -1, an entry without an ID matches only a movieID of -1.
					if(movie != null && movie.optInt("ID", -1) == movieID)
					{
						// A missing likestotal counts as 0 and becomes 1. With likestotal 3 and ID
						// 77 under two cinemas, both entries become 4.
						movie.put("likestotal", movie.optInt("likestotal") + 1);
						changed = true;
					}
				}
			}
			// When the movie is absent the original text is returned, not a reformatted copy.
			return changed ? o.toString() : content;
		}
		catch(Exception e)
		{
			return content;
		}
	}

	/**
	 * The first formatted address of a geocoding answer, or null.
	 */
	String getAddress(String geocodeResponse)
	{
		// {"status":"OK","results":[{"formatted_address":"Hamra St, Beirut, Lebanon"}]}
		try
		{
			// "status" is never read. An empty results array, a missing key or malformed text
			// throws and returns null through the catch.
			return new JSONObject(geocodeResponse).getJSONArray("results").getJSONObject(0).getString("formatted_address");
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Throws on the first bad element; every template is handed to FeaturedItemView alike.
	 */
	ArrayList<FeaturedItemView> parseFeaturedItems(JSONArray arr) throws Exception
	{
		// [{"template":"featuredreview","itemid":1234,"title":"Some Place","description":"Great food","rating":5,"cat":"Restaurants","subtitle":"Rita Haddad","icon":"img/users/7.jpg","reviewerid":"7","reviewerrank":"Explorer","backgroundimage":"http://images.example/bg1.jpg"},{"template":"image","backgroundimage":"http://images.example/bg2.jpg","link":"http://ads.example"},{"template":"writereview"}]
		ArrayList<FeaturedItemView> list = new ArrayList<FeaturedItemView>();
		for(int i = 0; i < arr.length(); i++)
			list.add(new FeaturedItemView(arr.getJSONObject(i)));
		return list;
	}

	/**
	 * The server sends only real regions. "Current Location" (id -1, kept aside by the search box
	 * until an address is known) and "Lebanon" (id -2, the whole country) are put first as in the
	 * built-in list. An empty feed stays empty so the caller falls back to the built-in list.
	 */
	ArrayList<Region> parseRegions(JSONArray arr) throws Exception
	{
		// [{"id":565,"name":"Hamra","lat":33.8963,"lon":35.4837,"range":1.2,"order":10,"goout":1,"pattern":"7amra"}]
		ArrayList<Region> list = new ArrayList<Region>();
		for(int i = 0; i < arr.length(); i++)
			list.add(new Region(arr.getJSONObject(i)));
		// Fixed entries are added only when the server sent regions, so an empty list still
		// signals the fallback.
		if(list.size() > 0)
		{
			Region current = new Region(-1, "Current Location", -1);
			// Only Current Location has go-out switched off here.
			current.setGoOutEnabled(0);
			list.add(0, new Region(-2, "Lebanon", -2));
			// Lebanon goes to index 0 first, then Current Location, so the order ends Current
			// Location, Lebanon, then the server regions.
			list.add(0, current);
		}
		return list;
	}

	/**
	 * The server sends only real categories. "All" (id 0, shown as "Everything" for near me
	 * only) is put first as in the built-in list, where the search box expects it. An empty feed
	 * stays empty so the caller falls back to the built-in list.
	 */
	ArrayList<Category> parseCategories(JSONArray arr) throws Exception
	{
		// [{"id":1,"name":"Restaurants","display":"Restaurants","goout":1,"order":0,"pattern":"resto"}]
		ArrayList<Category> list = new ArrayList<Category>();
		for(int i = 0; i < arr.length(); i++)
			list.add(new Category(arr.getJSONObject(i)));
		// Inserted at index 0, ahead of the server's order.
		if(list.size() > 0)
			list.add(0, new Category(0, "All", "Everything", -1, -1));
		return list;
	}

	/**
	 * "type" picks the view. A place with "featured" 1 is flagged as an ad, which the widget
	 * shows under the featured header; other places are shown as recently added. Items of an
	 * unknown type are left out.
	 */
	ArrayList<ItemView> parseWidgetItems(JSONArray arr) throws Exception
	{
		// [{"type":"place","featured":1,"ID":1234,"Label":"Some Place","CategoryName":"Restaurants","AddressDesc":"Hamra St, Hamra, Beirut","picurl":"img/places/1234.jpg","description":"Grill","totalreviews":12,"averagerating":4},{"type":"movie","ID":77,"MovieName":"Some Movie","Genres":"Drama","IMDBrating":7.1,"Summary":"A story.","Image":"some_movie.jpg"},{"type":"event","id":881,"display":"Jazz Night","place":"Music Hall","description":"Live jazz","image":"http://images.example/jazz.jpg"}]
		ArrayList<ItemView> list = new ArrayList<ItemView>();
		for(int i = 0; i < arr.length(); i++)
		{
			JSONObject item = arr.getJSONObject(i);
			// getString throws when "type" is missing, which fails the whole list.
			String type = item.getString("type");
			if(type.equals("place"))
			{
				PlaceView place = new PlaceView(item);
				// optInt gives 0 when "featured" is absent, so only an explicit 1 marks an ad.
				if(item.optInt("featured") == 1)
					place.setIsAd();
				list.add(place);
			}
			else if(type.equals("movie"))
				list.add(new MovieView(item));
			else if(type.equals("event"))
			{
				// Uses the no-argument constructor and setWidgetInfo rather than the venue-row
				// constructor of parseEventsVenues, since a widget item has no venue key.
				EventView event = new EventView();
				event.setWidgetInfo(item);
				list.add(event);
			}
		}
		return list;
	}
}
