/*
 * Acts as the app's single data layer. It sends screen and background-service requests to a web
 * provider, an internal file store and an in-memory cache, and turns JSON replies into list
 * models. Most list getters follow one path: use the memory copy while it is valid, else read the
 * internal file, parse it, and store it with a staleness flag based on the file's age. If the file
 * is missing or unreadable they fetch from the web through getAllInfo or getData. The web provider
 * exists only after getAuthenticationProfile or setAuthenticationProfile has run, so web-backed
 * calls return ERROR before then. Check-ins, social posts and profile requests block the calling
 * thread with wait/notify on provider monitors.
 */
package com.alridor.android.whereleb.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebFBActivity;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.lib.SingleWorker;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.ChannelView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.NewsItemView;
import com.alridor.android.whereleb.views.NewsView;
import com.alridor.android.whereleb.views.PlaceView;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One lazily built instance shared by every caller. Apart from the location address, none of its
 * fields is guarded by a lock.
 */
public class DataAccess {

	/**
	 * Each value picks both the internal file that FileProvider reads or writes and the parse
	 * branch in fetchDataFromJSON and getData. CINEMAS and MOVIES share one file, and so do DEALS
	 * and MYDEALS.
	 */
	public enum DataType
	{
		CINEMAS,
		EVENTS,
		GAS,
		NEWS,
		MOVIES,
		FEATURED,
		PLACEREVIEW,
		LIKEMOVIE,
		ATTENDEVENT,
		ALLTVCHANNELS,
		FAVORITECHANNELS,
		ACTIVATION,
		DEALS,
		MYDEALS,
		REGIONS,
		CATEGORIES,
		BOOKMARKS,
		MYOWNEDPLACES,
		WIDGETITEMS
	}
	/**
	 * getAllInfo uses SERVICE to build its own WebProvider from the stored activation code. UI
	 * uses the shared webProvider field, which may still be null.
	 */
	public enum RequestType
	{
		UI,
		SERVICE
	}
	/**
	 * Written once, inside the class-level lock in getInstance.
	 */
	private static DataAccess dAccess = null;
	/**
	 * Featured items are held here rather than in DataMemCache. Null means they have not been
	 * loaded yet, and getFeaturedItems loads them on the next call.
	 */
	private DataList featuredItems = null;
	/**
	 * Guards locationAddress. The address is written from location callbacks and read by the
	 * cinema and event-venue getters on other threads.
	 */
	private Object objAddressLock = new Object();
	/**
	 * Background refresh job for categories. The runnable reads webProvider when it runs, not when
	 * the field is built, so it uses whatever provider exists at that moment; StartWork(null)
	 * hands back that fetch's WebResult as an Object.
	 */
	private SingleWorker fetchCategoriesWorker = new SingleWorker(new SingleWorker.SingleWorkerRunnable() {
		@Override
		public Object run(Object handler) {
			return webProvider.fetchCategories();
			 
		}
	});
	/**
	 * Background refresh job for regions, built the same way as fetchCategoriesWorker and started
	 * from getRegions.
	 */
	private SingleWorker fetchRegionsWorker = new SingleWorker(new SingleWorker.SingleWorkerRunnable() {
		@Override
		public Object run(Object handler) {
			return webProvider.fetchRegions();
			 
		}
	});
	private FileProvider fileProvider = null;
	/**
	 * Stays null until getAuthenticationProfile or setAuthenticationProfile creates it. Most
	 * web-backed methods check for null and return ERROR or nothing until then.
	 */
	private WebProvider webProvider = null;
	private JSONParser jsonParser = null;
	private ImageCacheProvider imgCacheProvider = null;
	private PreferencesProvider preferencesProvider = null;
	private FacebookProvider facebookProvider = null;
	private ThreadManager tManager = null;
	private LocationProvider locationProvider = null;
	private DataMemCache dataMemCache = null;
	private GoogleAnalyticsTracker googleTracker = null;
	private AuthenticationProfile currentProfile = null;
	private Address locationAddress = null;
	/**
	 * Caches the hex digest built by getHashMac, so the Wi-Fi lookup and hashing happen only until
	 * one of them succeeds.
	 */
	private String hashMac = null;
	/**
	 * Kept as a field so the same listener object stays registered with the location provider for
	 * the life of the instance.
	 */
	private LocationProvider.AddressListener addressListener = null;

	/**
	 * Order matters here. preferencesProvider must exist before the stored token and expiry are
	 * read, and facebookProvider must exist before its listener is attached. webProvider is
	 * deliberately not created here.
	 */
	private DataAccess()
	{
		this.dataMemCache = new DataMemCache();
		this.fileProvider = new FileProvider();
		this.jsonParser = new JSONParser();
		this.imgCacheProvider = new ImageCacheProvider();
		this.preferencesProvider = new PreferencesProvider();
		this.tManager = new ThreadManager();
		String token = null;
		long expiry = 0;
		try
		{
			// A missing token or a failed cast leaves token null, so the provider starts logged
			// out.
			token = (String)this.preferencesProvider.getPreference(PreferenceType.FACEBOOK_TOKEN);
		}
		catch(Exception e) {}
		try
		{
			// A missing expiry makes the unboxing throw; the catch keeps expiry at 0.
			expiry = (Long)getPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY);
		}
		catch(Exception e) {}
		this.facebookProvider = new FacebookProvider(token,expiry);
		this.locationProvider = new LocationProvider();
		try
		{
			// If this fails the tracker stays null, and getGoogleTracker tries again on demand.
			this.googleTracker = GoogleAnalyticsTracker.getInstance();
		}
		catch(Exception e) {}
		this.initFacebookListener();
		this.initAddressListener();
	}
	
	/**
	 * The null check and construction both run under the class lock, so two threads racing on the
	 * first call still get one instance. Every later call takes the lock too.
	 */
	public static DataAccess getInstance() 
	{
		synchronized( DataAccess.class )
		{
			if (dAccess == null) {
				dAccess = new DataAccess();
			}
		}
		return dAccess;
	}
	/**
	 * Mirrors login state into preferences, so the next construction reads the same token and
	 * expiry back.
	 */
	private void initFacebookListener()
	{
		this.facebookProvider.setFacebookListener(new FacebookProvider.FacebookListener() {
			
			@Override
			public void onLoggedOut() 
			{
				// Clears both preference keys and resets the provider, keeping stored state and
				// provider state in step. signIn and logout clear the same way.
				DataAccess.this.setPreference(PreferenceType.FACEBOOK_TOKEN, null);
				DataAccess.this.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY,(long)0);
				DataAccess.this.facebookProvider.reset();
				
			}
			
			@Override
			public void onLoggedOn(String token, long expires) 
			{
				DataAccess.this.setPreference(PreferenceType.FACEBOOK_TOKEN, token);
				DataAccess.this.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY,expires);
				// Stores the token in the live provider as well as in preferences, so a restart is
				// not needed to use it.
				DataAccess.this.facebookProvider.set(token,expires);
			}
		});
	}
	/**
	 * Only address updates are acted on. The stored address is what getCinemas and getEventsVenues
	 * sort by, so those lists stay unsorted until the first update arrives.
	 */
	private void initAddressListener()
	{
		addressListener = new LocationProvider.AddressListener() 
		{
			@Override
			public void OnNoProviders() 
			{
				
			}
			@Override
			public void OnCurrentLocation(Location loc)
			{
				
			}
			@Override
			public void OnEnded() 
			{
				
			}
			
			@Override
			public void OnAddressUpdated(Address address) 
			{
				setLocationAddress(address);
			}
		};
		// This listener is never unregistered here, so address tracking lasts as long as the
		// singleton.
		this.locationProvider.registerLocationListener(addressListener);
	}
	/**
	 * Returns ERROR when no web provider exists. On SUCCESS with a body, the parsed JSONObject is
	 * attached. A body that is not a JSON object leaves the result SUCCESS with no object, so
	 * callers must check for one.
	 */
	public WebResult getPlaceDetails(int entryID,int itemType,String subtypeFilter)
	{
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result;
		result = this.webProvider.fetchPlaceDetails(entryID,itemType,subtypeFilter);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			if(result.getResponse() != null)
			{
				try {
					JSONObject o = new JSONObject(result.getResponse());
					result.setJSONObject(o);
				} catch (Exception e) {
				
				}
			}
		}
		return result;
	}
	/**
	 * Fetches every entry sharing the place's ID group and keeps those whose title exactly equals
	 * the given place's title. If any match, the original place is added and the list is sorted by
	 * branch address. Example: 4 entries returned, 2 with the same title, gives 3 views. If none
	 * match, the list stays empty and the original is not added.
	 */
	public QueryResult getPlaceBranches(PlaceView place)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return qResult;
		WebResult result = this.webProvider.fetchPlaceBranches(place.getItemID());
		// The web code is copied before parsing, so network-level codes reach the caller even when
		// the body is unusable.
		qResult.setCode(result.getCode());
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			if(result.getResponse() != null)
			{
				try {
					JSONArray jsonArray = new JSONArray(result.getResponse());
					for(int i = 0;i<jsonArray.length();i++)
					{
						JSONObject item = jsonArray.getJSONObject(i);
						try
						{
							PlaceView view = new PlaceView(item,true,null);
							try
							{
								// A null title on either side throws, and the entry is silently
								// skipped.
								if(view.getTitle().compareTo(place.getTitle()) == 0)
									qResult.getPlaces().add(view);
							}
							catch(Exception e) {}
						}
						catch(Exception e) {}
					}
					// The original place joins only when at least one branch matched, so a place
					// without branches yields an empty list.
					if(qResult.getPlaces().size() > 0)
						qResult.getPlaces().add(place);
					Collections.sort(qResult.getPlaces(), new Comparator<PlaceView>() 
					{
						@Override
						public int compare(PlaceView item1, PlaceView item2) 
						{
							// Any exception, such as a null branch address, makes the pair compare
							// as equal instead of aborting the sort.
							int i = 0;
							try
							{
								i = item1.getBranchAddress().compareTo(item2.getBranchAddress());
							}
							catch(Exception e) {}
							return i;
						}
					});
				} 
				catch (Exception e)
				{
					
				}
			}
		}
		return qResult;
	}
	/**
	 * Free-text search, one page at a time. Entries that fail to build a PlaceView are skipped one
	 * by one, so one bad item does not lose the page.
	 */
	public QueryResult getSearchResults(int pageID,String query)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchSearchResults(pageID, query);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							try
							{
								PlaceView view = new PlaceView(item,false,null);
								try
								{
									qResult.getPlaces().add(view);
								}
								catch(Exception e) {}
							}
							catch(Exception e) {}
						}
						// A page of 10 or more raw entries gets an empty PlaceView appended as a
						// "more pages" marker. The test counts JSON entries, not built views: 10
						// entries with one malformed give 9 places plus the marker.
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			// The code set from the web result is returned even when parsing failed, so SUCCESS
			// can come with an empty list.
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	
	
	/**
	 * Same flow as the query search, but filtered by category ID and name plus region ID. Same
	 * per-item skipping and 10-entry marker rule.
	 */
	public QueryResult getSearchResults(int pageID,int categoryID, String categoryName, int regionID)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchSearchResults(pageID, categoryID, categoryName, regionID);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							try
							{
								PlaceView view = new PlaceView(item,false,null);
								try
								{
									qResult.getPlaces().add(view);
								}
								catch(Exception e) {}
							}
							catch(Exception e) {}
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	
	/**
	 * Lists the results of one category, optionally narrowed by a third-level category name.
	 * Pagination and marker work as in the search methods.
	 */
	public QueryResult getCategoryResults(int pageID,int categoryID,String lvl3CategoryName)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchCategoryResults(pageID, categoryID, lvl3CategoryName);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							try
							{
								PlaceView view = new PlaceView(item,false,null);
								try
								{
									qResult.getPlaces().add(view);
								}
								catch(Exception e) {}
							}
							catch(Exception e) {}
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	
	/**
	 * Query search limited to a region given by ID, with the same parsing and marker rules.
	 */
	public QueryResult getSearchResults(int pageID,String query,int regionID)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchSearchResults(pageID, query,regionID);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							try
							{
								PlaceView view = new PlaceView(item,false,null);
								try
								{
									qResult.getPlaces().add(view);
								}
								catch(Exception e) {}
							}
							catch(Exception e) {}
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	/**
	 * Query search limited to a region given by name, with the same parsing and marker rules.
	 */
	public QueryResult getSearchResults(int pageID,String query,String regionName)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchSearchResults(pageID, query,regionName);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							try
							{
								PlaceView view = new PlaceView(item,false,null);
								try
								{
									qResult.getPlaces().add(view);
								}
								catch(Exception e) {}
							}
							catch(Exception e) {}
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	
	
	
	/**
	 * Places near a coordinate for one category. Unlike the search methods, items are not guarded
	 * one by one: a malformed entry jumps to the catch. The places built before it are kept and no
	 * marker is added.
	 */
	public QueryResult getNearbyPlaces(int pageID,int catID,float lat,float lon)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchNearbyPlaces(pageID, catID,lat,lon);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							// A constructor failure here ends the loop for the whole page.
							PlaceView view = new PlaceView(item,false,null);
							qResult.getPlaces().add(view);
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	/**
	 * Same as getNearbyPlaces, but also passes the four bounding values unchanged to
	 * fetchPlacesNear, so the server can limit results to that box.
	 */
	public QueryResult getPlacesNear(int pageID,int catID,float lat,float lon,float rlat1,float rlat2,float rlon1,float rlon2)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchPlacesNear(pageID, catID,lat,lon,rlat1,rlat2,rlon1,rlon2);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							PlaceView view = new PlaceView(item,false,null);
							qResult.getPlaces().add(view);
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	/**
	 * Places in a named region for one category. A malformed entry ends parsing, as in
	 * getNearbyPlaces.
	 */
	public QueryResult getPlacesNear(int pageID,int catID,String region)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchPlacesNear(pageID, catID,region);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							PlaceView view = new PlaceView(item,false,null);
							qResult.getPlaces().add(view);
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	/**
	 * Lists "go out" places by title, subtitle, category and level, with the same whole-page
	 * failure behaviour as getNearbyPlaces.
	 */
	public QueryResult getGoOutPlaces(int pageID,String title,String subTitle,int categoryID,int level)
	{
		QueryResult qResult = new QueryResult(WebResult.WebCode.ERROR);
		try
		{
			if(this.webProvider == null)
				return qResult;
			WebResult result = this.webProvider.fetchGoOut(pageID, title,subTitle,categoryID,level);
			qResult.setCode(result.getCode());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				if(result.getResponse() != null)
				{
					try
					{
						JSONArray jsonArray = new JSONArray(result.getResponse());
						for(int i = 0;i<jsonArray.length();i++)
						{
							JSONObject item = jsonArray.getJSONObject(i);
							PlaceView view = new PlaceView(item,false,null);
							qResult.getPlaces().add(view);
						}
						if(jsonArray.length() >= 10)
						{
							PlaceView v = new PlaceView();
							qResult.getPlaces().add(v);
						}
					}
					catch(Exception e)
					{
						
					}
				}
			}
			return qResult;
		}
		catch(Exception e)
		{
			return qResult;
		}
	}
	/**
	 * Fetches regions from memory, then file, then built-in defaults, and never waits on the
	 * network. If the chosen list says it should update, a background worker fetches fresh
	 * regions. Example: a file older than SEARCHLISTCACHEINTERVAL is served at once with
	 * shouldUpdate true, and the refresh starts behind it.
	 */
	public ArrayList<Region> getRegions() {
		DataList regions;
		String fileContent;
		if (dataMemCache.isValidRegions()) {
			regions = dataMemCache.cloneRegions();
			// Refreshes the memory copy's validity on each hit, per DataMemCache's own rules.
			dataMemCache.updateMemRegionsValidity();
		} else {
			long createTime = fileProvider.getInternalFileModifiedDate(DataType.REGIONS);
			// -1 means the file does not exist.
			if (createTime != -1) {
				fileContent = fileProvider.fetchFromFileInternal(DataType.REGIONS);
				// Content of 10 characters or fewer is treated like a missing file.
				if (fileContent == null
						|| fileContent.length() <= 10) {
					regions = dataMemCache.getDefaultRegions();
				} else {
					ArrayList<?> list = fetchDataFromJSON(fileContent, DataType.REGIONS);

					if (list == null || list.size() == 0)
						regions = dataMemCache.getDefaultRegions();
					else {
						// The third argument is the staleness flag: true once the file is older
						// than the search-list interval.
						dataMemCache.saveRegions(list, createTime,
								new Date().getTime() - createTime > Configuration.SEARCHLISTCACHEINTERVAL);
						regions = dataMemCache.cloneRegions();
					}
				}
			} else
				regions = dataMemCache.getDefaultRegions();

		}
		if(regions.shouldUpdate()) {
			// Runs off the calling thread on the DETAILS worker pool, so getRegions returns before
			// the fetch ends.
			getThreadManager().addWorker(new Runnable(){
				@Override
				public void run() {
					WebResult result = (WebResult)fetchRegionsWorker.StartWork(null);
					if(result.getCode() == WebResult.WebCode.SUCCESS && result.getResponse()!= null) {
						// Resetting the memory copy only after a successful write makes the next
						// getRegions reload from the new file.
						if(fileProvider.writeToFileInternal(result.getResponse(),DataType.REGIONS)) {
							dataMemCache.resetRegions();
						}
					} else {
						// On a failed fetch the current file content is written back and memory
						// reset, so the next call rereads the file instead of the old memory copy.
						String fileContent = fileProvider.fetchFromFileInternal(DataType.REGIONS);
						if(fileProvider.writeToFileInternal(fileContent, DataType.REGIONS)) {
							dataMemCache.resetRegions();
						}
					}
				}}, ThreadManager.WorkerType.DETAILS);
		}

		// Unchecked cast: DataMemCache must have stored Region objects for this list.
		return (ArrayList<Region>)regions.getList();
	}
	/**
	 * Same memory, file, defaults and background-refresh flow as getRegions, for categories, using
	 * fetchCategoriesWorker and the CATEGORIES file.
	 */
	public ArrayList<Category> getCategories() {
		DataList categories;
		String fileContent;
		if (dataMemCache.isValidCategories()) {
			categories = dataMemCache.cloneCategories();
			dataMemCache.updateMemCategoriesValidity();
		} else {
			long createTime = fileProvider.getInternalFileModifiedDate(DataType.CATEGORIES);
			if (createTime != -1) {
				fileContent = fileProvider.fetchFromFileInternal(DataType.CATEGORIES);
				if (fileContent == null
						|| fileContent.length() <= 10) {
					categories = dataMemCache.getDefaultCategories();
				} else {
					ArrayList<?> list = fetchDataFromJSON(fileContent, DataType.CATEGORIES);

					if (list == null || list.size() == 0)
						categories = dataMemCache.getDefaultCategories();
					else {
						dataMemCache.saveCategories(list, createTime,
								new Date().getTime() - createTime > Configuration.SEARCHLISTCACHEINTERVAL);
						categories = dataMemCache.cloneCategories();
					}
				}
			} else
				categories = dataMemCache.getDefaultCategories();

		}
		// The background refresh is queued only when the served list is stale. Fresh data adds no
		// network work.
		if(categories.shouldUpdate()) {
			getThreadManager().addWorker(new Runnable(){
				@Override
				public void run() {
					WebResult result = (WebResult)fetchCategoriesWorker.StartWork(null);
					if(result.getCode() == WebResult.WebCode.SUCCESS && result.getResponse()!= null) {
						if(fileProvider.writeToFileInternal(result.getResponse(),DataType.CATEGORIES)) {
							dataMemCache.resetCategories();
						}
					} else {
						String fileContent = fileProvider.fetchFromFileInternal(DataType.CATEGORIES);
						if(fileProvider.writeToFileInternal(fileContent, DataType.CATEGORIES)) {
							dataMemCache.resetCategories();
						}
					}
				}}, ThreadManager.WorkerType.DETAILS);
		}

		return (ArrayList<Category>)categories.getList();
	}
	/**
	 * Cinemas and movies come from one CINEMAS file. A memory hit just refreshes validity unless
	 * reloadFromFile forces a file read. A missing, short or empty file triggers a full
	 * getAllInfo, which fills the memory cache through saveFullRetrieval. The result is a clone,
	 * so callers cannot change the cached list.
	 */
	public DataList getCinemas(boolean reloadFromFile)
	{
		if(dataMemCache.isValidCinemas() && !reloadFromFile)
		{
			this.dataMemCache.updateMemCinemasValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.CINEMAS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.CINEMAS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					// Forced, screen-type full retrieval; it blocks this call until the combined
					// web fetch ends.
					this.getAllInfo(true,RequestType.UI);
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.CINEMAS);
					
					if(list == null || list.size() <= 0)
						getAllInfo(true,RequestType.UI);
					else
						this.dataMemCache.saveCinemas(list, createTime,new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
					// Movies are parsed from the same file text only when their own cache is
					// invalid, avoiding a second parse.
					if(!this.dataMemCache.isValidMovies())
					{
						list = fetchDataFromJSON(fileContent,DataType.MOVIES);
						// Only null forces a refetch for movies. An empty movie list is stored as
						// is.
						if(list == null)
							getAllInfo(true,RequestType.UI);
						else
							dataMemCache.saveMovies(list, createTime,new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
						
					}
				
				}
			}
			else
				this.getAllInfo(true,RequestType.UI);
		}
		// Sorting repeats on every call, using the latest address, so order follows the user's
		// location. With no address yet, file order is kept.
		Address address = this.getLocationAddress();
		if(this.dataMemCache.isValidCinemas() && address != null)
			this.dataMemCache.sortCinemas(address);
		return this.dataMemCache.cloneCinemas();
	}
	/**
	 * There is no separate movies file. On a miss, getCinemas is called only for its side effect
	 * of filling the movie cache.
	 */
	public DataList getAllMovies(boolean reloadFromFile)
	{
		if(dataMemCache.isValidMovies() && !reloadFromFile)
		{
			this.dataMemCache.updateMemMoviesValidity();
		}
		else
		{
			this.getCinemas(reloadFromFile);
		}
		DataList list = dataMemCache.cloneMovies();
		return list;
	}
	
	/**
	 * Favourite channels can change without a reload, so a memory hit still reapplies the
	 * FAVORITECHANNELS preference to the cached channels. A miss loads the ALLTVCHANNELS file or
	 * falls back to getData, which fetches only this type.
	 */
	public DataList getAllTVChannels(boolean reloadFromFile)
	{
		if(dataMemCache.isValidAllTVChannels() && !reloadFromFile)
		{
			String fav = (String)this.preferencesProvider.getPreference(PreferenceType.FAVORITECHANNELS);
			this.dataMemCache.refreshFavoriteChannels(fav);
			this.dataMemCache.updateMemAllTVChannelsValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.ALLTVCHANNELS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.ALLTVCHANNELS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getData(DataType.ALLTVCHANNELS);
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.ALLTVCHANNELS);
					// An unparsable file or an empty list leads to a single-type web fetch, not a
					// full retrieval.
					if(list == null || list.size() <= 0)
						getData(DataType.ALLTVCHANNELS);
					else
						this.dataMemCache.saveAllTVChannels(list, createTime,new Date().getTime() - createTime > Configuration.TVCHANNELSCACHEINTERVAL);
				}
			}
			else
				this.getData(DataType.ALLTVCHANNELS);
		}
		// Sorted only when valid, so a failed fetch returns the clone without sorting.
		if(this.dataMemCache.isValidAllTVChannels())
			this.dataMemCache.sortAllTVChannels();
		return this.dataMemCache.cloneAllTVChannels();
	}
	
	/**
	 * Collects the channels marked on from the front of the list and stops at the first one that
	 * is off. It relies on the ordering from getAllTVChannels placing favourites first: [on, on,
	 * off, on] yields two. Returns null when there are no channels or the first channel is off.
	 */
	public DataList getFavoriteChannels(boolean reloadFromFile) 
	{
		DataList dList = null;
		ArrayList<ChannelView> favoriteChannels = null;
		DataList allChannels = getAllTVChannels(reloadFromFile);
		if(allChannels == null || allChannels.getList() == null || allChannels.getList().size() <= 0)
			return dList;
		for(ChannelView cView : (ArrayList<ChannelView>)allChannels.getList())
		{	
			if(!cView.getIsOn())
				break;
			if(favoriteChannels == null)
				favoriteChannels = new ArrayList<ChannelView>();
			favoriteChannels.add(cView);
		}
		if(favoriteChannels != null)
			dList = new DataList(favoriteChannels,allChannels.getCreateTime(),allChannels.shouldUpdate());
		return dList;
	}
	
	/**
	 * Event venues come from the EVENTS file, with getAllInfo as the fallback. Like cinemas, they
	 * are sorted by the current address when one is known.
	 */
	public DataList getEventsVenues(boolean reloadFromFile)
	{
		if(dataMemCache.isValidEventVenues() && !reloadFromFile)
		{
			this.dataMemCache.updateMemEventVenuesValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.EVENTS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.EVENTS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getAllInfo(true,RequestType.UI);
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.EVENTS);
					if(list == null || list.size() <= 0)
						this.getAllInfo(true,RequestType.UI);
					else
						this.dataMemCache.saveEventVenues(list, createTime,new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
				}
			}
			else
				this.getAllInfo(true,RequestType.UI);
		}
		Address address = this.getLocationAddress();
		if(this.dataMemCache.isValidEventVenues() && address != null)
			this.dataMemCache.sortEventVenues(address);
		return this.dataMemCache.cloneEventVenues();
		
	}
	
	/**
	 * The flat event list is derived from the venues, not from its own file. It is stored with the
	 * venues' create time and update flag, so both expire together. It is stored only while the
	 * venues are valid.
	 */
	public DataList getEvents(boolean reloadFromFile)
	{
		if(dataMemCache.isValidAllEvents() && !reloadFromFile)
		{
			// Validity is extended only while the venues are valid too, so stale venues end up
			// forcing a rebuild.
			if(this.dataMemCache.isValidEventVenues())
				this.dataMemCache.updateMemAllEventsValidity();
		}
		else
		{
			ArrayList<?> allEvents = refreshEvents(reloadFromFile);
			if(this.dataMemCache.isValidEventVenues())
				this.dataMemCache.saveAllEvents(allEvents, this.dataMemCache.getEventVenuesCreateTime(), this.dataMemCache.shouldEventVenuesUpdate());
		
		}
		return this.dataMemCache.cloneAllEvents();
	}
	
	/**
	 * News sources come from the NEWS file, with a full retrieval as the fallback.
	 */
	public DataList getNewsSources(boolean reloadFromFile)
	{
		if(this.dataMemCache.isValidNewsSources() && !reloadFromFile)
		{
			this.dataMemCache.updateMemNewsSourcesValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.NEWS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.NEWS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getAllInfo(true,RequestType.UI);
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.NEWS);
					if(list == null || list.size() <= 0)
						this.getAllInfo(true,RequestType.UI);
					else
						this.dataMemCache.saveNewsSources(list, createTime,new Date().getTime() - createTime > Configuration.NEWSCACHEINTERVAL);
					
					
					
				}
			}
			else
				this.getAllInfo(true,RequestType.UI);
		}
	
		return this.dataMemCache.cloneNewsSources();
	}
	
	/**
	 * News items are derived from the sources and filtered by the banned-source string. They are
	 * stored with the sources' time and flag, and only while the sources are valid.
	 */
	public DataList getNewsItems(String bannedSources,boolean reloadFromFile)
	{
		if(this.dataMemCache.isValidNewsItems() && !reloadFromFile)
		{
			if(this.dataMemCache.isValidNewsSources())
				this.dataMemCache.updateMemNewsItemsValidity();
		}
		else
		{
			ArrayList<?> allNewsItems = refreshNewsItems(bannedSources,reloadFromFile);
			if(allNewsItems != null)
			{
				if(this.dataMemCache.isValidNewsSources())
					this.dataMemCache.saveNewsItems(allNewsItems,this.dataMemCache.getNewsSourcesCreateTime(), this.dataMemCache.shouldNewsSourcesUpdate());
			}
		}
		return this.dataMemCache.cloneNewsItems();
	}
	/**
	 * Deals and "my deals" share the DEALS file, so a successful read fills both caches from one
	 * read. Missing or empty content falls back to getData(DEALS), which parses both from the web
	 * reply.
	 */
	public DataList getDealsItems(boolean reloadFromFile)
	{
		if(dataMemCache.isValidDeals() && !reloadFromFile)
		{
			this.dataMemCache.updateMemDealsValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.DEALS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.DEALS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getData(DataType.DEALS);
				}
				else
				{
					
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.DEALS);
					if(list == null || list.size() <= 0)
						this.getData(DataType.DEALS);
					else
					{
						
						this.dataMemCache.saveDeals(list,createTime, new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
						list = fetchDataFromJSON(fileContent,DataType.MYDEALS);
						this.dataMemCache.saveMyDeals(list,createTime, new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
					}
				}
			}
			else
				this.getData(DataType.DEALS);
		}
		return this.dataMemCache.cloneDeals();
	}
	
	/**
	 * Reads only the MYDEALS part of the shared DEALS file. An empty list is accepted; only a
	 * parse failure, which gives null, triggers the web fetch.
	 */
	public DataList getMyDealsItems(boolean reloadFromFile)
	{
		if(dataMemCache.isValidMyDeals() && !reloadFromFile)
		{
			this.dataMemCache.updateMemMyDealsValidity();
		}
		else
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.DEALS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.DEALS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getData(DataType.DEALS);
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.MYDEALS);
					if(list == null)
						this.getData(DataType.DEALS);
					else
						this.dataMemCache.saveMyDeals(list,createTime, new Date().getTime() - createTime > Configuration.CACHEINTERVAL);
				}
			}
			else
				this.getData(DataType.DEALS);
		}
		return this.dataMemCache.cloneMyDeals();
	}
	/**
	 * Gas predictions are one object, not a list. They are parsed directly from the GAS file's
	 * JSON object, and any parse failure triggers a full retrieval. A memory hit only calls
	 * updateGasObject.
	 */
	public GasObject getGasPredictions(boolean reloadFromFile)
	{
		if(!this.dataMemCache.isValidGasObject())
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.GAS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.GAS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getAllInfo(true,RequestType.UI);
				}
				else
				{
					try
					{
						JSONObject object = new JSONObject(fileContent);
						GasObject gas = new GasObject(object);
						this.dataMemCache.saveGasObject(gas, createTime);
					}catch(Exception e)
					{							
						this.getAllInfo(true,RequestType.UI);
					}
				}
			}
			else
				this.getAllInfo(true,RequestType.UI);
		}
		else
		{
			this.dataMemCache.updateGasObject();
		}
		return this.dataMemCache.cloneGasObject();
	}
	
	/**
	 * Rebuilds the item list with a new banned-source filter and stamps it as fresh now, with no
	 * update pending, whatever the sources' age.
	 */
	public void RefilterNewsItems(String bannedSources,boolean reloadFromFile)
	{
		
		ArrayList<?> list = refreshNewsItems(bannedSources,reloadFromFile);
		long now = new Date().getTime();
		this.dataMemCache.updateNewsItems(list, now, false);
			
	}
	/**
	 * Flattens every venue's events into one list in venue order. Returns an empty list rather
	 * than null when no venues load.
	 */
	private ArrayList<?> refreshEvents(boolean reloadFromFile)
	{
		DataList dList = this.getEventsVenues(reloadFromFile);
		ArrayList<EventView> allEvents = new ArrayList<EventView>();
		if(dList == null || dList.getList() == null)
			return allEvents;
		for(int i = 0;i< dList.getList().size();i++)
		{
			PlaceView pView = (PlaceView)dList.getList().get(i);
			ArrayList<EventView> evts = pView.getEvents();
			if(evts != null)
			{
				for(int j=0;j<evts.size();j++)
					allEvents.add(evts.get(j));
			}
		}
		return allEvents;
	}
	/**
	 * Gathers items from every source not banned, then sorts newest first. bannedSources holds IDs
	 * each wrapped in pipes. With "|3||7|", source 7 is skipped because "|7|" occurs; source 37 is
	 * kept because "|37|" does not.
	 */
	private ArrayList<?> refreshNewsItems(String bannedSources,boolean reloadFromFile)
	{
		DataList dList = this.getNewsSources(reloadFromFile);
		ArrayList<NewsItemView> newsItemViews = new ArrayList<NewsItemView>();
		if(dList == null || dList.getList().size()<= 0)
			return newsItemViews;
		for(int i =0;i< dList.getList().size();i++)
		{
			NewsView nView = (NewsView)dList.getList().get(i);
			String id = "|" + nView.getItemID() + "|";
			if(bannedSources != null && bannedSources.contains(id))
				continue;
			ArrayList<?> newsSourceItems = nView.getNewsItems();
			for(int j = 0;j<newsSourceItems.size();j++)
			{
				NewsItemView niView = (NewsItemView)newsSourceItems.get(j);
				newsItemViews.add(niView);
			}
		}
		Collections.sort(newsItemViews, new Comparator<NewsItemView>() 
		{
			@Override
			public int compare(NewsItemView item1, NewsItemView item2) 
			{
				int i = 0;
				try
				{
					// Comparing item2 to item1 gives descending order by unix date. If reading the
					// date throws, the pair counts as equal.
					i = Long.valueOf(item2.getUnixDate()).compareTo(Long.valueOf(item1.getUnixDate()));
				}
				catch(Exception e) {}
				return i;
			}
		});
		return newsItemViews;
	}
	/**
	 * Programmes for the user's favourite channels. They come from the FAVORITECHANNELS file while
	 * valid, otherwise from getFavoriteChannelsData. They are sorted whenever the cache holds a
	 * valid list.
	 */
	public DataList getFavoriteChannelsPrograms()
	{
		if(!dataMemCache.isValidFavChannelsPrograms())
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.FAVORITECHANNELS);
			String fileContent;
			if(createTime != -1)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.FAVORITECHANNELS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.getFavoriteChannelsData();
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.FAVORITECHANNELS);
					if(list == null || list.size() <= 0)
						this.getFavoriteChannelsData();
					else
						this.dataMemCache.saveFavChannelsPrograms(list, createTime, new Date().getTime() - createTime > Configuration.TVCHANNELSCACHEINTERVAL);
				}
			} else
				this.getFavoriteChannelsData();
		} else
			this.dataMemCache.updateMemFavChannelsProgramsValidity();
		if(this.dataMemCache.isValidFavChannelsPrograms())
			this.dataMemCache.sortFavChannelsPrograms();
		return this.dataMemCache.cloneFavChannelsPrograms();
	}
	
	/**
	 * Fetches featured items for a coordinate. Only a reply that parses to a non-empty list is
	 * written to file and replaces featuredItems, stamped now with no update pending. Otherwise it
	 * returns null and leaves the previous featuredItems untouched.
	 */
	public DataList updateFeaturedItems(float lat,float lon)
	{
		DataList dList = null;
		String content = null;
		if(this.webProvider != null)
			content = this.webProvider.fetchFeaturedItems(lat,lon);
		if(content != null && content.length() > 10)
		{
			long now = new Date().getTime();
			ArrayList<?> list = fetchDataFromJSON(content,DataType.FEATURED);
			if(list != null && list.size() > 0)
			{
				this.fileProvider.writeToFileInternal(content,DataType.FEATURED);
				dList = new DataList(list,now,false);
				featuredItems = dList;
			}
		}
		return dList;
	}
	/**
	 * The first call loads from the file, with a web fetch at (0,0) as the fallback. Later calls
	 * only recompute the update flag from age. Example: items created before
	 * FEATUREDITEMSCACHETIMEOUT get shouldUpdate true but are still returned. If every source
	 * fails the result is null, and the next call retries.
	 */
	public DataList getFeaturedItems()
	{
		if(featuredItems == null)
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.FEATURED);
				
			if(createTime != -1)
			{
				String content = this.fileProvider.fetchFromFileInternal(DataType.FEATURED);
				if(content != null && content.length() > 10 )
				{
					ArrayList<?> list = fetchDataFromJSON(content,DataType.FEATURED);
					if(list != null && list.size() > 0)
						featuredItems = new DataList(list,createTime,new Date().getTime() - createTime > Configuration.FEATUREDITEMSCACHETIMEOUT);
					else
						featuredItems = this.updateFeaturedItems(0,0);
				}
				else
					featuredItems = this.updateFeaturedItems(0,0);
			}
			else
				featuredItems = this.updateFeaturedItems(0,0);
		}
		else
			featuredItems.setUpdate(new Date().getTime() - featuredItems.getCreateTime() > Configuration.FEATUREDITEMSCACHETIMEOUT);
		return featuredItems;
	}
	/**
	 * Fetches widget items and, only when they parse to a non-empty list, caches them in memory
	 * and file. It returns the web code even when parsing fails.
	 */
	private WebResult.WebCode updateWidgetItems()
	{
		WebResult.WebCode code = WebResult.WebCode.ERROR;
		if(this.webProvider != null)
		{
			WebResult result = this.webProvider.fetchWidgetItems();
			code = result.getCode();
			if(code == WebResult.WebCode.SUCCESS)
			{
				String response = result.getResponse();
				if(response != null && response.length() > 0)
				{
					ArrayList<?> list = fetchDataFromJSON(response,DataType.WIDGETITEMS);
					if(list != null && list.size() > 0)
					{
						this.dataMemCache.saveWidgetItems(list, new Date().getTime(),false);
						this.fileProvider.writeToFileInternal(response,DataType.WIDGETITEMS);
					}
				}
			}
		}
		return code;
	}
	/**
	 * The file is used only while it is younger than WIDGETCACHEINTERVAL. Older files go straight
	 * to the web, so a stale widget list is never served from file. Because of that age check, the
	 * stored update flag is false unless the interval ends between the two clock reads.
	 */
	public DataList getWidgetItems()
	{
		if(!this.dataMemCache.isValidWidgetItems())
		{
			long createTime = this.fileProvider.getInternalFileModifiedDate(DataType.WIDGETITEMS);
			String fileContent;
			if(createTime != -1 && new Date().getTime() - createTime < Configuration.WIDGETCACHEINTERVAL)
			{
				fileContent = this.fileProvider.fetchFromFileInternal(DataType.WIDGETITEMS);
				if(fileContent == null || fileContent.length() <= 10)
				{
					this.updateWidgetItems();
				}
				else
				{
					ArrayList<?> list = fetchDataFromJSON(fileContent,DataType.WIDGETITEMS);
					if(list == null || list.size() <= 0)
						this.updateWidgetItems();
					else
						this.dataMemCache.saveWidgetItems(list, createTime,new Date().getTime() - createTime > Configuration.WIDGETCACHEINTERVAL);
				}
			}
			else
				this.updateWidgetItems();
		}
		else
			this.dataMemCache.updateMemWidgetItemsValidity();
		
		return this.dataMemCache.cloneWidgetItems();
	}
	
	/**
	 * The FAVORITECHANNELS preference holds IDs each wrapped in pipes. "|12||40|" becomes
	 * "|12,40|" after the replace and "12,40" after trimming the ends. A length above 2 is
	 * required, so at least one ID is present.
	 */
	public WebResult.WebCode getFavoriteChannelsData()
	{
		WebResult.WebCode code = WebResult.WebCode.ERROR;
		String fav = (String)this.preferencesProvider.getPreference(PreferenceType.FAVORITECHANNELS);
		if(fav != null && fav.length() > 2)
		{		
			fav = fav.replace("||", ",");
			fav = fav.substring(1,fav.length() - 1);
			WebResult res = null;
			if(this.webProvider != null)
			{
				res = this.webProvider.fetchFavoriteChannels(fav);
				// With no web provider, res stays null and ERROR is returned.
				code = res.getCode();
			}
			if(res != null)
			{
					if(res.getCode() == WebResult.WebCode.SUCCESS)
					{
						try
						{
							JSONObject o = new JSONObject(res.getResponse());
							long now = new Date().getTime();
							ArrayList<?> list = this.jsonParser.parseFavoriteChannelsPrograms(o);
							// The file and memory are replaced only by a non-empty programme list,
							// so an empty reply keeps the previous programmes.
							if(list != null && list.size() > 0)
							{
								this.fileProvider.writeToFileInternal(res.getResponse(),DataType.FAVORITECHANNELS);
								this.dataMemCache.saveFavChannelsPrograms(list, now,false);
							}
						}
						catch(Exception e)
						{
							
						}
					}			
			}
		}
		return code;
	}	
	/**
	 * Fetches one type and updates the memory caches for it. A successful raw reply is written to
	 * that type's file for later file loads. Types without a branch, such as FEATURED, are only
	 * written to file. Returns the web code.
	 */
	public WebResult.WebCode getData(DataType dType)
	{
		WebResult.WebCode code = WebResult.WebCode.ERROR;
		String response = null;
		boolean isGas = false;
		if(this.webProvider != null)
		{
			WebResult ret = this.webProvider.fetchFromWeb(dType);
			code = ret.getCode();
			response = ret.getResponse();
		}
		if(response != null)
		{
			try
			{
				JSONObject o = new JSONObject(response);
				long now = new Date().getTime();
				ArrayList<?> list;
				if(dType == DataType.NEWS)
				{
					String bannedSources = (String)this.getPreference(PreferenceType.BANNEDNEWSOURCES);
					list = this.jsonParser.parseNewsSources(o, bannedSources);
					if(list != null && list.size() > 0)
					{
						// An empty or unparsable source list leaves the previous sources in
						// memory.
						this.dataMemCache.saveNewsSources(list, now,false);
					}
					// Item rebuilding goes through getNewsSources(false), which serves the sources
					// just saved, so the items match this reply.
					list = refreshNewsItems(bannedSources,false);
					if(list != null && list.size() > 0)
						this.dataMemCache.saveNewsItems(list,now,false);
				}
				else if(dType == DataType.ALLTVCHANNELS)
				{
					String favoriteChannels = (String)this.getPreference(PreferenceType.FAVORITECHANNELS);
					list = this.jsonParser.parseAllTVChannels(o,favoriteChannels);
					if(list!= null && list.size() > 0)
						this.dataMemCache.saveAllTVChannels(list, now,false);
				}
				else if(dType == DataType.EVENTS)
				{
					list = this.jsonParser.parseEventsVenues(o);
					if(list!= null && list.size() > 0)
						this.dataMemCache.saveEventVenues(list, now, false);
					// Rebuilds the flat event list from the venues just saved, in the same way as
					// news items.
					list = refreshEvents(false);
					if(list != null && list.size() > 0)
						this.dataMemCache.saveAllEvents(list, now, false);
				}
				else if(dType == DataType.CINEMAS || dType == DataType.MOVIES)
				{
					// One reply holds both movies and cinemas, so a CINEMAS or MOVIES request
					// refreshes both caches.
					list = this.jsonParser.parseAllMovies(o);
					if(list!= null && list.size() > 0)
						this.dataMemCache.saveMovies(list, now, false);
					list = this.jsonParser.parseCinemas(o);
					if(list != null && list.size() > 0)
						this.dataMemCache.saveCinemas(list,now,false);
				}
				else if(dType == DataType.DEALS)
				{
					list = this.jsonParser.parseDeals(o);
					if(list!= null && list.size() > 0)
						this.dataMemCache.saveDeals(list, now, false);
					list = this.jsonParser.parseMyDeals(o);
					// Unlike the other lists, an empty "my deals" list is stored, so an empty set
					// replaces the old one.
					if(list != null)
						this.dataMemCache.saveMyDeals(list,now,false);
				}
				else if(dType == DataType.GAS)
				{
					GasObject object = new GasObject(o);
					this.dataMemCache.saveGasObject(object, now);
					isGas = true;
				}
					
			}
			catch(Exception e)
			{
				
			}
			// The file is written only when the web code is SUCCESS, or when a gas object was
			// built from the reply. A parse failure in another branch still writes the file when
			// the code is SUCCESS.
			if(isGas || code == WebResult.WebCode.SUCCESS)
			{
				if(response != null && response.trim().length() >0)
					this.fileProvider.writeToFileInternal(response,dType);
			}
			
		}
		return code;
	}
	
	
	/**
	 * Splits a combined reply into its MOVIES, EVENTS, NEWS and GAS objects and stores each in the
	 * file and memory used by the per-type getters. A missing key throws and returns false.
	 * Sections saved before the failure stay saved, so the caches can be partly updated.
	 */
	private boolean saveFullRetrieval(String webContent)
	{
		long now = new Date().getTime();
		try
		{
			JSONObject o = new JSONObject(webContent);
			JSONObject singleObject;
			ArrayList<?> list;
			singleObject = o.getJSONObject("MOVIES");
			list = this.jsonParser.parseCinemas(singleObject);
			if(list != null && list.size() > 0)
			{
				// Only the cinema section's object is written. It also carries the movies, which
				// getCinemas parses from the same file.
				this.fileProvider.writeToFileInternal(singleObject.toString(),DataType.CINEMAS);
				this.dataMemCache.saveCinemas(list,now,false);
			}
			list = this.jsonParser.parseAllMovies(singleObject);
			if(list!= null && list.size() > 0)
				this.dataMemCache.saveMovies(list, now, false);
			singleObject = o.getJSONObject("EVENTS");
			list = this.jsonParser.parseEventsVenues(singleObject);
			if(list!= null && list.size() > 0)
			{
				this.fileProvider.writeToFileInternal(singleObject.toString(),DataType.EVENTS);
				this.dataMemCache.saveEventVenues(list, now, false);
			}
			singleObject = o.getJSONObject("NEWS");
			String bannedSources = (String)this.getPreference(PreferenceType.BANNEDNEWSOURCES);
			list = this.jsonParser.parseNewsSources(singleObject, bannedSources);
			if(list != null && list.size() > 0)
			{
				this.fileProvider.writeToFileInternal(singleObject.toString(),DataType.NEWS);
				this.dataMemCache.saveNewsSources(list, now,false);
			}
			// Gas is saved to memory and file without a size check, unlike the lists above.
			singleObject = o.getJSONObject("GAS");
			GasObject gas = new GasObject(singleObject);
			this.dataMemCache.saveGasObject(gas, now);
			this.fileProvider.writeToFileInternal(singleObject.toString(),DataType.GAS);
		}
		catch(Exception e)
		{
			e.toString();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Runs the combined web fetch and returns 1 when it was saved, -1 otherwise. With enforce
	 * false, it is skipped while the last full update is newer than CACHEINTERVAL. TV channels and
	 * favourite programmes are fetched only when enforce is true or TVCHANNELSCACHEINTERVAL has
	 * passed. LASTALLUPDATE moves forward only after a successful save.
	 */
	public int getAllInfo(boolean enforce,RequestType request)
	{
		int ret = -1;
		long now = new Date().getTime();
		// The cast requires a Long for this key. Any exception here is outside every try and
		// reaches the caller.
		long lastAllUpdate = (Long)this.preferencesProvider.getPreference(PreferenceType.LASTALLUPDATE);
		boolean retrieve = true;
		if(!enforce && now - lastAllUpdate < Configuration.CACHEINTERVAL)
		{
			retrieve = false;
		}
		if(retrieve)
		{
			// The service path builds its own WebProvider from the stored activation code, so it
			// works even if no screen has set up webProvider.
			if(request == RequestType.SERVICE)
			{
				try
				{
						String aCode = this.fileProvider.fetchActivationCodeFromFile();
						if(aCode != null && aCode.contains(Configuration.secretPrefix) && aCode.contains(Configuration.secretsuffix)) 
						{
							try
							{
								// Strips the wrapping that activateApplication adds. With prefix
								// length p and suffix length s, it keeps characters from p up to
								// length minus s. If the code is too short, the catch keeps the
								// full code.
								aCode = aCode.substring(Configuration.secretPrefix.length(), aCode.length() - Configuration.secretsuffix.length());
							}
							catch(Exception e) 
							{
								
							}
						}	
						if(aCode != null)
						{
							WebProvider provider = new WebProvider(aCode);
							String uuid = this.getHashMac();
							String webContent = provider.fetchAllFromWeb(uuid);
							if(webContent != null && webContent.length() != 0 && saveFullRetrieval(webContent))
							{
								this.preferencesProvider.setPreference(PreferenceType.LASTALLUPDATE,now);
								ret = 1;
							}
							retrieve = true;
							// This check reuses lastAllUpdate as read before the full fetch, so a
							// successful fetch here does not block the TV refresh in the same
							// call.
							if(!enforce && now - lastAllUpdate < Configuration.TVCHANNELSCACHEINTERVAL)
							{
								retrieve = false;
							}
							if(retrieve)
							{
								this.getData(DataType.ALLTVCHANNELS);
								this.getFavoriteChannelsData();
							}
						}
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				try
				{
					// With no web provider on the screen path, nothing is fetched and -1 is
					// returned.
					if(this.webProvider != null)
					{
						String uuid = this.getHashMac();
						String webContent = this.webProvider.fetchAllFromWeb(uuid);
						if(webContent != null && webContent.length() != 0 && saveFullRetrieval(webContent))
						{
							this.preferencesProvider.setPreference(PreferenceType.LASTALLUPDATE,now);
							ret = 1;
						}	
						retrieve = true;
						if(!enforce && now - lastAllUpdate < Configuration.TVCHANNELSCACHEINTERVAL)
						{
							retrieve = false;
						}
						if(retrieve)
						{
							this.getData(DataType.ALLTVCHANNELS);
							this.getFavoriteChannelsData();
						}
					}
				}
				catch(Exception e)
				{
					
				}
			}
				
		}
		return ret;
		
	}
	/**
	 * Returns NOTLOGGEDIN unless the current profile has a positive subscriber ID.
	 */
	public WebResult getMyUserProfile()
	{
		AuthenticationProfile profile = this.getAuthenticationProfile();
		if(profile != null && profile.getSubscriberID() > 0)
			return this.getUserProfile(profile.getSubscriberID());
		else
			return new WebResult(WebResult.WebCode.NOTLOGGEDIN);
	}
	
	/**
	 * On SUCCESS, attaches the parsed UserProfile through setObj. A null parse turns the code into
	 * ERROR. A body that is not valid JSON keeps SUCCESS but attaches nothing.
	 */
	public WebResult getUserProfile(int userID)
	{
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result;
		result = this.webProvider.fetchUserProfile(userID);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			try
			{
				JSONObject obj = new JSONObject(result.getResponse());
				UserProfile profile = this.jsonParser.parseUserProfile(obj);
				if(profile != null)
					result.setObj(profile);
				else
					result.setCode(WebResult.WebCode.ERROR);
			}
			catch(Exception e) {}
		}
		return result;
	}
	
	/**
	 * With forceWebRefresh, the call goes straight to the web with no login check, so a profile
	 * must exist. Otherwise it loads from memory, then file, then web, for logged-in users only.
	 * The code becomes SUCCESS whenever the bookmark cache ends up valid, even if a web call
	 * failed. A clone of the cache is always attached.
	 */
	public WebResult getMyBookmarks(boolean forceWebRefresh)
	{
		WebResult result = new WebResult(WebResult.WebCode.NOTLOGGEDIN);
		AuthenticationProfile profile = this.getAuthenticationProfile();
		if(forceWebRefresh)
			result = this.getMyBookmarksFromWeb(profile.getSubscriberID());
		else if(profile != null && profile.getSubscriberID() > 0)
		{
			if(!this.dataMemCache.isValidBookmarks())
			{
				if(this.fileProvider.getInternalFileModifiedDate(DataType.BOOKMARKS) != -1)
				{
					String fileContent = this.fileProvider.fetchFromFileInternal(DataType.BOOKMARKS);
					if(fileContent == null)
						result = this.getMyBookmarksFromWeb(profile.getSubscriberID());
					else
					{
						ArrayList<?> list = this.fetchDataFromJSON(fileContent, DataType.BOOKMARKS);
						if(list == null)
							result = this.getMyBookmarksFromWeb(profile.getSubscriberID());
						else
							this.dataMemCache.saveBookmarks(list,false);
					}
				}
				else
					result = this.getMyBookmarksFromWeb(profile.getSubscriberID());
			}
		}
		if(this.dataMemCache.isValidBookmarks())
		{
			result.setCode(WebResult.WebCode.SUCCESS);
			this.dataMemCache.sortBookmarks();
		}
		result.setDataList(this.dataMemCache.cloneBookmarks());
		return result;
	}
	
	/**
	 * Merges one changed bookmark into the current list through the parser. It writes the merged
	 * JSON to file and reparses that same text into memory, so memory matches the file. Nothing
	 * happens if no bookmarks are loaded.
	 */
	public void updateMyBookmarks(PlaceView updatedBookmark)
	{
		WebResult result = DataAccess.getInstance().getMyBookmarks(false);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			DataList list = result.getDataList();
			if(list != null && list.getList() != null && list.getList().size() > 0)
			{
				String content = this.jsonParser.updateBookmarks((ArrayList<PlaceView>)list.getList(),updatedBookmark);
				if(content != null)
				{
					if(this.fileProvider.writeToFileInternal(content,DataType.BOOKMARKS))
					{
						ArrayList<?>  newList = this.fetchDataFromJSON(content,DataType.BOOKMARKS);
						this.dataMemCache.saveBookmarks(newList,false);
					}
				}
			}
		}
	}
	/**
	 * Stores the parsed bookmarks in memory. It writes the parser's re-serialised form to file,
	 * which is the form fetchDataFromJSON reads back. The raw reply is written only if
	 * re-serialising yields nothing.
	 */
	private WebResult getMyBookmarksFromWeb(int userID)
	{
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result;
		result = this.webProvider.fetchUserBookmarks(userID);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			try
			{
				JSONObject obj = new JSONObject(result.getResponse());
				ArrayList<?> list = this.jsonParser.parseBookmarks(obj);
				if(list != null)
				{
					this.dataMemCache.saveBookmarks(list,false);
					String neededContent = this.jsonParser.bookmarksToString((ArrayList<PlaceView>)list);
					if(neededContent != null && neededContent.length() > 0)
						this.fileProvider.writeToFileInternal(neededContent, DataType.BOOKMARKS);
					else
						this.fileProvider.writeToFileInternal(result.getResponse(), DataType.BOOKMARKS);
				}
				
			}
			catch(Exception e) {}
		}
		return result;
	}
	
	
	/**
	 * The server sends a bare array. Wrapping it as {"owns": array} gives parseOwnedPlaces the
	 * same object shape the MYOWNEDPLACES file holds; unOwnPlace edits that same shape.
	 */
	private WebResult getOwnedPlaces(int userID)
	{
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result;
		result = this.webProvider.fetchOwnedPlaces(userID);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			try
			{
				JSONArray arr = new JSONArray(result.getResponse());
				JSONObject obj = new JSONObject();
				obj.put("owns", arr);
				ArrayList<?> list = this.jsonParser.parseOwnedPlaces(obj);
				if(list != null)
				{
					this.dataMemCache.saveOwnedPlaces(list,false);
					String neededContent = this.jsonParser.ownedPlacesToString((ArrayList<PlaceView>)list);
					if(neededContent != null && neededContent.length() > 0)
						this.fileProvider.writeToFileInternal(neededContent, DataType.MYOWNEDPLACES);
					else
						this.fileProvider.writeToFileInternal(result.getResponse(), DataType.MYOWNEDPLACES);
				}
				
			}
			catch(Exception e) {}
		}
		return result;
	}
	
	
	/**
	 * Same flow as getMyBookmarks, for places the user owns. forceWebRefresh likewise skips the
	 * login check and needs a profile.
	 */
	public WebResult getMyOwnedPlaces(boolean forceWebRefresh)
	{
		WebResult result = new WebResult(WebResult.WebCode.NOTLOGGEDIN);
		AuthenticationProfile profile = this.getAuthenticationProfile();
		if(forceWebRefresh)
			result = this.getOwnedPlaces(profile.getSubscriberID());
		else if(profile != null && profile.getSubscriberID() > 0)
		{
			if(!this.dataMemCache.isValidOwnedPlaces())
			{
				if(this.fileProvider.getInternalFileModifiedDate(DataType.MYOWNEDPLACES) != -1)
				{
					String fileContent = this.fileProvider.fetchFromFileInternal(DataType.MYOWNEDPLACES);
					if(fileContent == null)
						result = this.getOwnedPlaces(profile.getSubscriberID());
					else
					{
						ArrayList<?> list = this.fetchDataFromJSON(fileContent, DataType.MYOWNEDPLACES);
						if(list == null)
							result = this.getOwnedPlaces(profile.getSubscriberID());
						else
							this.dataMemCache.saveOwnedPlaces(list,false);
					}
				}
				else
					result = this.getOwnedPlaces(profile.getSubscriberID());
			}
		}
		if(this.dataMemCache.isValidOwnedPlaces())
		{
			result.setCode(WebResult.WebCode.SUCCESS);
			this.dataMemCache.sortOwnedPlaces();
		}
		result.setDataList(this.dataMemCache.cloneOwnedPlaces());
		return result;
	}
	/**
	 * Fire-and-forget logging of a call action. It is skipped when offline, sends 0,0 when no last
	 * location is known, and swallows every error so the caller is never interrupted.
	 */
	public void logCallAction(int entryID,String phone)
	{
		
		try
		{
			if(this.webProvider == null || !this.webProvider.isConnected())
				return;
			Location loc = this.locationProvider.readLastKnownLocation();
			float lat = 0;
			float lon = 0;
			if(loc != null)
			{
				lat = (float)loc.getLatitude();
				lon = (float)loc.getLongitude();
			}
			this.webProvider.logCallAction(entryID, phone, lat, lon);
			
		}
		catch(Exception e) {}
	}
	/**
	 * Logs a directions request in the same fire-and-forget way as logCallAction.
	 */
	public void logDirectionsAction(int entryID)
	{
		try
		{
			if(this.webProvider == null || !this.webProvider.isConnected())
				return;
			Location loc = this.locationProvider.readLastKnownLocation();
			float lat = 0;
			float lon = 0;
			if(loc != null)
			{
				lat = (float)loc.getLatitude();
				lon = (float)loc.getLongitude();
			}
			this.webProvider.logDirectionsAction(entryID, lat, lon);
		}
		catch(Exception e) {}
	}
	/**
	 * Logs a map view in the same fire-and-forget way as logCallAction.
	 */
	public void logMapLocationAction(int entryID)
	{
		try
		{
			if(this.webProvider == null || !this.webProvider.isConnected())
				return;
			Location loc = this.locationProvider.readLastKnownLocation();
			float lat = 0;
			float lon = 0;
			if(loc != null)
			{
				lat = (float)loc.getLatitude();
				lon = (float)loc.getLongitude();
			}
			this.webProvider.logMapLocationAction(entryID, lat, lon);
		}
		catch(Exception e) {}
	}
	/**
	 * Blocks the caller through up to two waits. An optional share is posted to the app handler,
	 * with a wait of up to 60 s on facebookProvider. Then a probe thread starts a one-off location
	 * fix, with a wait of up to 45 s on locationProvider. The check-in is sent only if the fix
	 * made checkInfo valid. If called on the handler's own thread, the posted share cannot run
	 * until its wait times out.
	 */
	public WebResult.WebCode checkIn(final WhereLebFBActivity activity,final String fbTitle,final String fbDomain,final PlaceView pView,final boolean shareOnFB)
	{
		WebResult.WebCode code = WebResult.WebCode.NODATANETWORK;
		// Shared between this thread and the probe thread's callbacks. The notify/wait pairing on
		// locationProvider publishes its fields before they are read below.
		final CheckInInfo checkInfo = new CheckInInfo();
		if(this.webProvider == null || !this.webProvider.isConnected())
			return code;
		if(shareOnFB)
		{
			Configuration.getAppHandler().post( new Runnable() {
					@Override
					public void run() 
					{
						// The leading space separates fbTitle from the place title in the joined
						// share text.
						StringBuilder builder = new StringBuilder(" ");
						builder.append(pView.getTitle());
						if(pView instanceof PlaceView)
						{
							builder.append(" ");
							builder.append(pView.getAddressRegion());
						}
						String fbShareTitle = fbTitle + builder.toString();
						String imgURL = pView.getImgURL();
						String desc = pView.getDescription();
						// Long descriptions are cut to 120 characters plus "...". A 150-character
						// description becomes 123 characters.
						if(desc.length() > 120)
							desc = desc.substring(0, 120) + "...";
						DataAccess.this.facebookProvider.loginAndPostOnOwnWall(activity, imgURL, pView.getTitle(), pView.getWhereLebURL(), fbShareTitle, fbDomain, desc);
							
					}
			});
			synchronized(this.facebookProvider)
			{
				try
				{
					// Returns on notify or after 60 s. The share's outcome is not checked, so the
					// check-in goes ahead either way.
					this.facebookProvider.wait(60000);
				}
				catch(Exception e) {}
			}
		}
		Thread probe = new Thread( new Runnable() 
		{
			@Override
			public void run()
			{
				// Temporary listener. Each ending callback unregisters itself and notifies the
				// waiting caller, so only the first ending event ends the wait.
				LocationProvider.AddressListener listener = new LocationProvider.AddressListener()
				{
					@Override
					public void OnAddressUpdated(Address address) {}
					
					@Override
					public void OnNoProviders()
					{
						checkInfo.setValidity(CheckInInfo.VALIDITY.NOLOCATIONPROVIDERS);
						DataAccess.this.locationProvider.unRegisterLocationListener(this);
						synchronized(DataAccess.this.locationProvider)
						{
							DataAccess.this.locationProvider.notify();
						}
					}
					
					@Override
					public void OnCurrentLocation(Location loc)
					{
						DataAccess.this.locationProvider.unRegisterLocationListener(this);
						Location placeLoc = new Location("whereLeb");
						placeLoc.setLatitude(pView.getLat());
						placeLoc.setLongitude(pView.getLon());
						// Device-to-place distance in metres, sent with the check-in.
						float dist = loc.distanceTo(placeLoc);
						checkInfo.setInfo((float)loc.getLatitude(), (float)loc.getLongitude(), pView.getLat(), pView.getLon(),dist);
						synchronized(DataAccess.this.locationProvider)
						{
							DataAccess.this.locationProvider.notify();
						}
					}
					@Override
					public void OnEnded()
					{
						DataAccess.this.locationProvider.unRegisterLocationListener(this);
						synchronized(DataAccess.this.locationProvider)
						{
							DataAccess.this.locationProvider.notify();
						}
					}
				};
				// When offline it notifies at once, so the caller does not sit out the full 45 s.
				if(DataAccess.this.webProvider.isConnected())
				{
					DataAccess.this.locationProvider.registerLocationListener(listener);
					DataAccess.this.locationProvider.probeLocation();
				}
				else
				{
					synchronized(DataAccess.this.locationProvider)
					{
						DataAccess.this.locationProvider.notify();
					}
				}
			}
			
		});
		synchronized(this.locationProvider)
		{
			// Started under the lock, so its notify cannot come before the wait below.
			probe.start();
			try
			{
				// wait releases the lock, letting a callback enter its synchronized block and
				// notify. After 45 s with no event, checkInfo stays as constructed.
				this.locationProvider.wait(45000);
			}
			catch(Exception e) {}
		}
		if(checkInfo.getValidity() == CheckInInfo.VALIDITY.VALID)
		{
			WebResult res = this.webProvider.checkIn(pView.getItemID(),checkInfo.getLat(),checkInfo.getLon(),checkInfo.getDistance());
			code = res.getCode();
			// Location probing is stopped only when the check-in failed for lack of a data
			// network.
			if(code == WebResult.WebCode.NODATANETWORK)
				locationProvider.stopProbeLocation();
		}
		else if( checkInfo.getValidity() == CheckInInfo.VALIDITY.NOLOCATIONPROVIDERS)
			code = WebResult.WebCode.NOLOCATION;
		else if(!this.webProvider.isConnected())
			code = WebResult.WebCode.NODATANETWORK;
		return code;
	}
	/**
	 * Requires a logged-in profile. After a successful add, the bookmarks are refetched from the
	 * web and that fetch's result is returned, so the caller sees the refreshed list's outcome.
	 */
	public WebResult bookMarkPlace(PlaceView pView)
	{
		WebResult res = new WebResult(WebResult.WebCode.NOTLOGGEDIN);
		AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
		if(profile == null || profile.getSubscriberID() <= 0)
			return res;
		res = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return res;
		res = this.webProvider.addPlaceToFavorites(pView.getItemID());
		if(res.getCode() == WebResult.WebCode.SUCCESS)
			res = this.getMyBookmarksFromWeb(profile.getSubscriberID());
		return res;
	}
	/**
	 * Mirrors bookMarkPlace, removing by entry ID and then refetching the bookmarks.
	 */
	public WebResult unBookMarkPlace(int entryID)
	{
		WebResult res = new WebResult(WebResult.WebCode.NOTLOGGEDIN);
		AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
		if(profile == null || profile.getSubscriberID() <= 0)
			return res;
		res = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return res;
		res = this.webProvider.removePlaceFromFavorites(entryID);
		if(res.getCode() == WebResult.WebCode.SUCCESS)
			res = this.getMyBookmarksFromWeb(profile.getSubscriberID());
		return res;
	}
	
	/**
	 * The server reports the outcome in an errcode field. Zero refreshes the owned places from the
	 * web. A non-zero errcode still returns SUCCESS with the reply, for the caller to read. A
	 * reply that is not valid JSON becomes ERROR.
	 */
	public WebResult ownPlace(PlaceView pView)
	{
		WebResult res = new WebResult(WebResult.WebCode.NOTLOGGEDIN);
		AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
		if(profile == null || profile.getSubscriberID() <= 0)
			return res;
		res = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return res;
		res = this.webProvider.requestOwnPlace(pView.getItemID());
		if(res.getCode() == WebResult.WebCode.SUCCESS)
		{
			try
			{
				String message = res.getResponse();
				JSONObject obj = new JSONObject(message);
				if(obj.getInt("errcode") == 0)
					this.getOwnedPlaces(profile.getSubscriberID());
			}
			catch(Exception e) 	{
				res.setCode(WebResult.WebCode.ERROR);
			}
		}
		return res;
	}
	
	/**
	 * On a server release, the owned place is removed locally instead of refetched. The cached
	 * file's "owns" array is filtered by ID, written back, and reparsed into memory. Example: owns
	 * [{ID:5},{ID:9}] with entryID 9 becomes [{ID:5}]. No login check is made here.
	 */
	public WebResult unOwnPlace(int entryID)
	{
		WebResult res = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return res;
		res = this.webProvider.requestUnOwnPlace(entryID);
		if(res.getCode() == WebResult.WebCode.SUCCESS)
		{
			// ERROR until the server has released the place and it is dropped from the owned places.
			res.setCode(WebResult.WebCode.ERROR);
			try
			{
				String message = res.getResponse();
				JSONObject obj = new JSONObject(message);
				// A non-zero errcode means the server refused, and the ERROR set above is
				// returned.
				if(obj.getInt("errcode") != 0)
					return res;
			}
			catch(Exception e) 	{
				return res;
			}
			try
			{
				String content = this.fileProvider.fetchFromFileInternal(DataType.MYOWNEDPLACES);
				if(content != null)
				{
					JSONArray newOwnedPlaces = new JSONArray();
					JSONArray ownedPlaces = new JSONObject(content).getJSONArray("owns");
					for(int i=0;i<ownedPlaces.length();i++)
					{
						JSONObject obj = ownedPlaces.getJSONObject(i);
						if(obj.getInt("ID") != entryID)
							newOwnedPlaces.put(obj);
					}
					String newContent = new JSONObject().put("owns", newOwnedPlaces).toString();
					// SUCCESS is set only after the filtered file has been written and memory
					// reloaded from it.
					if(this.fileProvider.writeToFileInternal(newContent,DataType.MYOWNEDPLACES))
					{
						this.dataMemCache.saveOwnedPlaces(this.fetchDataFromJSON(newContent, DataType.MYOWNEDPLACES),false);
						res.setCode(WebResult.WebCode.SUCCESS);
					}
				}
			}
			catch(Exception e)
			{
				
			}
		}
		return res;
	}
	
	/**
	 * Requires a logged-in profile. The display name is saved to preferences before the network
	 * check, so it persists even when offline. An optional post may block for up to 60 s. Only
	 * item type 1 is submitted; other types return before submitting, with the code from the
	 * connectivity step.
	 */
	public WebResult.WebCode sendReview(final WhereLebFBActivity activity,final int itemID,final int itemType,final float rating,final String name,final String content,final String fbPlaceURL,final String fbPlaceName,final String fbTitle,final String fbDomain,final String fbReviewContent,final String fbPic,final boolean isFBShare)
	{
		WebResult.WebCode code = WebResult.WebCode.NOTLOGGEDIN;
		AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
		if(profile == null || profile.getSubscriberID() <= 0)
			return code;
		this.setPreference(PreferenceType.PROFILE_USER_NAME, name);
		code = WebResult.WebCode.NODATANETWORK;
		if(this.webProvider == null || !this.webProvider.isConnected())
			return code;
		if(isFBShare)
		{
			Configuration.getAppHandler().post(new Runnable() {
				@Override
				public void run() {
					DataAccess.this.facebookProvider.loginAndPostOnOwnWall(activity,fbPic,fbPlaceName, fbPlaceURL, fbTitle,fbDomain,fbReviewContent);	
				}
			});
			
			synchronized(this.facebookProvider)
			{
				try
				{
					this.facebookProvider.wait(60000);
				}
				catch(Exception e) {}
			}
		}
		if(itemType != 1)
			return code;
		code = this.webProvider.submitReview(itemID, itemType, rating, name, content);
		return code;
	}
	
	/**
	 * Posts to the user's wall on the app handler and waits up to 60 s. It then records the like
	 * on the server whatever happened to the post.
	 */
	public WebResult.WebCode likeMovie(final WhereLebFBActivity activity,final int movieID,final String pic,final String name,final String link,final String message,final String caption,final String content)
	{
		WebResult.WebCode code = WebResult.WebCode.NODATANETWORK;
		if(this.webProvider != null && this.webProvider.isConnected())
		{
			Configuration.getAppHandler().post(new Runnable() {
				@Override
				public void run() {
					DataAccess.this.facebookProvider.loginAndPostOnOwnWall(activity, pic, name, link, message, caption, content);	
				}
			});
			
			synchronized(this.facebookProvider)
			{
				try
				{
					this.facebookProvider.wait(60000);
				}
				catch(Exception e) {}
			}
			code = this.webProvider.likeMovie(movieID);
		}
		return code;
	}
	
	/**
	 * Same post-then-call flow as likeMovie, recording attendance for an event.
	 */
	public WebResult.WebCode attendEvent(final WhereLebFBActivity activity,final int eventID,final String pic,final String name,final String link,final String message,final String caption,final String content)
	{
		WebResult.WebCode code = WebResult.WebCode.NODATANETWORK;
		if(this.webProvider != null && this.webProvider.isConnected())
		{
			Configuration.getAppHandler().post(new Runnable() {
				@Override
				public void run() {
					DataAccess.this.facebookProvider.loginAndPostOnOwnWall(activity, pic, name, link, message, caption, content);	
				}
			});
			
			synchronized(this.facebookProvider)
			{
				try
				{
					this.facebookProvider.wait(60000);
				}
				catch(Exception e) {}
			}
			code = this.webProvider.attendEvent(eventID);
		}
		return code;
	}
	/**
	 * Passes an activity result on to the provider so it can finish single sign-on.
	 */
	public void fbAuthorizeSSO(int requestCode, int resultCode, Intent data)
	{
		facebookProvider.authorizeSSO(requestCode, resultCode, data);
	}
	public void fbExtendToken()
	{
		this.facebookProvider.extendAccessToken(Configuration.getAppContext());
	}
	/**
	 * Asks the provider for the user's full profile on the app handler and waits up to 60 s. It
	 * then reads the profile JSON and picture URL the provider holds and caches the picture
	 * locally. It returns null when offline or when the JSON cannot build a profile; a failed
	 * picture download just leaves the path null.
	 */
	public AuthenticationProfile fbGetMeAllInfo(final WhereLebFBActivity activity)
	{
		AuthenticationProfile profile = null;
		if(this.webProvider == null || !this.webProvider.isConnected())
			return profile;
		Configuration.getAppHandler().post(new Runnable() {
			@Override
			public void run() {
				DataAccess.this.facebookProvider.requestMyProfileAllInfo(activity);	
			}
		});
		
		synchronized(this.facebookProvider)
		{
			try
			{
				this.facebookProvider.wait(60000);
			}
			catch(Exception e) {}
		}
		String ret = this.facebookProvider.readMyProfileAllInfo();
		String fbProfilePicURL = this.facebookProvider.readMyProfilePicURL();
		String path = null;
		if(fbProfilePicURL != null)
		{
			InputStream iStream = null;
			if(this.webProvider != null)
				iStream = this.webProvider.getImageFromWeb(fbProfilePicURL);
			if(iStream != null)
				path = this.imgCacheProvider.getFBProfilePicPath(iStream);
		}
		try
		{
			JSONObject obj = new JSONObject(ret);
			profile = new AuthenticationProfile(obj,path);
		}
		catch(Exception e)
		{
		}
		return profile;
	}
	/**
	 * Edits only the cached CINEMAS file. Memory copies show the new count only after the next
	 * reload from file.
	 */
	public void incrementMovieLikes(int movieID)
	{
		long fileCreateTime = this.fileProvider.getInternalFileModifiedDate(DataType.CINEMAS);
		if(fileCreateTime != -1)
		{
			String fileContent = this.fileProvider.fetchFromFileInternal(DataType.CINEMAS);
			fileContent = this.jsonParser.incrementMovieLikes(fileContent, movieID);
			this.fileProvider.writeToFileInternal(fileContent,DataType.CINEMAS);
		}

	}
	/**
	 * The EVENTS file maps venue keys to objects of events. Every event whose "code" equals
	 * eventCode has likestotal raised by one, for example 4 becomes 5. The break leaves only the
	 * current venue, so a code repeated in several venues is raised in each. The whole object is
	 * rewritten to file; memory caches are not touched.
	 */
	public void incrementEventAttendees(String eventCode)
	{
		long fileCreateTime = this.fileProvider.getInternalFileModifiedDate(DataType.EVENTS);
		if(fileCreateTime != -1)
		{
			String fileContent = this.fileProvider.fetchFromFileInternal(DataType.EVENTS);
			try
			{
				JSONObject o = new JSONObject(fileContent);
				Iterator<?> keys = o.keys();
				while(keys.hasNext())
				{
					Object element = keys.next();
					if (element instanceof String)
					{
						String rawKey = (String)element;
						try
						{	
							JSONObject evts = o.getJSONObject(rawKey);
							Iterator<?> eventsKeys = evts.keys();
							while(eventsKeys.hasNext())
							{
								Object eKey = eventsKeys.next();
								if(eKey instanceof String)
								{
									String eventKey = (String)eKey;
									try
									{
										JSONObject event = evts.getJSONObject(eventKey);
										if(event.getString("code").compareTo(eventCode) == 0)
										{
											int attendees = event.getInt("likestotal");
											// The old value is removed before put. put alone would
											// also replace it.
											event.remove("likestotal");
											attendees++;
											event.put("likestotal", attendees);
											break;
										}
									}
									catch(Exception e)
									{
										Log.d("DataAccess.incrementEventAttendees",e.toString());
									}
								}
							}
						}
						catch(Exception e)
						{
							Log.d("DataAccess.incrementEventAttendees",e.toString());
						}
					}
				}
				fileContent = o.toString();
				this.fileProvider.writeToFileInternal(fileContent,DataType.EVENTS);
			}
			catch(Exception e)
			{
				
			}
		}
	}

	/**
	 * Probing starts only when connected. webProvider must already exist.
	 */
	public void startLocationProbing()
	{
		if(this.webProvider.isConnected())
			this.locationProvider.probeLocation();
	}

	/**
	 * Written from location callbacks on other threads, hence the lock shared with the getter.
	 */
	public void setLocationAddress(Address address)
	{
		synchronized(this.objAddressLock)
		{
			this.locationAddress = address;
		}
	}

	public Address getLocationAddress()
	{
		synchronized(this.objAddressLock)
		{
			return this.locationAddress;
		}
	}
	/**
	 * Lets other parts of the app hear location events alongside this class's own address
	 * listener.
	 */
	public void registerAddressListener(LocationProvider.AddressListener listener)
	{	
		this.locationProvider.registerLocationListener(listener);
	}
	public void unRegisterAddressListener(LocationProvider.AddressListener listener)
	{
		this.locationProvider.unRegisterLocationListener(listener);
	}
	public void stopLocationProbing()
	{
		this.locationProvider.stopProbeLocation();
	}
	
	/**
	 * Turns a coordinate into an address string using the server and the parser. Returns null with
	 * no provider or on any non-SUCCESS code.
	 */
	public String resolveAddress(float lat,float lon)
	{
		String address = null;
		if(this.webProvider == null)
			return address;
		WebResult result = this.webProvider.resolveAddressFromLocation(lat,lon);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			String response = result.getResponse();
			address = this.jsonParser.getAddress(response);
		}
		return address;
	}
	/**
	 * Needs an existing profile, whose current subscriber ID is sent. An unactivated install is
	 * activated first, and sign-up runs only if that succeeds. The reply body must be the new
	 * numeric subscriber ID. After storing the fields in the profile and preferences, it fetches
	 * the picture URL. A malformed profile reply turns the returned code into ERROR even though
	 * the account was created.
	 */
	public WebResult.WebCode signUp(String firstName,String lastName,String email,String pwd,String gender,String mobile,long birth,String profilePic)
	{
		AuthenticationProfile cProfile = this.getAuthenticationProfile();
		int id = cProfile.getSubscriberID();
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result.getCode();
		if(!cProfile.isActivated())
		{
			result.setCode(this.activateApplication());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
				result = this.webProvider.signUp(id, firstName, lastName, pwd, email, gender, mobile,birth,profilePic);
		}
		else
			result = this.webProvider.signUp(id, firstName, lastName, pwd, email, gender, mobile,birth,profilePic);
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			int subscriberID = -1;
			try
			{
				// A body that is not a number leaves -1, which is reported as ERROR.
				subscriberID = Integer.parseInt(result.getResponse());
			}
			catch(Exception e) 
			{
				
			}
			if(subscriberID != -1)
			{
				this.getAuthenticationProfile().setSubscriberID(subscriberID);
				this.getAuthenticationProfile().setBirth(birth);
				this.getAuthenticationProfile().setFirstName(firstName);
				this.getAuthenticationProfile().setLastName(lastName);
				this.getAuthenticationProfile().setEmailAddress(email);
				this.getAuthenticationProfile().setGender(gender);
				this.getAuthenticationProfile().setPhoneNumber(mobile);
				this.preferencesProvider.setPreference(PreferenceType.USERID, subscriberID);
				this.preferencesProvider.setPreference(PreferenceType.BIRTH, birth);
				this.preferencesProvider.setPreference(PreferenceType.FIRSTNAME, firstName);
				this.preferencesProvider.setPreference(PreferenceType.LASTNAME, lastName);
				this.preferencesProvider.setPreference(PreferenceType.EMAIL, email);
				this.preferencesProvider.setPreference(PreferenceType.GENDER, gender);
				this.preferencesProvider.setPreference(PreferenceType.MOBILE, mobile);
				WebResult res = this.webProvider.getProfile(String.valueOf(subscriberID), email);
				if(res.getCode() == WebResult.WebCode.SUCCESS && res.getResponse() != null)
				{
					try
					{
						JSONObject obj = new JSONObject(res.getResponse());
						try
						{
							this.getAuthenticationProfile().setProfilePicURL(obj.getString("picture"));
						}
						catch(Exception e) {}
						// Stored even if reading "picture" failed, in which case the profile's
						// earlier URL is written.
						this.preferencesProvider.setPreference(PreferenceType.PROFILEPIC, this.getAuthenticationProfile().getProfilePicURL());
					}
					catch(Exception e)
					{
						result.setCode(WebResult.WebCode.ERROR);
					}
				}
			}
			else
				result.setCode(WebResult.WebCode.ERROR);
		}	
		return result.getCode();
	}
	

	/**
	 * Signs in with the identity taken from the given social profile and the stored token. The
	 * reply must hold at least two '^'-separated parts; the first part keys the profile lookup.
	 * Lookup fields go into the profile and preferences, each optional field in its own try. Any
	 * final outcome other than SUCCESS clears the stored token and resets the provider.
	 */
	public WebResult.WebCode signIn(AuthenticationProfile fbProfile)
	{
		AuthenticationProfile cProfile = this.getAuthenticationProfile();
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		String token = null;
		try
		{
		 	token = (String) this.preferencesProvider.getPreference(PreferenceType.FACEBOOK_TOKEN);
		 }
		 catch (Exception e){}
		if(this.webProvider != null)
		{
			// With no web provider, result stays ERROR, which leads to the token clearing below.
			if(!cProfile.isActivated())
			{
				result.setCode(this.activateApplication());
				if(result.getCode() == WebResult.WebCode.SUCCESS)
				{
					
					result = this.webProvider.signIn(fbProfile.getFBUID(),fbProfile.getEmailAddress(),fbProfile.getFirstName(),fbProfile.getLastName(),fbProfile.getBirth(),fbProfile.getGender(), token);
				}
			}
			else
			{
				result = this.webProvider.signIn(fbProfile.getFBUID(),fbProfile.getEmailAddress(),fbProfile.getFirstName(),fbProfile.getLastName(),fbProfile.getBirth(),fbProfile.getGender(), token);
			}
		}
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			String response = result.getResponse();
			
			if(response != null && response.length() > 0)
			{
				// The caret is escaped because split takes a regex and a bare ^ would match only
				// at the start.
				String[] arr = response.split("\\^");
				if(arr != null && arr.length >= 2)
				{
					result = this.webProvider.getProfileByFB(arr[0],fbProfile.getFBUID());
					if(result.getCode() == WebResult.WebCode.SUCCESS  && result.getResponse() != null)
					{
						try
						{
							JSONObject obj = new JSONObject(result.getResponse());
							this.getAuthenticationProfile().setEmailAddress(obj.getString("email"));
							this.getAuthenticationProfile().setLoginEmail(obj.getString("email"));
							this.getAuthenticationProfile().setSubscriberID(obj.getInt("id"));
							try
							{
								String birthDate = obj.getString("birthdate");
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
								// The date is parsed in the device's default time zone and stored
								// in seconds, not milliseconds.
								this.getAuthenticationProfile().setBirth(df.parse(birthDate).getTime() / 1000);
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setFirstName(obj.getString("firstname"));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setLastName(obj.getString("lastname"));
							}
							catch(Exception e) {}

							try
							{
								int gender = obj.getInt("gender");
								// Gender 1 maps to the localised male label. Any other integer
								// maps to female; a missing field keeps the previous value.
								if(gender == 1)
									this.getAuthenticationProfile().setGender(Configuration.getAppContext().getResources().getString(R.string.settings_gender_male));
								else
									this.getAuthenticationProfile().setGender(Configuration.getAppContext().getResources().getString(R.string.settings_gender_female));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setPhoneNumber(obj.getString("phone"));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setProfilePicURL(obj.getString("picture"));
							}
							catch(Exception e) {}

							this.preferencesProvider.setPreference(PreferenceType.USERID, this.getAuthenticationProfile().getSubscriberID());
							this.preferencesProvider.setPreference(PreferenceType.BIRTH, this.getAuthenticationProfile().getBirth());
							this.preferencesProvider.setPreference(PreferenceType.FIRSTNAME, this.getAuthenticationProfile().getFirstName());
							this.preferencesProvider.setPreference(PreferenceType.LASTNAME, this.getAuthenticationProfile().getLastName());
							this.preferencesProvider.setPreference(PreferenceType.EMAIL, this.getAuthenticationProfile().getEmailAddress());
							this.preferencesProvider.setPreference(PreferenceType.GENDER, this.getAuthenticationProfile().getGender());
							this.preferencesProvider.setPreference(PreferenceType.MOBILE, this.getAuthenticationProfile().getPhoneNumber());
							this.preferencesProvider.setPreference(PreferenceType.PROFILEPIC, this.getAuthenticationProfile().getProfilePicURL());

						}
						catch(Exception e)
						{
							result.setCode(WebResult.WebCode.ERROR);
						}
						
					}
					else
						result.setCode(WebResult.WebCode.ERROR);
				}
				else
					result.setCode(WebResult.WebCode.ERROR);

			}
			else
				result.setCode(WebResult.WebCode.ERROR);
		}
		if(result.getCode() != WebResult.WebCode.SUCCESS)
		{
			this.setPreference(PreferenceType.FACEBOOK_TOKEN, null);
			this.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY,(long)0);
			this.facebookProvider.reset();
		}
		return result.getCode();
	}
	/**
	 * Email/password form of signIn, with the same activation step, reply format and profile
	 * filling. Unlike the social form, failure leaves any stored token as it is.
	 */
	public WebResult.WebCode signIn(String email,String password)
	{
		AuthenticationProfile cProfile = this.getAuthenticationProfile();
		WebResult result = new WebResult(WebResult.WebCode.ERROR);
		if(this.webProvider == null)
			return result.getCode();
		if(!cProfile.isActivated())
		{
			result.setCode(this.activateApplication());
			if(result.getCode() == WebResult.WebCode.SUCCESS)
			{
				result = this.webProvider.signIn(email,password);
			
			}
		}
		else
		{
			result = this.webProvider.signIn(email,password);
		}
		if(result.getCode() == WebResult.WebCode.SUCCESS)
		{
			String response = result.getResponse();
			
			if(response != null && response.length() > 0)
			{
				String[] arr = response.split("\\^");
				if(arr != null && arr.length >= 2)
				{
					result = this.webProvider.getProfile(arr[0],email);
					if(result.getCode() == WebResult.WebCode.SUCCESS  && result.getResponse() != null)
					{
						try
						{
							JSONObject obj = new JSONObject(result.getResponse());
							this.getAuthenticationProfile().setEmailAddress(obj.getString("email"));
							this.getAuthenticationProfile().setLoginEmail(obj.getString("email"));
							this.getAuthenticationProfile().setSubscriberID(obj.getInt("id"));
							try
							{
								String birthDate = obj.getString("birthdate");
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);
								this.getAuthenticationProfile().setBirth(df.parse(birthDate).getTime() / 1000);
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setFirstName(obj.getString("firstname"));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setLastName(obj.getString("lastname"));
							}
							catch(Exception e) {}

							try
							{
								int gender = obj.getInt("gender");
								if(gender == 1)
									this.getAuthenticationProfile().setGender(Configuration.getAppContext().getResources().getString(R.string.settings_gender_male));
								else
									this.getAuthenticationProfile().setGender(Configuration.getAppContext().getResources().getString(R.string.settings_gender_female));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setPhoneNumber(obj.getString("phone"));
							}
							catch(Exception e) {}

							try
							{
								this.getAuthenticationProfile().setProfilePicURL(obj.getString("picture"));
							}
							catch(Exception e) {}

							this.preferencesProvider.setPreference(PreferenceType.USERID, this.getAuthenticationProfile().getSubscriberID());
							this.preferencesProvider.setPreference(PreferenceType.BIRTH, this.getAuthenticationProfile().getBirth());
							this.preferencesProvider.setPreference(PreferenceType.FIRSTNAME, this.getAuthenticationProfile().getFirstName());
							this.preferencesProvider.setPreference(PreferenceType.LASTNAME, this.getAuthenticationProfile().getLastName());
							this.preferencesProvider.setPreference(PreferenceType.EMAIL, this.getAuthenticationProfile().getEmailAddress());
							this.preferencesProvider.setPreference(PreferenceType.GENDER, this.getAuthenticationProfile().getGender());
							this.preferencesProvider.setPreference(PreferenceType.MOBILE, this.getAuthenticationProfile().getPhoneNumber());
							this.preferencesProvider.setPreference(PreferenceType.PROFILEPIC, this.getAuthenticationProfile().getProfilePicURL());

						}
						catch(Exception e)
						{
							result.setCode(WebResult.WebCode.ERROR);
						}
						
					}
					else
						result.setCode(WebResult.WebCode.ERROR);
				}
				else
					result.setCode(WebResult.WebCode.ERROR);

			}
			else
				result.setCode(WebResult.WebCode.ERROR);
		}
		return result.getCode();
	}
	
	/**
	 * Passes the push registration ID to the server and returns its reply, or null with no
	 * provider.
	 */
	public String submitGCM(String regID)
	{
		if(this.webProvider != null)
			return this.webProvider.updateGCM(regID);
		else
			return null;
	}
	/**
	 * Unlike getAuthenticationProfile, this never builds a profile or a provider, so it can return
	 * null.
	 */
	public AuthenticationProfile readAuthenticationProfile()
	{
		return this.currentProfile;
	}
	/**
	 * Replaces the profile. Only when no web provider exists yet does it also work out activation
	 * and build one. An install counts as activated when its code starts with the prefix or ends
	 * with the suffix. The wrapping is stripped only when both are present. A null profile gets a
	 * provider with a fixed code.
	 */
	public void setAuthenticationProfile(AuthenticationProfile profile)
	{
		this.currentProfile = profile;
		if(this.webProvider != null)
			return;
		if(this.currentProfile != null)
		{
			String activationCode = this.currentProfile.getActivationCode();
			boolean flag = false;
			if(!activationCode.endsWith(Configuration.secretsuffix) && !activationCode.startsWith(Configuration.secretPrefix))
				flag = true;
			this.currentProfile.setActivated(!flag);
			if(this.currentProfile.isActivated() && activationCode.contains(Configuration.secretPrefix) && activationCode.contains(Configuration.secretsuffix))
			{
				try
				{
					activationCode = activationCode.substring(Configuration.secretPrefix.length(), activationCode.length() - Configuration.secretsuffix.length());
					this.currentProfile.setActivationCode(activationCode);
				}
				catch(Exception e) {}
			}
			this.webProvider = new WebProvider(activationCode);
		}
		else
			this.webProvider = new WebProvider("2222222222222222");
	}
	
	
	/**
	 * Builds the profile lazily. The activation code comes from its file, or is generated and
	 * saved. Stored user fields are restored when USERID is not -1. An exception part way leaves a
	 * partly filled profile. Then, once only, it builds the web provider using the same activation
	 * rules as setAuthenticationProfile.
	 */
	public AuthenticationProfile getAuthenticationProfile()
	{
		if(this.currentProfile == null)
		{
			try
			{
				this.currentProfile = new AuthenticationProfile();
				String aCode = this.fileProvider.fetchActivationCodeFromFile();
				if(aCode != null)
					this.currentProfile.setActivationCode(aCode);
				else
				{
					this.currentProfile.generateActivationCode();
					if(this.currentProfile.getActivationCode() != null)
						this.fileProvider.writeActivationCodeToFile(this.currentProfile.getActivationCode());
				}
				// The cast requires an Integer for this key. A failure is caught by the block's
				// catch, skipping the remaining restores.
				int userID = (Integer)this.preferencesProvider.getPreference(PreferenceType.USERID);
				if(userID != -1)
				{
					this.currentProfile.setFirstName((String)this.preferencesProvider.getPreference(PreferenceType.FIRSTNAME));
					this.currentProfile.setLastName((String)this.preferencesProvider.getPreference(PreferenceType.LASTNAME));
					this.currentProfile.setGender((String)this.preferencesProvider.getPreference(PreferenceType.GENDER));
					this.currentProfile.setEmailAddress((String)this.preferencesProvider.getPreference(PreferenceType.EMAIL));
					this.currentProfile.setBirth((Long)this.preferencesProvider.getPreference(PreferenceType.BIRTH));
					this.currentProfile.setProfilePicURL((String)this.preferencesProvider.getPreference(PreferenceType.PROFILEPIC));
					this.currentProfile.setSubscriberID(userID);
					this.currentProfile.setCorrected((Integer)this.preferencesProvider.getPreference(PreferenceType.PROFILECORRECTED));
				}
				
					// The login email is restored from EMAIL even for a logged-out user, as long
					// as the key holds a value.
					if(this.preferencesProvider.getPreference(PreferenceType.EMAIL) != null)
						this.currentProfile.setLoginEmail((String)this.preferencesProvider.getPreference(PreferenceType.EMAIL));
			}
			catch(Exception e) {}
		}
		if(this.webProvider != null)
			return this.currentProfile;
		if(this.currentProfile != null)
		{
			String activationCode = this.currentProfile.getActivationCode();
			boolean flag = false;
			if(!activationCode.endsWith(Configuration.secretsuffix) && !activationCode.startsWith(Configuration.secretPrefix))
				flag = true;
			this.currentProfile.setActivated(!flag);
			if(this.currentProfile.isActivated() && activationCode.contains(Configuration.secretPrefix) && activationCode.contains(Configuration.secretsuffix))
			{
				try
				{
					activationCode = activationCode.substring(Configuration.secretPrefix.length(), activationCode.length() - Configuration.secretsuffix.length());
					this.currentProfile.setActivationCode(activationCode);
				}
				catch(Exception e) {}
			}
			this.webProvider = new WebProvider(activationCode);
		}
		else
			this.webProvider = new WebProvider("YOUR_DEFAULT_ACTIVATION_CODE");
		return this.currentProfile;
	} 

	/**
	 * Registers this device with the server. On success it marks the profile activated and wraps
	 * codes of 25 characters or fewer in the prefix and suffix. The wrapped code is saved to file,
	 * so the next startup treats the install as activated and strips the wrapping again.
	 */
	public WebResult.WebCode activateApplication()
	{
		WebResult.WebCode code = WebResult.WebCode.ERROR;
		
		if(this.webProvider != null)
		{
			WebResult result = this.webProvider.activateApp(this.getAuthenticationProfile().getDeviceName(),this.getAuthenticationProfile().getOSVersion(),this.getAuthenticationProfile().getDeviceID(),this.getAuthenticationProfile().getPlatformVersion());
			code = result.getCode();
			if(code == WebResult.WebCode.SUCCESS)
			{
				this.getAuthenticationProfile().setActivated(true);
				if(this.getAuthenticationProfile().getActivationCode() != null && this.getAuthenticationProfile().getActivationCode().length() <= 25)
				{
					StringBuilder builder = new StringBuilder(Configuration.secretPrefix);
					builder.append(this.getAuthenticationProfile().getActivationCode());
					builder.append(Configuration.secretsuffix);
					String aCode = builder.toString();
					this.getAuthenticationProfile().setActivationCode(aCode);
					this.fileProvider.writeActivationCodeToFile(aCode);
				}
			}

		}
		return code;
	}
	/**
	 * Sends the hashed MAC once per install. The HASHMAC preference records that it was sent, so
	 * later calls return SUCCESS with no network use. The subscriber ID is sent as -1 when not
	 * logged in. If no hash can be made, ERROR is returned and the next call tries again.
	 */
	public WebResult.WebCode submitUUID()
	{
		WebResult.WebCode code = WebResult.WebCode.SUCCESS;
		// The unboxing requires a Boolean default for this key; a null value throws to the caller.
		boolean submitted = (Boolean)this.preferencesProvider.getPreference(PreferenceType.HASHMAC);
		if(submitted)
			return code;
		
		code = WebResult.WebCode.ERROR;
		if(this.webProvider != null)
		{
			String hashMac = this.getHashMac();
			if(hashMac != null)
			{
				AuthenticationProfile profile = this.getAuthenticationProfile();
				int userID = -1;
				if(profile.getSubscriberID() > 0)
					userID = profile.getSubscriberID();
				WebResult result = this.webProvider.setUUID(hashMac,userID);
				code = result.getCode();
				if(code == WebResult.WebCode.SUCCESS)
				{
					this.setPreference(PreferenceType.HASHMAC, true);
				}
			}
		}
		return code;
	}
	/**
	 * Clears the user's identity in memory and in preferences, drops the stored token, resets the
	 * profile, and deletes the bookmarks from file and memory. The activation code is kept, so the
	 * install stays activated.
	 */
	public void logout()
	{
		this.getAuthenticationProfile().setSubscriberID(-1);
		this.getAuthenticationProfile().setBirth(-1);
		this.getAuthenticationProfile().setFirstName(null);
		this.getAuthenticationProfile().setLastName(null);
		this.getAuthenticationProfile().setGender(null);
		this.getAuthenticationProfile().setPhoneNumber(null);
		this.getAuthenticationProfile().setProfilePicURL(null);
		this.getAuthenticationProfile().setEmailAddress(null);
		this.preferencesProvider.setPreference(PreferenceType.USERID, -1);
		this.preferencesProvider.setPreference(PreferenceType.BIRTH, (long)-1);
		this.preferencesProvider.setPreference(PreferenceType.FIRSTNAME, null);
		this.preferencesProvider.setPreference(PreferenceType.LASTNAME, null);
		this.preferencesProvider.setPreference(PreferenceType.GENDER, null);
		this.preferencesProvider.setPreference(PreferenceType.MOBILE, null);
		this.preferencesProvider.setPreference(PreferenceType.FACEBOOK_TOKEN, null);
		this.preferencesProvider.setPreference(PreferenceType.FACEBOOK_TOKEN_EXPIRY,(long)0);
		this.facebookProvider.reset();
		this.getAuthenticationProfile().resetProfile();
		this.fileProvider.deleteFileInternal(DataType.BOOKMARKS);
		this.dataMemCache.resetBookmarks();
	}
	public void setPreference(PreferenceType pType,Object pVal)
	{
		this.preferencesProvider.setPreference(pType, pVal);
	}
	public Object getPreference(PreferenceType pType)
	{
		return this.preferencesProvider.getPreference(pType);
	}
	
	
	/**
	 * Upload is skipped when offline or before the provider exists. Errors are not reported back.
	 */
	public void uploadImage(String imagePath,int entryID)
	{
		if(this.webProvider == null || !this.webProvider.isConnected())
			return;
		this.webProvider.uploadImage(imagePath, entryID);
	}
	
	public String getWhereLebPicturesPath()
	{
		return this.imgCacheProvider.getWhereLebPicturesPath();
	}
	
	 /**
	  * With a content Uri, the file path and orientation come from the media store. With no Uri,
	  * the orientation is read from the file's EXIF tag. The image is then scaled to fit the
	  * limits by the image cache provider. Returns the new path, or null on any failure.
	  */
	 public String downScaleImage(Uri image,String currentImagePath, int maxHeight,int maxWidth) 
	 {
		 String path = null;
		 int orientation = 0;
		 if(image != null)
		 {
			 Context c = Configuration.getAppContext(); 
			 String[] columns = {MediaStore.Images.Media.DATA,MediaStore.Images.Media.ORIENTATION};
			 ContentResolver cResolver = c.getContentResolver(); 
			 try
			 {
				 // Only the first row is read. A Uri the media store cannot resolve throws and is
				 // caught, giving null.
				 Cursor cursor = cResolver.query(image, columns, null, null, null); 
				 cursor.moveToFirst();
				 int filePathColumnIndex = cursor.getColumnIndex(columns[0]);
				 int orientationColumnIndex = cursor.getColumnIndex(columns[1]); 
				 String filePath = cursor.getString(filePathColumnIndex);
				 orientation = cursor.getInt(orientationColumnIndex); 
				 path = this.imgCacheProvider.downScaleImage(filePath, orientation, maxHeight, maxWidth);
				 cursor.close(); 
			 }
			 catch(Exception e) {}
		 }
		 else
		 {
			 try
			 {
				 File imageFile = new File(currentImagePath);
				 ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
				 int rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				 // Maps EXIF rotation tags to degrees; ORIENTATION_ROTATE_90 becomes 90. Normal,
				 // flipped and unknown values keep 0.
				 switch (rotate) 
				 {
				 case ExifInterface.ORIENTATION_ROTATE_270:
					 orientation = 270;
					 break;
				 case ExifInterface.ORIENTATION_ROTATE_180:
					 orientation = 180;
					 break;
				 case ExifInterface.ORIENTATION_ROTATE_90:
					 orientation = 90;
					 break;
				
				 default:
					 break;
				 }
				 path = this.imgCacheProvider.downScaleImage(currentImagePath, orientation, maxHeight, maxWidth);
			 }
			 catch(Exception e) 
			 {
			 }
		 }
		return path;
    }
	
	/**
	 * Looks up the file cache under a name derived from the URL. On a miss it downloads, writes
	 * through the cache, which returns the decoded bitmap, then closes the stream. Returns null
	 * with no provider or when the download fails.
	 */
	public Bitmap getBitmapFromURL(String src,ImageCacheProvider.CacheType cType,Size containerSize,int source)
	{
		String fileName = this.fileProvider.getFileName(src);
		Bitmap b = this.imgCacheProvider.getCachedImage(fileName, cType, containerSize, source);
		if(b == null)
		{
			InputStream iStream = null;
			if(this.webProvider != null)
				iStream = this.webProvider.getImageFromWeb(src);
			if(iStream != null)
			{
				b = this.imgCacheProvider.writeCachedImage(iStream, fileName, cType, containerSize, source);
				try
				{
					iStream.close();
				}
				catch(Exception e) {}
			}
		}
		return b;	
	}
	/**
	 * Cache-only lookup with the same name derivation. It never touches the network.
	 */
	public Bitmap getBitmapFromFileCache(String src,ImageCacheProvider.CacheType cType,Size containerSize,int source)
	{
		String fileName = this.fileProvider.getFileName(src);
		return this.imgCacheProvider.getCachedImage(fileName, cType, containerSize, source);	
	}
	public Bitmap getBitmapFromResource(Resources res,int resID)
	{
		return this.imgCacheProvider.getMemCachedImage(res,resID);
	}
	/**
	 * Checks only the memory cache, never the file cache or network.
	 */
	public Bitmap getBitmapFromMemCache(String src,Size containerSize,int source)
	{
		String fileName = this.fileProvider.getFileName(src);
		Bitmap b = this.imgCacheProvider.getMemCachedImage(fileName,containerSize,source);
		return b;		
	}
	public void deleteMemCache()
	{
		this.imgCacheProvider.removeAllFromCache();
	}
	/**
	 * getAuthenticationProfile runs first, so currentProfile is non-null when read directly. The
	 * cached picture is removed before the URL is cleared, because the URL is the cache key.
	 */
	public void removeProfilePic()
	{
		if(this.getAuthenticationProfile().getProfilePicURL() != null)
		{
			this.imgCacheProvider.removeCachedImage(this.currentProfile.getProfilePicURL(), 1);
			this.getAuthenticationProfile().setProfilePicURL(null);
		}
		
	}
	public void performImageCacheCleanUp()
	{
		this.imgCacheProvider.cleanUpCache();
	}
	public ThreadManager getThreadManager()
	{
		return this.tManager;	
	}
	/**
	 * Retries getInstance if construction failed to obtain the tracker.
	 */
	public GoogleAnalyticsTracker getGoogleTracker()
	{
		if(this.googleTracker == null)
			this.googleTracker = GoogleAnalyticsTracker.getInstance();
		return this.googleTracker;
	}
	/**
	 * A create time of 0 makes the next getFeaturedItems mark the items for update. The content
	 * itself stays until something calls updateFeaturedItems.
	 */
	public void invalidateFeaturedItems()
	{
		if(featuredItems != null)
			this.featuredItems.setCreateTime(0);
	}
	/**
	 * FEATURED, REGIONS, CATEGORIES and WIDGETITEMS text must be a JSON array; every other type
	 * must be a JSON object. Returns null when parsing fails or the type has no branch (such as
	 * GAS); callers treat null as missing data.
	 */
	private ArrayList<?> fetchDataFromJSON(String jsonText, DataType dType)
	{
		ArrayList<?> list = null;
		try
		{
			if(dType == DataType.FEATURED)
			{
				JSONArray arr = new JSONArray(jsonText);
				list = this.jsonParser.parseFeaturedItems(arr);
			}
			else if(dType == DataType.REGIONS) {
				JSONArray arr = new JSONArray(jsonText);
				list = this.jsonParser.parseRegions(arr);
			}
			else if(dType == DataType.CATEGORIES) {
				JSONArray arr = new JSONArray(jsonText);
				list = this.jsonParser.parseCategories(arr);
			}
			else if(dType == DataType.WIDGETITEMS)
			{
				JSONArray arr = new JSONArray(jsonText);
				list = this.jsonParser.parseWidgetItems(arr);
			}
			else
			{
				JSONObject o = new JSONObject(jsonText);
				if(dType == DataType.CINEMAS)
				{
					list = this.jsonParser.parseCinemas(o);
				}
				else if(dType == DataType.BOOKMARKS)
				{
					list = this.jsonParser.parseBookmarks(o);
				}
				else if(dType == DataType.MYOWNEDPLACES)
				{
					list = this.jsonParser.parseOwnedPlaces(o);
				}
				else if(dType == DataType.DEALS)
				{
					list = this.jsonParser.parseDeals(o);
				}
				else if(dType == DataType.MYDEALS)
				{
					list = this.jsonParser.parseMyDeals(o);
				}
				else if(dType == DataType.MOVIES)
				{
					list = this.jsonParser.parseAllMovies(o);
				}
				
				else if(dType == DataType.EVENTS)
				{
					list = this.jsonParser.parseEventsVenues(o);
				}
				else if(dType == DataType.NEWS)
				{
					String bannedSources = (String)this.getPreference(PreferenceType.BANNEDNEWSOURCES);
					list = this.jsonParser.parseNewsSources(o, bannedSources);
				}
				else if(dType == DataType.ALLTVCHANNELS)
				{
					String favoriteChannels = (String)this.getPreference(PreferenceType.FAVORITECHANNELS);
					list = this.jsonParser.parseAllTVChannels(o,favoriteChannels);
				}
				else if(dType == DataType.FAVORITECHANNELS)
				{
					list = this.jsonParser.parseFavoriteChannelsPrograms(o);
				}
	
			}
		}
		catch(Exception e) 
		{
			Log.d("DataAccess.FetchDataFromObject",e.toString());
		}
		return list;
	}
	/**
	 * The lowercased Wi-Fi MAC is hashed and turned into zero-padded hex; a 16-byte digest gives
	 * 32 characters. The result is cached only on success. With no Wi-Fi info, or a null digest,
	 * the catch returns null and the next call retries.
	 */
	private String getHashMac()
	{
		String mac = this.hashMac;
		try
		{
			if(mac == null)
			{
				WifiManager wifiMan = (WifiManager)Configuration.getAppContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				String macAddr = wifiInf.getMacAddress().toLowerCase(Locale.US);
				byte[] hashMac = this.getMD5Hash(macAddr);	
		
				StringBuffer hexString = new StringBuffer();
				for (int i=0;i<hashMac.length;i++)
				{
					// The mask turns a signed byte into 0–255: byte -1 gives "ff", and byte 10
					// gives "a", which is padded to "0a".
					String hex = Integer.toHexString(0xff & hashMac[i]);
					if(hex.length() == 1) 
						hexString.append('0');
					hexString.append(hex);
				}
				mac = hexString.toString();
				this.hashMac = mac;
			}
		}catch(Exception e) 
		{
			
		}
		return mac;
	}
	/**
	 * Hashes the string's bytes in the platform default charset. Returns null if the digest cannot
	 * be made.
	 */
	private byte[] getMD5Hash(String text)
	{
		byte[] md5Hash = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			md5Hash = digest.digest();
		}
		catch(Exception e)
		{
			
		}
		return md5Hash;
	}
}
