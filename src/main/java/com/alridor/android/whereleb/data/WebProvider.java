/*
 * Builds request URLs and multipart form posts for the app's server endpoints, sends them, and
 * wraps each outcome in a WebResult that callers check by code and response text. Most methods
 * append the URL-encoded activation code and their own parameters to Configuration.HOSTNAME and
 * hand the string to getHTTPResponse. That method checks connectivity, sends a GET with a
 * device-describing User-Agent, and reports SUCCESS only on HTTP 200. Form submissions go through
 * post, which sends each pair as a multipart part and treats pairs named image as local file
 * paths. getURL holds the base URLs chosen by DataType, and the all.php request runs through a
 * SingleWorker that the constructor creates and fetchAllFromWeb starts.
 */
package com.alridor.android.whereleb.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.data.DataAccess.DataType;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.lib.SingleWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebProvider
{
	/**
	 * Protocol version sent as ver on most requests. Place-detail reads and branch lookups send
	 * version + 1, so with 5 they send ver=6, while check-in, favourite and ownership actions on
	 * the same endpoint send ver=5.
	 */
	final private int version = 5;

	/**
	 * Created once in the constructor. fetchAllFromWeb starts it through StartWork and casts the
	 * returned Object back to the WebResult that the runnable produced.
	 */
	private SingleWorker updateAllWorker = null;

	/**
	 * Trimmed and URL-encoded in the constructor, then appended as-is to every query. getURL
	 * receives it as a parameter instead of reading the field.
	 */
	private String activationCode = null;
	/**
	 * Read only when the User-Agent string is built.
	 */
	private String appVersion = "1.3";

	/**
	 * Built once in the constructor and sent as the User-Agent header on the first attempt in
	 * getHTTPResponse.
	 */
	private String userAgent = null;

	/**
	 * acode must be non-null, because trim runs before any try block and a null would throw here.
	 * The constructor also fixes the User-Agent and the all.php worker, so both are ready before
	 * any fetch method runs.
	 */
	WebProvider(String acode)
	{
		activationCode = acode.trim();

		try
		{
			// If encoding fails, the trimmed raw code is kept, so the field is never left null
			// once trim has succeeded.
			activationCode = URLEncoder.encode(activationCode, "UTF-8");
		}
		catch(Exception e)
		{
		}

		// The layout is whereLeb-Android-Agent/v<appVersion>/<network operator>/<SDK
		// level>/<manufacturer>:<model>. With appVersion 1.3 and SDK 19 it reads
		// whereLeb-Android-Agent/v1.3/<operator>/19/<manufacturer>:<model>.
		StringBuilder sb = new StringBuilder();
		sb.append("whereLeb-Android-Agent/v");
		sb.append(appVersion);
		sb.append("/");
		// If the telephony lookup throws, both the operator and its trailing slash are skipped, so
		// the string has one segment fewer instead of an empty one.
		try
		{
			TelephonyManager tm = ((TelephonyManager) Configuration.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
			sb.append(tm.getNetworkOperator());
			sb.append("/");
		}
		catch(Exception e)
		{
		}
		sb.append(Build.VERSION.SDK_INT);
		sb.append("/");
		sb.append(Build.MANUFACTURER);
		sb.append(":");
		sb.append(Build.MODEL);

		userAgent = sb.toString();

		// The runnable reads only activationCode and version. It returns getHTTPResponse's
		// WebResult as a plain Object.
		updateAllWorker = new SingleWorker(new SingleWorker.SingleWorkerRunnable()
		{
			@Override
			public Object run(Object param)
			{
				// A null or non-String parameter leaves uuid empty, and the request is still sent
				// with an empty uuid= value.
				String uuid = "";
				if(param != null)
				{
					try
					{
						uuid = (String)param;
					}
					catch(Exception e)
					{
						// parameter casting error.
					}
				}
				// The uuid is appended as given, without URL encoding.
				StringBuilder builder = new StringBuilder(Configuration.HOSTNAME);
				builder.append("mobile/all.php?exc=weather&ver=" + version + "&a=");
				builder.append(activationCode);
				builder.append("&uuid=");
				builder.append(uuid);

				return getHTTPResponse(builder.toString());
			}
		});
	}

	/**
	 * Sends page, category and a coordinate pair to the nearby-browse endpoint.
	 */
	WebResult fetchNearbyPlaces(int page, int category, float lat, float lon)
	{
		float gLat = lat, gLon = lon;

		// A zero in either coordinate is treated as no position, and both are replaced by the
		// fixed fallback pair. For example, (0, 35.5) becomes the fallback pair, not (fallback
		// latitude, 35.5).
		if(gLat == 0 || gLon == 0)
		{
			gLat = 33.89585f;
			gLon = 35.502876f;
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/browsebycategorymobile.php?catid=");
		sb.append(category);
		sb.append("&lat=");
		sb.append(gLat);
		sb.append("&lon=");
		sb.append(gLon);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * The centre point follows the same fallback rule as fetchNearbyPlaces. The four bounds lat1,
	 * lat2, lon1 and lon2 are sent as given, even when they are zero.
	 */
	WebResult fetchPlacesNear(int page, int category, float lat, float lon, float lat1, float lat2, float lon1, float lon2)
	{
		float gLat = lat, gLon = lon;

		if(gLat == 0 || gLon == 0)
		{
			gLat = 33.89585f;
			gLon = 35.502876f;
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/browsecategorymobilenear.php?catid=");
		sb.append(category);
		sb.append("&lat=");
		sb.append(gLat);
		sb.append("&lon=");
		sb.append(gLon);
		sb.append("&lat1=");
		sb.append(lat1);
		sb.append("&lat2=");
		sb.append(lat2);
		sb.append("&lon1=");
		sb.append(lon1);
		sb.append("&lon2=");
		sb.append(lon2);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Region-name variant of the same endpoint: it sends no coordinates, only the encoded region
	 * as r.
	 */
	WebResult fetchPlacesNear(int page, int category, String region)
	{
		String locString = region;

		// If encoding fails, the raw region is sent. A null region makes encode throw, so
		// StringBuilder appends the text null.
		try
		{
			locString = URLEncoder.encode(region, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/browsecategorymobilenear.php?catid=");
		sb.append(category);
		sb.append("&r=");
		sb.append(locString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Plain text search. The query is encoded, so cafe bar is sent as q=cafe+bar.
	 */
	WebResult fetchSearchResults(int page, String query)
	{
		String queryString = query;

		try
		{
			queryString = URLEncoder.encode(query, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/searchmobile.php?");
		sb.append("q=");
		sb.append(queryString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * The same as the two-argument search, with catid and cityid added after the page.
	 */
	WebResult fetchSearchResults(int page, int category, String query, int city)
	{
		String queryString = query;

		try
		{
			queryString = URLEncoder.encode(query, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/searchmobile.php?");
		sb.append("q=");
		sb.append(queryString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);
		sb.append("&catid=");
		sb.append(category);
		sb.append("&cityid=");
		sb.append(city);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Query and region are encoded separately, so a failure on one leaves only that value raw.
	 */
	WebResult fetchSearchResults(int page, String query, String region)
	{
		String queryString = query;
		String locationString = region;

		try
		{
			queryString = URLEncoder.encode(query, "UTF-8");
		}
		catch(Exception e)
		{
		}

		try
		{
			locationString = URLEncoder.encode(region, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/searchmobile.php?");
		sb.append("q=");
		sb.append(queryString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);
		sb.append("&r=");
		sb.append(locationString);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Unlike the other encoded values, catString starts as 0. A null categoryName makes encode
	 * throw, so the request sends catname=0 instead of null.
	 */
	WebResult fetchCategoryResults(int page, int category, String categoryName)
	{
		String catString = "0";

		try
		{
			catString = URLEncoder.encode(categoryName, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/browsecategorymobilenear.php?catid=");
		sb.append(category);
		sb.append("&catname=");
		sb.append(catString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * City-filtered search: it adds only cityid after the page.
	 */
	WebResult fetchSearchResults(int page, String query, int city)
	{
		String queryString = query;

		try
		{
			queryString = URLEncoder.encode(query, "UTF-8");
		}
		catch(Exception e)
		{
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/searchmobile.php?");
		sb.append("q=");
		sb.append(queryString);
		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);
		sb.append("&cityid=");
		sb.append(city);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Joins time and day into one space-separated query and sets forceregion=1. For example, time
	 * 20:00 and day Friday are sent as q=20%3A00+Friday.
	 */
	WebResult fetchGoOut(int page, String time, String day, int category, int city)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/searchmobile.php?forceregion=1&catid=");
		sb.append(category);
		sb.append("&cityid=");
		sb.append(city);

		String queryString = time + " " + day;

		try
		{
			queryString = URLEncoder.encode(queryString, "UTF-8");
		}
		catch(Exception e)
		{
		}

		sb.append("&q=");
		sb.append(queryString);

		sb.append("&acode=");
		sb.append(activationCode);
		sb.append("&p=");
		sb.append(page);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * Region and category lists need only the activation code; the caller parses the response.
	 */
	WebResult fetchRegions()
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("getregions.php?acode=");
		sb.append(activationCode);

		return getHTTPResponse(sb.toString());
	}

	WebResult fetchCategories()
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("getcategories.php?acode=");
		sb.append(activationCode);

		return getHTTPResponse(sb.toString());
	}

	/**
	 * channels is appended raw after the channels= suffix that getURL ends with, so the caller
	 * must pass it already query-safe.
	 */
	WebResult fetchFavoriteChannels(String channels)
	{
		StringBuilder sb = new StringBuilder(getURL(DataType.FAVORITECHANNELS, activationCode));
		sb.append(channels);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Uses getURL's base URL unchanged. For a DataType that getURL does not list, that URL is only
	 * the host name.
	 */
	WebResult fetchFromWeb(DataType dType)
	{
		String src = getURL(dType, activationCode);
		WebResult res = getHTTPResponse(src);

		return res;
	}

	/**
	 * Returns the response text when the worker's result is SUCCESS. It returns null for any other
	 * code and also when the worker returns null.
	 */
	String fetchAllFromWeb(String uuid)
	{
		String response = null;

		WebResult core = (WebResult)updateAllWorker.StartWork(uuid);
		if((core != null) && (core.getCode() == WebCode.SUCCESS))
		{
			response = core.getResponse();
		}

		return response;
	}

	/**
	 * Coordinates are added only when both are strictly positive, so zero or negative values
	 * request the list without a location. Unlike most fetch methods, this one returns the text on
	 * SUCCESS and null otherwise.
	 */
	String fetchFeaturedItems(float lat, float lon)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/featureditems.php?a=");
		sb.append(activationCode);
		sb.append("&ver=");
		sb.append(version);
		if(lat > 0 && lon > 0)
		{
			sb.append("&lat=");
			sb.append(lat);
			sb.append("&lon=");
			sb.append(lon);
		}
		sb.append("&v=3");

		String response = null;
		WebResult core = getHTTPResponse(sb.toString());
		if(core.getCode() == WebCode.SUCCESS)
		{
			response = core.getResponse();
		}

		return response;
	}

	/**
	 * Appends the user id to the BOOKMARKS base URL, which already ends with the activation code.
	 */
	WebResult fetchUserBookmarks(int user)
	{
		StringBuilder sb = new StringBuilder(getURL(DataType.BOOKMARKS, activationCode));
		sb.append("&userid=");
		sb.append(user);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Same pattern as fetchUserBookmarks, using the MYOWNEDPLACES base URL.
	 */
	WebResult fetchOwnedPlaces(int user)
	{
		StringBuilder sb = new StringBuilder(getURL(DataType.MYOWNEDPLACES, activationCode));
		sb.append("&userid=");
		sb.append(user);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	WebResult fetchWidgetItems()
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/androidwidget.php?acode=");
		sb.append(activationCode);

		WebResult response = getHTTPResponse(sb.toString());

		return response;
	}

	/**
	 * Requests one review page for an entry with ver set to version + 1.
	 */
	WebResult fetchPlaceDetails(int entryID, int page , String referalEntry)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version + 1) + "&a=");
		sb.append(activationCode);
		sb.append("&action=getentry&entryid=");
		sb.append(entryID);
		sb.append("&reviewpagenumber=");
		sb.append(page);
		// The referral tag is sent only with page 1 and only when it is non-null, so later pages
		// never repeat it.
		if((page == 1) && (referalEntry != null))
		{
			String ref = referalEntry;

			try
			{
				ref = URLEncoder.encode(referalEntry, "UTF-8");
			}
			catch(Exception e)
			{
			}
			sb.append("&ref=");
			sb.append(ref);
		}

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Same endpoint and ver as fetchPlaceDetails, with action=getbranches and no page.
	 */
	WebResult fetchPlaceBranches(int entryID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version + 1) + "&a=");
		sb.append(activationCode);
		sb.append("&action=getbranches&entryid=");
		sb.append(entryID);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Returns the open response stream for the image URL, or null on any failure, including a
	 * malformed URL. It makes no connectivity check and no status check, sets no header, and
	 * leaves closing the stream to the caller.
	 */
	InputStream getImageFromWeb(String src)
	{
		InputStream imgStream = null;

		try
		{
			URL url = new URL(src);
			HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
			httpCon.setDoInput(true);
			httpCon.connect();
			imgStream = httpCon.getInputStream();
		}
		catch(Exception e)
		{
		}

		return imgStream;
	}

	/**
	 * Queries the public geocoding endpoint with latlng=lat,lon. No activation code is sent, but
	 * the request goes through getHTTPResponse, so it carries the app's User-Agent.
	 */
	WebResult resolveAddressFromLocation(float lat, float lon)
	{
		StringBuilder sb = new StringBuilder("http://maps.googleapis.com/maps/api/geocode/json?");
		sb.append("latlng=");
		sb.append(lat + "," + lon);
		sb.append("&sensor=true");

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Logs a call action with position and phone. The phone is encoded last. A null phone makes
	 * encode throw, so the text null is appended.
	 */
	WebResult logCallAction(int entryID, String phone, float lat, float lon)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/logactions.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=call&entryid=");
		sb.append(entryID);
		sb.append("&lat=");
		sb.append(lat);
		sb.append("&lon=");
		sb.append(lon);

		String urlEncodedPhone = phone;
		try
		{
			urlEncodedPhone = URLEncoder.encode(phone, "UTF-8");
		}
		catch(Exception e)
		{
		}

		sb.append("&phone=");
		sb.append(urlEncodedPhone);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Same layout as logCallAction without the phone, using action=directions.
	 */
	WebResult logDirectionsAction(int entryID, float lat, float lon)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/logactions.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=directions&entryid=");
		sb.append(entryID);
		sb.append("&lat=");
		sb.append(lat);
		sb.append("&lon=");
		sb.append(lon);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Same layout as logDirectionsAction, using action=maplocation.
	 */
	WebResult logMapLocationAction(int entryID, float lat, float lon)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/logactions.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=maplocation&entryid=");
		sb.append(entryID);
		sb.append("&lat=");
		sb.append(lat);
		sb.append("&lon=");
		sb.append(lon);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * distance is sent with Java float formatting, so 12.5 becomes dist=12.5.
	 */
	WebResult checkIn(int entryID, float lat, float lon, float distance)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=checkin&entryid=");
		sb.append(entryID);
		sb.append("&lat=");
		sb.append(lat);
		sb.append("&lon=");
		sb.append(lon);
		sb.append("&dist=");
		sb.append(distance);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Favourite add and remove, and the ownership requests below, share the placedetailmobile
	 * endpoint at ver=version. They differ only in the action value.
	 */
	WebResult addPlaceToFavorites(int entryID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=addfav&entryid=");
		sb.append(entryID);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	WebResult removePlaceFromFavorites(int entryID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=removefav&entryid=");
		sb.append(entryID);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * Sends action=ownpage for the entry; requestUnOwnPlace sends unownpage.
	 */
	WebResult requestOwnPlace(int entryID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=ownpage&entryid=");
		sb.append(entryID);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	WebResult requestUnOwnPlace(int entryID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php?ver=" + (version) + "&a=");
		sb.append(activationCode);
		sb.append("&action=unownpage&entryid=");
		sb.append(entryID);

		WebResult res = getHTTPResponse(sb.toString());

		return res;
	}

	/**
	 * getURL ends the LIKEMOVIE URL with movieid=, so appending the id completes it. The method
	 * returns getHTTPResponse's code, or ERROR if anything throws.
	 */
	WebCode likeMovie(int movie)
	{
		WebCode code = WebCode.ERROR;
		String url = getURL(DataType.LIKEMOVIE, activationCode);
		url += movie;
		try
		{
			WebResult result = getHTTPResponse(url);
			code = result.getCode();
		}
		catch(Exception e)
		{
		}
		return code;
	}

	/**
	 * Same pattern as likeMovie: the ATTENDEVENT URL ends with eventid=.
	 */
	WebCode attendEvent(int event)
	{
		WebCode code = WebCode.ERROR;
		String url = getURL(DataType.ATTENDEVENT, activationCode);
		url += event;
		try
		{
			WebResult result = getHTTPResponse(url);
			code = result.getCode();
		}
		catch(Exception e)
		{
		}
		return code;
	}

	/**
	 * Returns SUCCESS only when HTTP succeeded and the JSON status field contains OK. Unparsable
	 * JSON or a missing status gives ERROR. Any other transport outcome, such as NODATANETWORK, is
	 * passed through.
	 */
	WebCode submitReview(int entryID, int itemType, float rate, String userName, String reviewText)
	{
		WebCode code = WebCode.ERROR;
		String url = "";
		try
		{
			url = getURL(DataType.PLACEREVIEW, activationCode);
			StringBuilder sb = new StringBuilder(url);
			sb.append("&e=");
			sb.append(entryID);
			sb.append("&s=");
			// The cast truncates the rating, so 3.9 is sent as s=3.
			sb.append((int)rate);
			// If the user name fails to encode, the error is swallowed and a bare &n= is left in
			// the URL. If the review text fails to encode, control jumps to the outer catch and
			// the method returns ERROR without sending anything.
			try
			{
				sb.append("&n=");
				sb.append(URLEncoder.encode(userName, "UTF-8"));
			}
			catch(Exception e)
			{
			}

			sb.append("&r=");
			sb.append(URLEncoder.encode(reviewText, "UTF-8"));

			url = sb.toString();
		}
		catch(Exception e)
		{
			return code;
		}

		try
		{
			WebResult result = getHTTPResponse(url);
			String response = result.getResponse();

			if(result.getCode() == WebCode.SUCCESS)
			{
				JSONObject json = new JSONObject(response);
				String status = json.getString("status");
				// indexOf accepts any status that contains OK, not only an exact OK.
				if(status.indexOf("OK") != -1)
				{
					code = WebCode.SUCCESS;
				}
			}
			else
			{
				code = result.getCode();
			}
		}
		catch(Exception e)
		{
		}
		return code;
	}

	/**
	 * The image path goes in a pair named image, so post uploads the file itself as a part. Only
	 * the resulting code is returned; any response body is discarded.
	 */
	WebCode uploadImage(String path, int entryID)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("image", path));
		nameValuePairs.add(new BasicNameValuePair("action", "uploadimage"));
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));
		nameValuePairs.add(new BasicNameValuePair("entryid", String.valueOf(entryID)));

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/placedetailmobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response.getCode();
	}

	WebResult fetchUserProfile(int userID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/getuserprofile.php?a=");
		sb.append(activationCode);
		sb.append("&userid=");
		sb.append(userID);

		WebResult response = getHTTPResponse(sb.toString());

		return response;
	}

	/**
	 * Returns SUCCESS, with the numeric status as the response, only when the server reports a
	 * nonzero activation status.
	 */
	WebResult activateApp(String devName, String swver, String devID, String platver)
	{
		WebResult activationResult = new WebResult(WebCode.ERROR);

		String devNameEncoded = null;
		String swverEncoded = null;
		String devIDEncoded = null;
		String platverEncoded = null;
		// Each device field is encoded separately. If encoding throws, which a null value causes,
		// the fallback is NA for null and the raw value otherwise.
		try
		{
			devNameEncoded = URLEncoder.encode(devName, "UTF-8");
		}
		catch(Exception e)
		{
			devNameEncoded = (devName == null) ? "NA" : devName;
		}

		try
		{
			swverEncoded = URLEncoder.encode(swver, "UTF-8");
		}
		catch(Exception e)
		{
			swverEncoded = (swver == null) ? "NA" : swver;
		}

		try
		{
			devIDEncoded = URLEncoder.encode(devID, "UTF-8");
		}
		catch(Exception e)
		{
			devIDEncoded = (devID == null) ? "NA" : devID;
		}

		try
		{
			platverEncoded = URLEncoder.encode(platver, "UTF-8");
		}
		catch(Exception e)
		{
			platverEncoded = (platver == null) ? "NA" : platver;
		}

		String url = "";
		url = getURL(DataType.ACTIVATION, activationCode);
		StringBuilder sb = new StringBuilder(url);
		sb.append("&devname=");
		sb.append(devNameEncoded);
		sb.append("&swver=");
		sb.append(swverEncoded);
		sb.append("&devid=");
		sb.append(devIDEncoded);
		sb.append("&platver=");
		sb.append(platverEncoded);

		url = sb.toString();

		try
		{
			WebResult result = getHTTPResponse(url);
			if(result.getCode() == WebCode.SUCCESS)
			{
				String response = result.getResponse();
				int status = 0;
				int index = -1;

				// The whole rest of the reply after the label must parse as an integer. For
				// example, ActivationStatus: 3 gives SUCCESS with response 3. ActivationStatus: 0
				// leaves ERROR, and trailing text makes parseInt throw, which also leaves ERROR.
				index = response.indexOf("ActivationStatus:");
				if(index != -1)
				{
					// skip past the "ActivationStatus:" label
					index += 17;
					String statStr = response.substring(index).trim();
					status = Integer.parseInt(statStr);
					if(status != 0)
					{
						activationResult.setCode(WebCode.SUCCESS);
						activationResult.setResponse(String.valueOf(status));
					}
				}
			}
			else
			{
				// A transport failure passes its own code through, for example NODATANETWORK.
				activationResult.setCode(result.getCode());
			}
		}
		catch(Exception e)
		{
		}

		return activationResult;
	}

	WebResult signUp(int userID, String firstName, String lastName, String password, String email, String gender, String phone, long birthDate, String image)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// userID -1 selects a new registration. Any other value updates that profile and is sent
		// as id.
		if(userID != -1)
		{
			nameValuePairs.add(new BasicNameValuePair("action", "updateprofile"));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(userID)));
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair("action", "register"));
		}

		// Names and phone are URL-encoded before they become multipart string parts, so Jean Luc
		// reaches the server as Jean+Luc. If encoding throws on a null, the raw null is added, and
		// post turns it into an empty string.
		try
		{
			nameValuePairs.add(new BasicNameValuePair("firstname", URLEncoder.encode(firstName, "UTF-8")));
		}
		catch(Exception e)
		{
			nameValuePairs.add(new BasicNameValuePair("firstname", firstName));
		}
		try
		{
			nameValuePairs.add(new BasicNameValuePair("lastname", URLEncoder.encode(lastName, "UTF-8")));
		}
		catch(Exception e)
		{
			nameValuePairs.add(new BasicNameValuePair("lastname", lastName));
		}
		// Email, password and gender are left out entirely when null, instead of being sent empty.
		if(email != null)
		{
			nameValuePairs.add(new BasicNameValuePair("email", email));
		}
		if(password != null)
		{
			nameValuePairs.add(new BasicNameValuePair("password", password));
		}
		if(gender != null)
		{
			nameValuePairs.add(new BasicNameValuePair("gender", gender));
		}
		try
		{
			nameValuePairs.add(new BasicNameValuePair("phone", URLEncoder.encode(phone, "UTF-8")));
		}
		catch(Exception e)
		{
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
		}

		nameValuePairs.add(new BasicNameValuePair("birthdate", String.valueOf(birthDate)));
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));

		// A non-null image is a local file path that post uploads as a file part.
		if(image != null)
		{
			nameValuePairs.add(new BasicNameValuePair("image", image));
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/registermobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	/**
	 * getProfile and getProfileByFB both post action=getprofile to the sign-in endpoint. post
	 * sends null id, email or fbid values as empty strings.
	 */
	WebResult getProfile(String userID, String email)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("action", "getprofile"));
		nameValuePairs.add(new BasicNameValuePair("id", userID));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/signinmobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	/**
	 * Links the given uuid and user id to this activation code through a plain multipart post.
	 */
	WebResult setUUID(String uuid, int userID)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/setuniqueidentifier.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("acode", activationCode));
		nameValuePairs.add(new BasicNameValuePair("uuid", uuid));
		nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(userID)));

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	WebResult getProfileByFB(String userID, String fbID)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("action", "getprofile"));
		nameValuePairs.add(new BasicNameValuePair("id", userID));
		nameValuePairs.add(new BasicNameValuePair("fbid", fbID));
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/signinmobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	/**
	 * Email and password go as plain string parts. The caller reads the server's reply from the
	 * returned WebResult.
	 */
	WebResult signIn(String email, String password)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("action", "login"));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/signinmobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	/**
	 * In this social sign-in variant, each optional field is added only when non-null. birthDate
	 * is a primitive, so it is always sent.
	 */
	WebResult signIn(String fbId, String email, String firstName, String lastName, long birthDate, String gender, String fbToken)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("action", "login"));
		if(email != null)
		{
			nameValuePairs.add(new BasicNameValuePair("email", email));
		}
		if(fbToken != null)
		{
			nameValuePairs.add(new BasicNameValuePair("fbtoken", fbToken));
		}
		if(fbId != null)
		{
			nameValuePairs.add(new BasicNameValuePair("fbID", fbId));
		}

		if(firstName != null)
		{
			nameValuePairs.add(new BasicNameValuePair("firstname", firstName));
		}
		if(lastName != null)
		{
			nameValuePairs.add(new BasicNameValuePair("lastname", lastName));
		}

		try
		{
			nameValuePairs.add(new BasicNameValuePair("birthdate", String.valueOf(birthDate)));
		}
		catch(Exception e)
		{
		}

		if(gender != null)
		{
			nameValuePairs.add(new BasicNameValuePair("gender", gender));
		}

		if(activationCode != null)
		{
			nameValuePairs.add(new BasicNameValuePair("a", activationCode));
		}

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/signinmobile.php");

		WebResult response = post(sb.toString(), nameValuePairs);

		return response;
	}

	/**
	 * Returns the server's reply text on SUCCESS, otherwise null.
	 */
	String updateGCM(String gcmCode)
	{
		String id = null;

		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		sb.append("mobile/updategcmcode.php");

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("a", activationCode));
		nameValuePairs.add(new BasicNameValuePair("gcm", gcmCode));
		WebResult response = post(sb.toString(), nameValuePairs);
		if(response.getCode() == WebCode.SUCCESS)
		{
			id = response.getResponse();
		}

		return id;
	}

	/**
	 * With no active network this returns false. getHTTPResponse and post call it first, so they
	 * report NODATANETWORK without trying to connect.
	 */
	boolean isConnected()
	{
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) Configuration.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if(netInfo != null)
		{
			ret = netInfo.isConnected();
		}

		return ret;
	}

	/**
	 * Returns SUCCESS with the body only for HTTP 200. Any other status or exception leaves ERROR
	 * with no response. A new client is built for each call and shut down afterwards.
	 */
	private WebResult post(String url, List<NameValuePair> nameValuePairs)
	{
		WebResult ret = new WebResult(WebCode.ERROR);
		if(!isConnected())
		{
			ret.setCode(WebCode.NODATANETWORK);

			return ret;
		}
		HttpClient httpClient = null;

		try
		{
			httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			for(int index = 0; index < nameValuePairs.size(); index++)
			{
				// "image" values are file paths and are sent as file parts
				if(nameValuePairs.get(index).getName().equalsIgnoreCase("image"))
				{
					try
					{
						entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File(nameValuePairs.get(index).getValue())));
					}
					catch(Exception e)
					{
						// If building the file part throws, that field is skipped and the
						// remaining pairs are still sent.
						continue;
					}
				}
				else if(nameValuePairs.get(index).getName() != null)
				{
					// Pairs with a null name are dropped, and a null value becomes an empty string
					// part.
					String value = "";
					if(nameValuePairs.get(index).getValue() != null)
					{
						value = nameValuePairs.get(index).getValue();
					}

					entity.addPart(nameValuePairs.get(index).getName(), new StringBody(value));
				}
			}

			httpPost.setEntity(entity);
			HttpResponse response = httpClient.execute(httpPost, localContext);

			// Only exactly 200 counts, so other 2xx codes and redirects leave ERROR.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				ret.setResponse(EntityUtils.toString(response.getEntity()));
				ret.setCode(WebCode.SUCCESS);
			}
		}

		catch(Exception e)
		{
		}
		finally
		{
			// Shutting down the connection manager releases the client's connections whether the
			// request succeeded or threw.
			if(httpClient != null)
			{
				try
				{
					httpClient.getConnectionManager().shutdown();
				}
				catch(Exception e)
				{
				}
			}
		}

		return ret;
	}

	/**
	 * Maps a DataType to its base URL, using the activation code passed in. LIKEMOVIE, ATTENDEVENT
	 * and FAVORITECHANNELS end with an open movieid=, eventid= or channels=, so callers append the
	 * value directly. A DataType that is not listed yields only the host name.
	 */
	private String getURL(DataType dType, String activationCode)
	{
		StringBuilder sb = new StringBuilder(Configuration.HOSTNAME);
		if(dType == DataType.CINEMAS)
		{
			sb.append("mobile/moviesaccess.php?ver=" + version + "&action=getmovies&acode=");
			sb.append(activationCode);
		}
		else if(dType == DataType.BOOKMARKS)
		{
			sb.append("mobile/getuserprofile.php?ver=" + version + "&action=bookmarks&a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.MYOWNEDPLACES)
		{
			sb.append("mobile/businessownerlist.php?ver=" + version + "&a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.EVENTS)
		{
			sb.append("mobile/eventsaccess.php?ver=" + version + "&a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.NEWS)
		{
			sb.append("mobile/newsaccess.php?ver=" + version + "&a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.GAS)
		{
			sb.append("mobile/gaspriceprediction.php?a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.PLACEREVIEW)
		{
			sb.append("mobile/submitreviewmobile.php?a=");
			sb.append(activationCode);
		}
		else if(dType == DataType.LIKEMOVIE)
		{
			sb.append("mobile/moviesaccess.php?action=likemovie&acode=");
			sb.append(activationCode);
			sb.append("&movieid=");
		}
		else if(dType == DataType.ATTENDEVENT)
		{
			sb.append("mobile/eventsaccess.php?action=likeevent&acode=");
			sb.append(activationCode);
			sb.append("&eventid=");
		}
		else if(dType == DataType.ALLTVCHANNELS)
		{
			sb.append("mobile/epgaccess.php?a=");
			sb.append(activationCode);
			sb.append("&action=allchannels");
		}
		else if(dType == DataType.FAVORITECHANNELS)
		{
			sb.append("mobile/epgaccess.php?a=");
			sb.append(activationCode);
			sb.append("&action=setfavchannels&channels=");
		}
		else if(dType == DataType.ACTIVATION)
		{
			sb.append("mobile/activation.php");
			sb.append("?code=");
			sb.append(activationCode);
			sb.append("&osid=Android");
		}
		else if(dType == DataType.DEALS)
		{
			sb.append("mobile/dealsmobile.php?ver=" + version + "&a=");
			sb.append(activationCode);
		}

		return sb.toString();
	}

	/**
	 * Reads line by line and rejoins with \n, so a body a\r\nb comes back as a\nb\n with a
	 * trailing newline. A read error is logged and the text read so far is returned. The stream is
	 * closed in every case.
	 */
	private String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			line = reader.readLine();
			while(line != null)
			{
				sb.append(line + "\n");
				line = reader.readLine();
			}
		}
		catch(IOException e)
		{
			Log.d("DataAccess.ConvertStreamToString", e.toString());
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
			}
		}
		return sb.toString();
	}

	/**
	 * Single GET path used by almost every request. It returns SUCCESS with the body for HTTP 200,
	 * and NODATANETWORK when the device is offline or the host can't be resolved. Every other
	 * status or exception gives ERROR.
	 */
	private WebResult getHTTPResponse(String url)
	{
		WebResult res = new WebResult(WebCode.ERROR);

		HttpURLConnection httpCon = null;
		if(isConnected())
		{
			try
			{
				URL urlObject = new URL(url);
				httpCon = (HttpURLConnection)urlObject.openConnection();
				httpCon.setDoInput(true);
				httpCon.setDefaultUseCaches(false);
				httpCon.setRequestProperty("User-Agent", userAgent);
				httpCon.connect();

				// Statuses other than 200 and -1 fall through, leaving ERROR with no body.
				int resCode = httpCon.getResponseCode();
				if(resCode == HttpURLConnection.HTTP_OK)
				{
					InputStream in = httpCon.getInputStream();
					String result = convertStreamToString(in);

					res.setResponse(result);
					res.setCode(WebCode.SUCCESS);
				}
				else if(resCode == -1)
				{
					// invalid response: retry once on a fresh connection
					httpCon.disconnect();
					// The retry happens only once. A second -1, or any status other than 200,
					// leaves ERROR.
					httpCon = (HttpURLConnection)urlObject.openConnection();
					httpCon.setDefaultUseCaches(false);
					httpCon.setDoInput(true);
					httpCon.connect();

					if(httpCon.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = httpCon.getInputStream();
						String result = convertStreamToString(in);

						res.setResponse(result);
						res.setCode(WebCode.SUCCESS);
					}
				}
			}
			catch(UnknownHostException e)
			{
				// A name-resolution failure is reported the same way as being offline, so callers
				// see NODATANETWORK instead of ERROR.
				res.setCode(WebCode.NODATANETWORK);
				Log.d("DataAccess.GetHTTPResponse", e.toString());
			}
			catch(Exception e)
			{
				Log.d("DataAccess.GetHTTPResponse", e.toString());
			}
			finally
			{
				// Disconnects whichever connection is current. After a retry that is the second
				// connection; the first was already disconnected before the retry.
				if(httpCon != null)
				{
					try
					{
						httpCon.disconnect();
					}
					catch(Exception e)
					{
						// ignore exception
					}
				}
			}
		}
		else
		{
			res.setCode(WebCode.NODATANETWORK);
		}

		return res;
	}

}
