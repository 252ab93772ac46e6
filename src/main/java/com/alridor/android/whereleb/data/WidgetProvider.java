/*
 * Drives a home-screen widget that rotates through items fetched from DataAccess, showing one
 * place, movie or event at a time. setUp registers a repeating alarm that broadcasts
 * ACTION_AUTO_UPDATE, and onReceive sends that broadcast, and taps on the refresh view, to
 * displayWidget. displayWidget first puts a loading spinner on every instance. A worker thread
 * then fetches the list, picks the next item by a saved rotating index and loads its image. The
 * result is posted through the shared handler to one of four populate methods, which rebuild each
 * instance's layout and attach a tap action that starts WhereLebService with the item.
 */
package com.alridor.android.whereleb.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.WhereLebService;
import com.alridor.android.whereleb.WhereLebService.ServiceStartCmd;
import com.alridor.android.whereleb.data.ImageCacheProvider.CacheType;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.lib.Size;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;

/**
 * All instances show the same item, because every update loops over all ids of this provider with
 * one shared result.
 */
public class WidgetProvider extends AppWidgetProvider
{
	/**
	 * Used both by the hourly alarm and by the refresh button; onReceive reacts to it only after
	 * the base class has handled the standard widget actions.
	 */
	public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
	/**
	 * Request code shared by setUp and stop; both build the same intent with this code so that
	 * cancel matches the PendingIntent the alarm was set with.
	 */
	private final int ALARM_ID = 0;
	/**
	 * 3,600,000 ms is 60 × 60 × 1000, so the alarm repeats once an hour.
	 */
	private final int INTERVAL_MILLIS = 3600000;
	
/**
 * Bound to the looper of the thread that constructs the provider; the worker thread in
 * displayWidget posts through it so the view updates run on that thread instead of in the
 * background.
 */
private Handler handler = new Handler();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) 
    {
    	// A periodic update only re-registers the alarm; the alarm's first broadcast, due one
    	// second later, does the actual redraw.
    	setUp(context);
   }

    @Override
    public void onReceive(Context context, Intent intent)
    {

    	// The base class turns the standard widget broadcasts into onUpdate, onEnabled and
    	// onDisabled calls; the custom action is checked afterwards.
    	super.onReceive(context, intent);

    	final String action = intent.getAction();

    	if (action.equals(ACTION_AUTO_UPDATE))
    	{
    		// Refresh taps set this extra to true; the alarm intent built in setUp carries no
    		// extras, so scheduled updates default to false and skip the pause.
    		final boolean delay = intent.getBooleanExtra("delay", false);
    		displayWidget(context, delay);
    	}
    }

    @Override
    public void onEnabled(Context context)
    {
    	// Registering again with the same request code and an equal intent replaces the existing
    	// alarm rather than adding a second one.
    	setUp(context);
    }

    @Override
    public void onDisabled(Context context)
    {
    	// The framework calls this when the last instance is removed; cancelling stops the hourly
    	// broadcasts.
    	stop(context);
    }
    
    private void displayWidget(final Context context, final boolean delay)
    {
    	// Loaded here so the worker thread's DataAccess calls and the populate methods'
    	// Configuration.getAppContext() reads find the configuration in place.
    	Configuration.LoadConfig(null, context.getApplicationContext(), handler, false);

    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
    	// Every instance of this provider is updated; with no instances the loop is skipped but
    	// the fetch below still runs.
    	int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

    	for(int widgetId : allWidgetIds)
		{
    		// updateAppWidget replaces the instance's whole view set with this fresh RemoteViews,
    		// so only what is set on it here applies.
    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

    		// Image and details are hidden and the spinner shown until a populate method swaps
    		// them back.
    		remoteViews.setViewVisibility(R.id.ivWidget, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.rlDetails, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.pbLoading, View.VISIBLE);
    		
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction(ACTION_AUTO_UPDATE);
            intent.putExtra("delay", true);
            
            // Request code 0 with FLAG_UPDATE_CURRENT gives every instance the same refresh
            // PendingIntent, so one tap refreshes all of them.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ivRefresh, pendingIntent);
			
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
    	
    	// Fetching and image loading run off the calling thread; only the final view update is
    	// posted back through handler.
    	Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DataAccess.getInstance().getAuthenticationProfile();
				DataList list = DataAccess.getInstance().getWidgetItems();

				// A tap-triggered refresh pauses one extra second after the fetch, so the spinner
				// stays up at least that long.
				if(delay)
					try { Thread.sleep(1000); } catch(Exception ex) { }

				// With a null or empty list, or an item of none of the three view types, nothing
				// is posted and the spinner set above stays visible.
				if(list != null)
				{
					// The cast assumes the list holds ItemView objects; each branch below then
					// narrows further with instanceof.
					ArrayList<ItemView>items = (ArrayList<ItemView>)list.getList();

					if(items != null && items.size() > 0)
					{
						// The saved index names the item for this run. Example: with three items
						// and a saved 2, items[2] is shown and the increment to 3 wraps to 0; a
						// saved 5 is first reset to 0, items[0] is shown and 1 is saved.
						int index = (Integer)DataAccess.getInstance().getPreference(PreferenceType.WIDGETINDEX);

						// The saved position may be past the end of a shorter list
						if(index < 0 || index > items.size() - 1)
							index = 0;

						final ItemView item = items.get(index);

						if(++index > items.size() - 1)
							index = 0;

						// Saved before the image is fetched, so the rotation advances on the next
						// run even if the image load fails.
						DataAccess.getInstance().setPreference(PreferenceType.WIDGETINDEX, index);

						// Each branch tries the memory cache first and on a miss calls
						// getBitmapFromURL with the TWODAYS cache type, passing the same 400 × 400
						// size and trailing argument to both calls.
						if(item instanceof PlaceView)
						{
							final PlaceView place = (PlaceView)item;
							Bitmap img = DataAccess.getInstance().getBitmapFromMemCache(place.getImgURL(), new Size(400, 400), 2);

							if(img == null)
								img = DataAccess.getInstance().getBitmapFromURL(place.getImgURL(), CacheType.TWODAYS, new Size(400, 400), 2);

							final Bitmap b = img;							

							// The posted runnable reads its context from Configuration rather than
							// capturing the broadcast context; the populate methods skip all work
							// if that context is null.
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Places flagged as ads get the featured header and ref; all
									// other places are shown as recently added.
									if(place.getIsAd())
										populateFeatured(Configuration.getAppContext(), place, b);
									else
										populateRecentlyAdded(Configuration.getAppContext(), place, b);
								}
							});
						}
						else if(item instanceof MovieView)
						{
							final MovieView movie = (MovieView)item;
							Bitmap img = DataAccess.getInstance().getBitmapFromMemCache(movie.getImgURL(), new Size(400, 400), 2);

							if(img == null)
								img = DataAccess.getInstance().getBitmapFromURL(movie.getImgURL(), CacheType.TWODAYS, new Size(400, 400), 2);

							final Bitmap b = img;

							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									populateMovieOfTheWeek(Configuration.getAppContext(), movie, b);
								}
							});
						}
						else if(item instanceof EventView)
						{
							final EventView event = (EventView)item;
							Bitmap img = DataAccess.getInstance().getBitmapFromMemCache(event.getImgURL(), new Size(400, 400), 2);

							if(img == null)
								img = DataAccess.getInstance().getBitmapFromURL(event.getImgURL(), CacheType.TWODAYS, new Size(400, 400), 2);

							final Bitmap b = img;

							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									populateEventOfTheWeek(Configuration.getAppContext(), event, b);
								}
							});
						}
					}
				}
			}
		});

		// displayWidget returns as soon as the thread starts, leaving the spinner visible until
		// the post runs.
		th.start();
    }

    private void stop(Context context)
    {
        // This intent carries only the action, like the one built in setUp, so together with
        // ALARM_ID it yields a PendingIntent that matches the alarm to cancel.
        Intent alarmIntent = new Intent(ACTION_AUTO_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    private void setUp(Context context)
    {
        Intent alarmIntent = new Intent(ACTION_AUTO_UPDATE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_ID, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts time since boot and does not wake the device; the first
        // broadcast comes one second from now and then every INTERVAL_MILLIS.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, INTERVAL_MILLIS, pendingIntent);
    }

	/**
	 * Fills every instance with a non-ad place under the recently added header, setting each
	 * view's visibility, text, image and tap action on a fresh layout.
	 */
	private void populateRecentlyAdded(Context context, PlaceView place, Bitmap img)
	{
		if(context != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for(int widgetId : allWidgetIds)
			{
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

				remoteViews.setViewVisibility(R.id.pbLoading, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.ivWidget, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.rlDetails, View.VISIBLE);

				String title = context.getResources().getString(R.string.widget_recent);
				remoteViews.setTextViewText(R.id.txtHeader, title);
				remoteViews.setTextViewText(R.id.txtTitle, place.getTitle());
				remoteViews.setTextViewText(R.id.txtSubtitle, place.getAddressRegion());

				// Stars and rating text are shown for places; populateEventOfTheWeek sets these
				// same views to GONE.
				remoteViews.setViewVisibility(R.id.ivstar1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar3, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar4, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar5, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtRating, View.VISIBLE);

				// All five start clear and the checks below fill a prefix: a rating of 3 fills
				// stars one to three and leaves four and five clear, and a rating below 1 leaves
				// all five clear.
				remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starclear);

				if(place.getRating() >= 1)
					remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starfilled);

				if(place.getRating() >= 2)
					remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starfilled);

				if(place.getRating() >= 3)
					remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starfilled);

				if(place.getRating() >= 4)
					remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starfilled);

				if(place.getRating() >= 5)
					remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starfilled);

				remoteViews.setTextViewText(R.id.txtRating, place.getReviewsCntText());

				remoteViews.setTextViewText(R.id.txtDescription, place.getDescription());
				remoteViews.setImageViewBitmap(R.id.ivWidget, img);

				try
				{		
					// The tap starts WhereLebService with a bundle: the WIDGETSTART ordinal as the
					// start command, the detail screen to open, the item itself as a Parcelable
					// and a ref string naming which widget content was tapped.
					Intent i = new Intent(context, WhereLebService.class);
					Bundle b = new Bundle();
					b.putInt("start", ServiceStartCmd.WIDGETSTART.ordinal());
					b.putString("target", "placedetails");
					b.putParcelable("item", place);
					b.putString("ref", "widgetrecently");

					i.putExtras(b);

					// Extras are not part of PendingIntent matching, so each widget has its own
					// slot by its id as the request code. FLAG_CANCEL_CURRENT replaces what that
					// widget's slot held and leaves the other widgets' taps working.
					PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.llParts, pendingIntent);
				}
				catch(Exception ex)
				{

				}

				// Any exception while building the tap action is swallowed, so the instance is
				// still updated, only without the tap action on llParts.
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}	

	/**
	 * Same layout and star logic as the place variants, but the subtitle is the genre and the
	 * rating text comes from getIMDBRating instead of a review count.
	 */
	private void populateMovieOfTheWeek(Context context, MovieView movie, Bitmap img)
	{
		if(context != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for(int widgetId : allWidgetIds)
			{
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

				remoteViews.setViewVisibility(R.id.pbLoading, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.ivWidget, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.rlDetails, View.VISIBLE);

				String title = context.getResources().getString(R.string.widget_movie);
				remoteViews.setTextViewText(R.id.txtHeader, title);
				remoteViews.setTextViewText(R.id.txtTitle, movie.getTitle());
				remoteViews.setTextViewText(R.id.txtSubtitle, movie.getGenre());

				remoteViews.setViewVisibility(R.id.ivstar1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar3, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar4, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar5, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtRating, View.VISIBLE);

				remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starclear);

				if(movie.getRating() >= 1)
					remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starfilled);

				if(movie.getRating() >= 2)
					remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starfilled);

				if(movie.getRating() >= 3)
					remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starfilled);

				if(movie.getRating() >= 4)
					remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starfilled);

				if(movie.getRating() >= 5)
					remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starfilled);
				
				// A rating of exactly 0 shows the generic no-ratings text; any other value is
				// shown through String.valueOf.
				if(movie.getIMDBRating() == 0)
				{
					String str = context.getResources().getString(R.string.generic_no_ratings);
					remoteViews.setTextViewText(R.id.txtRating, str);
				}
				else
					remoteViews.setTextViewText(R.id.txtRating, String.valueOf(movie.getIMDBRating()));

				remoteViews.setTextViewText(R.id.txtDescription, movie.getSummary());
				remoteViews.setImageViewBitmap(R.id.ivWidget, img);

				try
				{		
					Intent i = new Intent(context, WhereLebService.class);
					Bundle b = new Bundle();
					b.putInt("start", ServiceStartCmd.WIDGETSTART.ordinal());
					b.putString("target", "moviedetails");
					b.putParcelable("item", movie);
					b.putString("ref", "widgetmovie");

					i.putExtras(b);

					// Uses the same per-widget request code as populateRecentlyAdded, so each
					// instance keeps its own movie tap action.
					PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.llParts, pendingIntent);
				}
				catch(Exception ex)
				{

				}

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}

	/**
	 * Events carry no star rating, so the stars and rating text are set to GONE, which also frees
	 * their space in the layout; the subtitle is the title of the event's place.
	 */
	private void populateEventOfTheWeek(Context context, EventView event, Bitmap img)
	{
		if(context != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for(int widgetId : allWidgetIds)
			{
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

				remoteViews.setViewVisibility(R.id.pbLoading, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.ivWidget, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.rlDetails, View.VISIBLE);

				String title = context.getResources().getString(R.string.widget_event);
				remoteViews.setTextViewText(R.id.txtHeader, title);
				remoteViews.setTextViewText(R.id.txtTitle, event.getTitle());
				remoteViews.setTextViewText(R.id.txtSubtitle, event.getPlace().getTitle());

				remoteViews.setViewVisibility(R.id.ivstar1, View.GONE);
				remoteViews.setViewVisibility(R.id.ivstar2, View.GONE);
				remoteViews.setViewVisibility(R.id.ivstar3, View.GONE);
				remoteViews.setViewVisibility(R.id.ivstar4, View.GONE);
				remoteViews.setViewVisibility(R.id.ivstar5, View.GONE);
				remoteViews.setViewVisibility(R.id.txtRating, View.GONE);

				remoteViews.setTextViewText(R.id.txtDescription, event.getDescription());
				remoteViews.setImageViewBitmap(R.id.ivWidget, img);

				try
				{		
					Intent i = new Intent(context, WhereLebService.class);
					Bundle b = new Bundle();
					b.putInt("start", ServiceStartCmd.WIDGETSTART.ordinal());
					b.putString("target", "eventdetails");
					b.putParcelable("item", event);
					b.putString("ref", "widgetevent");

					i.putExtras(b);

					// Same per-widget request code as the other populate methods; the target and
					// ref values route the tap to event details.
					PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.llParts, pendingIntent);
				}
				catch(Exception ex)
				{

				}

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}	

	/**
	 * Matches populateRecentlyAdded except for the featured header string and the ref value
	 * widgetfeatured, so taps from the two kinds of place carry different ref values.
	 */
	private void populateFeatured(Context context, PlaceView place, Bitmap img)
	{
		if(context != null)
		{
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), WidgetProvider.class.getName());
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for(int widgetId : allWidgetIds)
			{
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

				remoteViews.setViewVisibility(R.id.pbLoading, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.ivWidget, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.rlDetails, View.VISIBLE);

				String title = context.getResources().getString(R.string.widget_featured);
				remoteViews.setTextViewText(R.id.txtHeader, title);
				remoteViews.setTextViewText(R.id.txtTitle, place.getTitle());
				remoteViews.setTextViewText(R.id.txtSubtitle, place.getAddressRegion());

				remoteViews.setViewVisibility(R.id.ivstar1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar3, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar4, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.ivstar5, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtRating, View.VISIBLE);

				remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starclear);
				remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starclear);

				if(place.getRating() >= 1)
					remoteViews.setImageViewResource(R.id.ivstar1, R.drawable.starfilled);

				if(place.getRating() >= 2)
					remoteViews.setImageViewResource(R.id.ivstar2, R.drawable.starfilled);

				if(place.getRating() >= 3)
					remoteViews.setImageViewResource(R.id.ivstar3, R.drawable.starfilled);

				if(place.getRating() >= 4)
					remoteViews.setImageViewResource(R.id.ivstar4, R.drawable.starfilled);

				if(place.getRating() >= 5)
					remoteViews.setImageViewResource(R.id.ivstar5, R.drawable.starfilled);

				remoteViews.setTextViewText(R.id.txtRating, place.getReviewsCntText());

				remoteViews.setTextViewText(R.id.txtDescription, place.getDescription());
				remoteViews.setImageViewBitmap(R.id.ivWidget, img);

				try
				{		
					Intent i = new Intent(context, WhereLebService.class);
					Bundle b = new Bundle();
					b.putInt("start", ServiceStartCmd.WIDGETSTART.ordinal());
					b.putString("target", "placedetails");
					b.putParcelable("item", place);
					b.putString("ref", "widgetfeatured");

					i.putExtras(b);

					// As in the other populate methods, the widget id as request code keeps one
					// tap slot per instance.
					PendingIntent pendingIntent = PendingIntent.getService(context, widgetId, i, PendingIntent.FLAG_CANCEL_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.llParts, pendingIntent);
				}
				catch(Exception ex)
				{

				}

				appWidgetManager.updateAppWidget(widgetId, remoteViews);
			}
		}
	}
}
