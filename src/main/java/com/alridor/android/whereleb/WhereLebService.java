package com.alridor.android.whereleb;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.PreferencesProvider;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;

/**
 * Started with an int extra "start" holding a ServiceStartCmd ordinal. The work runs off the main
 * thread, and each handled path ends with stopSelf.
 */
public class WhereLebService extends Service {
	private DataAccess dAccess = null;
	
	/**
	 * Callers send ordinal() values, so reordering or inserting constants changes what values
	 * already in use mean. WhereLebActivity, for example, sends SET_ALARM_ON_START.ordinal().
	 */
	public enum ServiceStartCmd{
		ALL_DATA,
		ALL_DATA_ENFORCE,
		SET_ALARM_ON_START,
		SET_ALARM_ON_BOOT,
		NOTIFICATIONSTART,
		WIDGETSTART};
	
	@Override
	public void onStart(Intent intent, int startId){
		try {
			Bundle b = intent.getExtras();
			if(b != null) {
				// getInt returns 0 when "start" is absent. 0 maps to ALL_DATA.
				int  cmd = b.getInt("start");
				// Only the upper bound is checked. A negative value throws inside the try.
				if(ServiceStartCmd.values().length>cmd) {
					ServiceStartCmd sCmd = ServiceStartCmd.values()[cmd];
					if(sCmd == ServiceStartCmd.NOTIFICATIONSTART) {
						String target = b.getString("target"); 
						if(target!=null) {
							onNotificationClick(target);
						}	
					}else if(sCmd == ServiceStartCmd.WIDGETSTART) {
						String target = b.getString("target"); 
						if(target!=null) {
							onWidgetClick(target, intent);
						}
					}else if(sCmd == ServiceStartCmd.ALL_DATA) {
						performPeriodicUpdate(false, DataAccess.RequestType.SERVICE);
					}else if(sCmd == ServiceStartCmd.ALL_DATA_ENFORCE) {
						/*
						 * Forces a fresh download of all data.
						 */
						performPeriodicUpdate(true, DataAccess.RequestType.SERVICE);
					}else if(sCmd == ServiceStartCmd.SET_ALARM_ON_START) {
						/*
						 * Will be called each time an application starts.
						 */
						performPeriodicUpdate(false, DataAccess.RequestType.UI);
					}else if(sCmd == ServiceStartCmd.SET_ALARM_ON_BOOT) {
						/*
						 * Nothing to do here, the service just stops itself.
						 */
						stopSelf();
					}
				}else {
					stopSelf();
				}
			} else {
				stopSelf();
			}
		}catch(Exception e) {
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// Not restarted by the system after the process is killed, so onStart is not called again
		// for a restart.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override 
	public void onCreate() {
		Configuration.LoadConfig(null, getApplicationContext(), null, false);
		dAccess = DataAccess.getInstance();
	}
	
	@Override
	public void onDestroy() {}
	
	private void onDataDownloaded() {}
	private void onDataDownloadError() {}
	
	private void performPeriodicUpdate(final boolean enforce, final DataAccess.RequestType request) {
		/*
		 * Downloads the data off the main thread, then cleans the image cache and stops the service.
		 */
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A result of 1 means the data arrived and -1 means an error. Any other value
					// takes neither callback.
					int res = dAccess.getAllInfo(enforce, request);
					if(res==1) {
						onDataDownloaded();
					}else if(res==-1) {
						onDataDownloadError();
					}
				} finally {
					// Runs in finally so the service stops even if getAllInfo throws. Cleanup
					// errors are ignored so stopSelf is still reached.
					try {
						dAccess.performImageCacheCleanUp();
					}catch (Exception e) {}
					stopSelf();
				}
			}
		});
		th.start();
	}
	
	private void onWidgetClick(final String target, final Intent intent) {
		/*
		 * If the app is currently running (isRunningApp), after click on widget we will just start the activity,
		 * else we will start application.
		 */
		final android.os.Handler handler = new android.os.Handler();
		(new Thread(new Runnable() {
			@Override
			public void run() {
				DataAccess dAccess = DataAccess.getInstance();
				final boolean isRunningApp = (Boolean)dAccess.getPreference(PreferencesProvider.PreferenceType.RUNNINGAPP);
				/*
				 * getPreference is executed in this thread, the activity is started on the main thread.
				 */
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The parcelable under "item" must match target: PlaceView for
						// "placedetails", MovieView for "moviedetails", EventView for
						// "eventdetails".
						ItemView iView = intent.getExtras().getParcelable("item");
						if(!isRunningApp) {
							Configuration.startSplashScreen(getBaseContext(), target, true, iView);
						} else {
							if(target!=null && target.compareTo("placedetails")==0) {
								Configuration.startPlaceDetailsActivity(getBaseContext(), true, (PlaceView)iView);
							}else if(target!=null && target.compareTo("moviedetails")==0) {
								Configuration.startMovieDetailsActivity(getBaseContext(), true, (MovieView)iView);
							}else if(target!=null && target.compareTo("eventdetails")==0) {
								Configuration.startEventDetailsActivity(getBaseContext(), true, (EventView)iView);
							}
						}
						// Reached for every target, including unknown ones, so the service always
						// stops after the click.
						stopSelf();
					}
				});	
			}
		})).start();
	}
	
	private void onNotificationClick(final String target) {
		/*
		 * If the app is currently running (isRunningApp), after click on notification we will just start the activity,
		 * else we will start application.
		 */
		final android.os.Handler handler = new android.os.Handler();
		(new Thread(new Runnable() {
			@Override
			public void run() {
				DataAccess dAccess = DataAccess.getInstance();
				final boolean isRunningApp = (Boolean)dAccess.getPreference(PreferencesProvider.PreferenceType.RUNNINGAPP);
				/*
				 * getPreference is executed in this thread, the activity is started on the main thread.
				 */
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(!isRunningApp) {
							Configuration.startSplashScreen(getBaseContext(), target, true);
						} else {
							// An unknown target starts nothing when the app is running, but the
							// service still stops.
							if(target!=null && target.compareTo("movies")==0) {
								Configuration.startMoviesActivity(getBaseContext(), true);
							}else if(target!=null && target.compareTo("events")==0) {
								Configuration.startEventsActivity(getBaseContext(), true);
							}else if(target!=null && target.compareTo("news")==0) {
								Configuration.startNewsActivity(getBaseContext(), true);
							}else if(target!=null && target.compareTo("gas")==0) {
								Configuration.startGasActivity(getBaseContext(), true);
							}
						}
						stopSelf();
					}
				});	
			}
		})).start();
	}
}
