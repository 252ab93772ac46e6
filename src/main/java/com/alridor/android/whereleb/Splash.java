/*
 * Launch screen that schedules a repeating broadcast alarm, loads display configuration, clears
 * one notification and then picks the next screen on a background thread. Optional "target" and
 * "item" extras name a screen to jump to. If the app is already marked running and a target is
 * given, that screen opens at once on its own. Otherwise the thread waits briefly, reseeds recent
 * search suggestions, and opens either the main screen (plus sign-in on first run) or the target
 * above the main screen. Both paths post the navigation to the UI handler and then finish this
 * activity.
 */
package com.alridor.android.whereleb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.DisplayMetrics;

import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PreferencesProvider;
import com.alridor.android.whereleb.data.WebResult;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.Date;

public class Splash extends Activity {

	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted from the
	 * worker thread run where startActivity and finish may be called.
	 */
	private Handler handler = new Handler();
	/**
	 * Null unless the launching intent carries a "target" extra; null means open the main screen.
	 */
	private String target = null;
	/**
	 * When non-null, the detail overload of startTargetScreen is used and this item is cast to the
	 * view type matching the target.
	 */
	private ItemView iView = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.activity_splashscreen);

		setAlarm();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Configuration.LoadConfig(metrics, getApplicationContext(), handler,
				true);

		cancelNotifications();

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				target = extras.getString("target");
				iView = extras.getParcelable("item");
			}
		}

		new Thread(new Runnable() {

			public void run() {

				final AuthenticationProfile profile = DataAccess.getInstance()
						.getAuthenticationProfile();
				// The profile is sent again through signUp only when birth is below -1 and the
				// corrected flag is 0. On success the flag becomes 1 in the profile and in
				// preferences, so later launches skip it. It runs on its own thread so navigation
				// does not wait for the network call.
				if (profile.getBirth() < -1L && profile.getCorrected()==0) {
					new Thread(new Runnable() {

						public void run() {
							WebResult.WebCode resultCode = DataAccess
									.getInstance()
									.signUp(profile.getFirstName(),
											profile.getLastName(),
											profile.getEmailAddress(), "",
											profile.getGender(),
											profile.getPhoneNumber(), profile.getBirth(),
											null);
							if (resultCode == WebResult.WebCode.SUCCESS){
								profile.setCorrected(1);
								DataAccess.getInstance().setPreference(PreferencesProvider.PreferenceType.PROFILECORRECTED, 1);
							}
						}
					}).start();
				}

				// A fresh open is one where the app is not already running
				final boolean freshOpen = !((Boolean) DataAccess
						.getInstance().getPreference(
								PreferencesProvider.PreferenceType.RUNNINGAPP));
				final Boolean isFirstRun = (Boolean) DataAccess.getInstance().getPreference(
								PreferencesProvider.PreferenceType.FIRSTRUN);

				// Example: app already running with target "movies" posts at once, skipping the
				// delay and history reseed, and opens the movie list without starting the main
				// screen beneath it.
				if (!freshOpen && target != null) {
					
					handler.post(new Runnable() {

						public void run() {
							boolean ret = false;
							if (target != null) {
								if (iView == null) {
									startTargetScreen(target, false);
								} else {
									startTargetScreen(target, false, iView);
								}
							} else if (!ret) {
								startMainScreen(isFirstRun);
							}
							finish();
						}
					});

				} else {

					// Cleared before navigating so the next launch is not a first run, while the
					// local isFirstRun keeps the old value and still shows sign-in this time.
					if (isFirstRun)
						DataAccess.getInstance().setPreference(
								PreferencesProvider.PreferenceType.FIRSTRUN, false);

					try {
						// Keeps the splash visible about 600 ms on a fresh open; an interruption
						// just ends the wait early.
						Thread.sleep(600);
					} catch (Exception e) {
					}

					handler.post(new Runnable() {

						public void run() {
							fillHistory();

							if (target == null) {
								startMainScreen(isFirstRun);
							} else {
								if (iView == null) {
									startTargetScreen(target, true);
								} else {
									startTargetScreen(target, true, iView);
								}
							}
							finish();
						}
					});
				}

			}

		}).start();
	}

	/**
	 * With openMain true the main screen is started first, so the target screen opens above it.
	 * Returns true if either screen was started. An unknown target with openMain false starts
	 * nothing.
	 */
	private boolean startTargetScreen(String target, boolean openMain) {

		boolean ret = false;

		if (openMain) {
			Intent mainIntent = new Intent(Splash.this, WhereLeb.class);
			startActivity(mainIntent);
			ret = true;
		}

		if (target !=null && target.compareTo("movies") == 0) {
			Configuration.startMoviesActivity(Splash.this, false);
			ret = true;
		} else if (target !=null && target.compareTo("events") == 0) {
			Configuration.startEventsActivity(Splash.this, false);
			ret = true;
		} else if (target !=null && target.compareTo("news") == 0) {
			Configuration.startNewsActivity(Splash.this, false);
			ret = true;
		} else if (target !=null && target.compareTo("gas") == 0) {
			Configuration.startGasActivity(Splash.this, false);
			ret = true;
		} 

		return ret;
	}

	/**
	 * Same as the list overload, but for detail targets. The item must be the view subclass for
	 * the target, for example a PlaceView for "placedetails".
	 */
	private boolean startTargetScreen(String target, boolean openMain, ItemView iView) {

		boolean ret = false;

		if (openMain) {
			Intent mainIntent = new Intent(Splash.this, WhereLeb.class);
			startActivity(mainIntent);
			ret = true;
		}

		if (target !=null && target.compareTo("placedetails") == 0) {
			Configuration.startPlaceDetailsActivity(Splash.this, false, (PlaceView)iView);
			ret = true;
		} else if (target !=null && target.compareTo("moviedetails") == 0) {
			Configuration.startMovieDetailsActivity(Splash.this, false, (MovieView)iView);
			ret = true;
		} else if (target !=null && target.compareTo("eventdetails") == 0) {
			Configuration.startEventDetailsActivity(Splash.this, false, (EventView)iView);
			ret = true;
		} 

		return ret;
	}
	
	private void startMainScreen(Boolean isFirstRun) {
		
		Intent mainIntent = new Intent(Splash.this, WhereLeb.class);
		startActivity(mainIntent);

		if (isFirstRun) {
			// Started after the main screen so sign-in appears on top and closing it returns to
			// the main screen.
			Intent intent = new Intent(this, SplashSignin.class);
			startActivity(intent);
		}
	}

	private void fillHistory() {
		try {

			// The authority must match the registered suggestions provider and the mode must match
			// the mode that provider was set up with, or the call throws and is swallowed below.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, "com.alridor.android.whereleb.data.RecentSuggestionsProvider",
					1);

			// History is cleared first so repeated fresh opens leave exactly these five entries
			// instead of adding more.
			suggestions.clearHistory();
			suggestions.saveRecentQuery("Shopping centers", null);
			suggestions.saveRecentQuery("Playgrounds", null);
			suggestions.saveRecentQuery("Beaches in jbeil", null);
			suggestions.saveRecentQuery("Jounieh nightlife", null);
			suggestions.saveRecentQuery("Beirut japanese restaurants", null);

		} catch (Exception e) {

		}

	}

	private void cancelNotifications() {
		try {
			NotificationManager nManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);
			// Removes the notification with this id if one is showing; any failure is ignored so
			// launch continues.
			nManager.cancel(7589);
		} catch (Exception e) {
		}
	}

	private void setAlarm() {
		Date currentDate = new Date();
		long currentTime = currentDate.getTime();

		Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
		// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so each launch
		// reschedules one alarm rather than adding another.
		PendingIntent pIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
										
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Fires first at the current time and then about every fifteen minutes, waking the device;
		// inexact timing lets the system batch deliveries.
		alarmManager.setInexactRepeating(
				AlarmManager.RTC_WAKEUP, currentTime,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pIntent);
	}
}
