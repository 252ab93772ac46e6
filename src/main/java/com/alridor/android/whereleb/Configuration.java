/*
 * Holds process-wide static state shared by the screens, the background service, the widget and
 * the push receiver. LoadConfig must run before any helper that reads appContext or HOSTNAME, or
 * those fail on null. Besides that state it offers helpers for deal countdowns, dialable phone
 * numbers, rounded bitmaps and pre-API-8 storage paths. It also has launchers that pack the extras
 * each target screen reads and start it through one private start method.
 */
package com.alridor.android.whereleb;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Address;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Static configuration of the app: the application context, the UI handler and the display
 * metrics set by LoadConfig, the server base URL, cache intervals and small shared helpers.
 */
public final class Configuration {

	/**
	 * Base URL of the server, read from R.string.host in LoadConfig. It ends with '/', so paths
	 * such as "mobile/all.php" are appended directly.
	 */
	public static String HOSTNAME = null;

	/**
	 * Cache intervals in milliseconds. CACHEINTERVAL matches the fifteen-minute alarm that
	 * refreshes all data.
	 */
	public static final long CACHEINTERVAL = 15L * 60 * 1000;
	public static final long NEWSCACHEINTERVAL = 30L * 60 * 1000;
	public static final long WIDGETCACHEINTERVAL = 60L * 60 * 1000;
	public static final long FEATUREDITEMSCACHETIMEOUT = 60L * 60 * 1000;
	/**
	 * The long suffix keeps these products in long arithmetic; 24 hours is 86,400,000 ms.
	 */
	public static final long TVCHANNELSCACHEINTERVAL = 24L * 60 * 60 * 1000;
	public static final long SEARCHLISTCACHEINTERVAL = 24L * 60 * 60 * 1000;

	/** How long a location probe waits for a fix, in milliseconds. */
	public static final long TIMETOWAITFORLOCATION = 30L * 1000;

	/** Corner radius of profile pictures, in dp. */
	public static final int IMAGECORNER = 8;

	/**
	 * Wrap an accepted activation code. Both hold a character that Base64 codes never contain, so
	 * an unwrapped code neither starts nor ends with them.
	 */
	public static final String secretPrefix = "[";
	public static final String secretsuffix = "]";

	public static final String googleAnalyticsUA = "UA-00000000-0";
	public static final String GCMSenderID = "000000000000";

	/** Metrics of the screen that last called LoadConfig. */
	public static DisplayMetrics metrics = null;

	/**
	 * Replaced by every LoadConfig call, so the last caller wins.
	 */
	private static Context appContext = null;
	/**
	 * Only a call with fromUi true may replace a handler that is already set.
	 */
	private static Handler appHandler = null;

	private Configuration() {
	}

	/**
	 * Screens call this with fromUi true and their own metrics and handler. The service and the
	 * widget call it with fromUi false: they keep what a screen has set and only fill what is still
	 * unset, the metrics from the context's resources.
	 */
	public static void LoadConfig(DisplayMetrics metrics, Context appContext, Handler handler, boolean fromUi) {
		// The context is replaced on every call, whichever side makes it.
		Configuration.appContext = appContext;

		if (fromUi) {
			Configuration.appHandler = handler;
			Configuration.metrics = metrics;
		} else if (Configuration.appHandler == null) {
			Configuration.appHandler = handler;
		}

		// Background callers pass null metrics, so the context's resources supply them; a screen
		// passing null metrics also ends up here.
		if (Configuration.metrics == null) {
			Configuration.metrics = appContext.getResources().getDisplayMetrics();
		}

		// Read on every call, so HOSTNAME stays null until the first LoadConfig.
		HOSTNAME = appContext.getResources().getString(R.string.host);
	}

	/** Null until the first LoadConfig. */
	public static Context getAppContext() {
		return appContext;
	}

	/** Main-thread handler of the screen that last called LoadConfig, or null. */
	public static Handler getAppHandler() {
		return appHandler;
	}

	/**
	 * Text from the server is shown as it comes. Null stays null.
	 */
	public static String toArabicIfNeeded(String s) {
		return s;
	}

	/**
	 * Returns a new bitmap with the corners rounded by radius pixels. The source is left as it is.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		// ARGB_8888 keeps an alpha channel, so the trimmed corners come out transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The rectangle covers the whole bitmap, so only the corners lose pixels; the shader fills
		// the rest with the source image.
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);

		return output;
	}

	/**
	 * expiry is a Unix time in seconds. A past expiry gives the "deal expired" text; otherwise the
	 * "time remaining" label followed by days and hours, or by hours and minutes in the last day.
	 */
	public static String getDealTimeRemaining(long expiry) {
		// Fails if LoadConfig has not run yet, since appContext is then null.
		Resources res = appContext.getResources();
		// expiry is turned from seconds to milliseconds before subtracting the current time.
		long left = expiry * 1000 - new Date().getTime();

		if (left <= 0) {
			return res.getString(R.string.deal_expired);
		}

		// Seconds are dropped by integer division. Example: 90,061,000 ms left gives minutes 1501,
		// days 1, hours (1501 % 1440) / 60 = 1, minutes 1501 % 60 = 1, shown as days and hours.
		long minutes = left / 60000;
		long days = minutes / (24 * 60);
		long hours = (minutes % (24 * 60)) / 60;
		minutes = minutes % 60;

		StringBuilder sb = new StringBuilder(res.getString(R.string.deal_time_remaining));
		// Under a day only hours and minutes are shown, e.g. 19,800,000 ms left gives 5 hours 30
		// minutes.
		if (days > 0) {
			sb.append(" ").append(days).append(" ").append(res.getString(R.string.aboutme_days));
			sb.append(" ").append(hours).append(" ").append(res.getString(R.string.aboutme_hours));
		} else {
			sb.append(" ").append(hours).append(" ").append(res.getString(R.string.aboutme_hours));
			sb.append(" ").append(minutes).append(" ").append(res.getString(R.string.aboutme_minutes));
		}
		return sb.toString();
	}

	/**
	 * Keeps only what can be dialled: the digits, and a '+' when it comes first. "+961 (1) 234-567"
	 * gives "+9611234567".
	 */
	public static String formatPhoneNumber(String phone) {
		StringBuilder sb = new StringBuilder();
		// A null phone throws. A '+' counts as leading while nothing has been kept yet, so
		// "(+961)" keeps it but "961+1" gives "9611".
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			if ((c >= '0' && c <= '9') || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Before API 8: the app's cache folder on external storage, as Context.getExternalCacheDir
	 * gives it. Null when external storage is not mounted or the folder cannot be made.
	 */
	public static File getExternalCacheDir() {
		// Null rather than a path that cannot be written.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + appContext.getPackageName() + "/cache");
		// If the folder is missing and cannot be created, null is returned as well.
		if (!dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}

	/**
	 * Before API 8: the shared Pictures folder, as
	 * Environment.getExternalStoragePublicDirectory(DIRECTORY_PICTURES) gives it. Null when
	 * external storage is not mounted.
	 */
	public static File getExternalStoragePublicPicturesDirectory() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		// The folder is only named here, not created, so it may not exist yet.
		return new File(Environment.getExternalStorageDirectory(), "Pictures");
	}

	// region Launchers
	// newTask is true when ctx is not an activity (the service), which needs FLAG_ACTIVITY_NEW_TASK.

	public static void startSplashScreen(Context ctx, String target, boolean newTask) {
		Bundle b = new Bundle();
		b.putString("target", target);
		start(ctx, Splash.class, b, newTask);
	}

	public static void startSplashScreen(Context ctx, String target, boolean newTask, ItemView item) {
		Bundle b = new Bundle();
		b.putString("target", target);
		// The item is passed as a Parcelable under "item" next to the target.
		b.putParcelable("item", item);
		start(ctx, Splash.class, b, newTask);
	}

	/**
	 * Cinemas open CinemaDetails and every other place PlaceDetails, as in WhereLeb. These clicks
	 * come from the widget, so "ref" is "widget".
	 */
	public static void startPlaceDetailsActivity(Context ctx, boolean newTask, PlaceView place) {
		Bundle b = new Bundle();
		b.putString("ref", "widget");
		// The test uses Locale.US and ignores case, so "Cinemas" and "CINEMAS" both match; a null
		// category goes to PlaceDetails.
		if (place.getCategory() != null && place.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0) {
			// CinemaDetails reads a CinemaView, so the place is converted rather than passed as it
			// is.
			b.putParcelable("cinema", new CinemaView(place));
			start(ctx, CinemaDetails.class, b, newTask);
		} else {
			b.putParcelable("business", place);
			start(ctx, PlaceDetails.class, b, newTask);
		}
	}

	public static void startMovieDetailsActivity(Context ctx, boolean newTask, MovieView movie) {
		Bundle b = new Bundle();
		b.putParcelable("movie", movie);
		start(ctx, MovieDetails.class, b, newTask);
	}

	/**
	 * Widget events carry only a few fields, so "fromwidget" makes EventDetails fetch the full
	 * event.
	 */
	public static void startEventDetailsActivity(Context ctx, boolean newTask, EventView event) {
		Bundle b = new Bundle();
		b.putParcelable("event", event);
		b.putInt("fromwidget", 1);
		start(ctx, EventDetails.class, b, newTask);
	}

	public static void startMoviesActivity(Context ctx, boolean newTask) {
		// The command is a string resource id sent as an int, and the title is a fixed English
		// string.
		startSearchResults(ctx, newTask, R.string.movies, "Now Showing");
	}

	public static void startEventsActivity(Context ctx, boolean newTask) {
		startSearchResults(ctx, newTask, R.string.events, "Featured events");
	}

	public static void startNewsActivity(Context ctx, boolean newTask) {
		startSearchResults(ctx, newTask, R.string.news, "News sources");
	}

	/**
	 * Same extras as WhereLeb's gas click, with the position and the "near ..." text taken from
	 * the last known address. Without one it is "near Beirut" at 0, 0.
	 */
	public static void startGasActivity(Context ctx, boolean newTask) {
		Bundle b = new Bundle();
		Address address = DataAccess.getInstance().getLocationAddress();
		if (address != null) {
			// getLocationText starts with "Near", and replace lowercases it, e.g. "Near Hamra
			// Beirut" becomes "near Hamra Beirut"; every "Near" in the text is changed, not only
			// the first.
			b.putString("location", getLocationText(address).replace("Near", "near"));
			// The address coordinates are doubles and are narrowed to float here.
			b.putFloat("lat", (float) address.getLatitude());
			b.putFloat("lon", (float) address.getLongitude());
		} else {
			b.putString("location", "near Beirut");
			b.putFloat("lat", 0);
			b.putFloat("lon", 0);
		}
		start(ctx, GasInformation.class, b, newTask);
	}

	private static void startSearchResults(Context ctx, boolean newTask, int command, String title) {
		Bundle b = new Bundle();
		b.putInt("command", command);
		Address address = DataAccess.getInstance().getLocationAddress();
		if (address != null) {
			b.putString("location", getLocationText(address));
		} else {
			b.putString("location", "Location unavailable!");
		}
		b.putString("title", title);
		start(ctx, SearchResults.class, b, newTask);
	}

	/** The status text WhereLeb builds from an address. */
	private static String getLocationText(Address address) {
		// A null feature name or admin area appears as the text "null", since toArabicIfNeeded
		// passes null through and concatenation prints it.
		return "Near " + toArabicIfNeeded(address.getFeatureName()) + " " + toArabicIfNeeded(address.getAdminArea());
	}

	private static void start(Context ctx, Class<?> screen, Bundle b, boolean newTask) {
		Intent i = new Intent(ctx, screen);
		i.putExtras(b);
		if (newTask) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Without FLAG_ACTIVITY_NEW_TASK, startActivity from a non-activity context raises an
		// AndroidRuntimeException.
		ctx.startActivity(i);
	}

	// endregion
}
