package com.alridor.android.whereleb.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.WhereLebService;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ThreadManager;

/**
 * Base class for the WhereLeb map activities
 * Performs the necessary initializations during onCreate, then calls implemented methods that save/restore state
 *
 */
public abstract class WhereLebMapActivity extends FragmentActivity implements IHeader {

	protected Handler handler = null;
	private ProgressBar headerPbLoading = null;
	private ImageView headerIvShare = null;
	private Button headerButton = null;
	private TextView headerTxtTitle = null;
	private ImageView logo = null; 
	private View rlMenu = null;
	/**
	 * This is the entry passed to logDirectionsAction. It stays -1 unless a subclass sets it.
	 */
	protected int entryID = -1;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// make sure menu is closed
		boolean ret;
        // Back first closes an open overlay menu and consumes the key. Otherwise the default
        // handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && rlMenu != null && rlMenu.getVisibility() == View.VISIBLE) {
        	rlMenu.setVisibility(View.GONE);
        	ret = true;
        }
        else
        	ret = super.onKeyDown(keyCode, event);
        return ret;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler must exist before restoreState, which passes it to Configuration.LoadConfig.
		super.onCreate(savedInstanceState);
		
		// create message handler for the ui thread
		handler = new Handler();
		
		// if we are being re-created from a previous state
		if (savedInstanceState != null) {
			// get the state of the application
			restoreState(savedInstanceState);
		}
		
		// track the page under the activity's class name, except for SearchResults
		if (getClass().getSimpleName().compareTo("SearchResults") != 0) {
			// Only a class whose simple name is exactly "SearchResults" is skipped. Every other
			// subclass is tracked as "/" plus its name.
			StringBuilder sb = new StringBuilder("/"); sb.append(getClass().getSimpleName());
			// google analytics
			if (DataAccess.getInstance().getGoogleTracker() != null) {
				// On failure, a new session is started and the call retried once. A second failure
				// is ignored.
				try {
					// track the page view
					DataAccess.getInstance().getGoogleTracker().trackPageView(sb.toString());
				} catch(Exception e) {
					// start a new session, then try again
					try {
						DataAccess.getInstance().getGoogleTracker().startNewSession(Configuration.googleAnalyticsUA, this.getApplicationContext());
						// track the page view
						DataAccess.getInstance().getGoogleTracker().trackPageView(sb.toString());
					} catch(Exception ee) {
					}
				}
			}
		}
	}

	/**
	 * saves the current state of the application status
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)  
	{
		super.onSaveInstanceState(outState);
		// call function to save the current state of this activity
		// into the outgoing bundle
		saveState(outState);
	}

	/**
	 * Play services availability is checked on every resume, before super.onResume(). A failure
	 * only shows the error dialog with request code -1. Resume and the service start still
	 * continue.
	 */
	@Override
	public void onResume() {
		// make sure google play services are available, otherwise show the error dialog
		int availCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (availCode != ConnectionResult.SUCCESS) {
				 GooglePlayServicesUtil.getErrorDialog(availCode, this,-1).show();
			}
		
		super.onResume();
		
		// start the data service
		startDataService();
	}
	
	@Override
	public void finish() {
		// Workers are cleared before super.finish(). Exceptions are swallowed so finishing always
		// proceeds.
		try {
			// stop the threads in the threadmanager
			// so we do not keep adding/creating stuff for display when we are not there to display it!!
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DISPLAYLIST);
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DETAILS);
		} catch (Exception e) {
		
		}
		super.finish();
	}
	
	/**
	 * gets the state that we had when we were last destroyed - needs information from the previous
	 * state in order to restore it
	 * @param state
	 */
	private void restoreState(Bundle state) {
		// -------------------------------------------------------
		// load application state stuff into the dataaccess layer
		// -------------------------------------------------------
		
		
		/// initialize all static configuration values NOW
		// ask for the metrics so we can load the configuration data
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Configuration loads first, and the shared state is restored before restoreInstanceState
		// so subclasses see both.
		Configuration.LoadConfig(metrics, this.getApplicationContext(), handler, true);
		
		// authentication profile
		AuthenticationProfile authProfile = state.getParcelable("authprofile");
		DataAccess.getInstance().setAuthenticationProfile(authProfile);
		
		// (get the dataccess address - simple long/lat/timezone/citystatezip)
		Address dataAccessAddress = state.getParcelable("dataccessaddress");
		// Missing keys yield null, and the address is saved even when null.
		DataAccess.getInstance().setLocationAddress(dataAccessAddress);

		restoreInstanceState(state);
	}

	/**
	 * saves the current state of the application - called from onSaveInstanceState
	 * @param outState
	 */
	private void saveState(Bundle outState) {
		// ----------------------------------------------------------
		// save application state stuff into the incoming bundle
		// ----------------------------------------------------------
		
		// authorization profile stored in the singleton
		if (DataAccess.getInstance().readAuthenticationProfile() != null)
			outState.putParcelable("authprofile", DataAccess.getInstance().readAuthenticationProfile());
		
		// (SAVE the dataccess address - simple long/lat/timezone/citystatezip)
		// save our CURRENT address in the state saving
		outState.putParcelable("dataccessaddress", DataAccess.getInstance().getLocationAddress());
		
		// Subclass keys are written after the shared ones, so reusing those keys overwrites them.
		saveInstanceState(outState);
	}

	protected abstract void restoreInstanceState(Bundle state);
	protected abstract void saveInstanceState(Bundle outState);
	/*
	 * starts the data service, telling it to set its alarm
	 */
	private void startDataService() {
		try {
			Intent i = new Intent(this, WhereLebService.class);
			Bundle b = new Bundle();
			// The command travels as an enum ordinal, so reordering ServiceStartCmd changes its
			// meaning.
			b.putInt("start", WhereLebService.ServiceStartCmd.SET_ALARM_ON_START.ordinal());
			i.putExtras(b);
			
			this.startService(i);
		} catch(Exception e) {
		}
	}

	/**
	 * Any of these is null if the layout lacks that ID. headerPbLoading stands for the whole set.
	 */
	private void getHeaderElements() {
		rlMenu = findViewById(R.id.rlMenu);
		headerPbLoading = (ProgressBar)findViewById(R.id.pbLoading);
		headerButton = (Button)findViewById(R.id.btn);
		headerIvShare = (ImageView)findViewById(R.id.ivShare);
		headerTxtTitle = (TextView)findViewById(R.id.txtTitle);
		logo = (ImageView)findViewById(R.id.ivLogo);

	}
	
	/**
	 * display a progress dialog while waiting for something (like an async task) to process
	 * @param message
	 * @return
	 */
	protected ProgressDialog displayProgress(String message) {
		// The caller owns the returned dialog and must dismiss it.
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setIcon(R.drawable.icon);
		pDialog.setMessage(message);
		pDialog.setTitle(R.string.app_name);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		return pDialog;
	}
	
	/**
	 * called when the user wants directions to the given place; opens google maps and logs the action
	 */
	protected void onGetDirections(float lat, float lon, String place) {
		// The URL is built as daddr=lat,lon (name). E.g. lat 33.9, lon 35.5 and place "Cafe
		// (Hamra)" give daddr=33.9,35.5 (Cafe). A place without "(" is used whole and untrimmed.
		// The name is URL-encoded but for its spaces, so "&", "#" or "?" in it stay part of daddr.
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("http://maps.google.com/maps?");
			sb.append("daddr="); sb.append(String.valueOf(lat)); sb.append(",");sb.append(String.valueOf(lon));
			sb.append(" (");
			// pass the place name (without any parenthesized suffix) so it gets shown as the title on the turn by turn
			int nIndex = place.indexOf("(");
			String sName = (nIndex == -1) ? place : place.substring(0, nIndex).trim();
			sb.append(Uri.encode(sName, " "));
			sb.append(")");
			Uri u = Uri.parse(sb.toString());
			Intent i = new Intent(android.content.Intent.ACTION_VIEW,u);
			// The explicit component pins the maps app. If it is not installed, or place is null,
			// the exception is swallowed and nothing opens.
			i.setClassName("com.google.android.apps.maps",  
			                        "com.google.android.maps.MapsActivity"); 
			startActivity(i);
		} catch (Exception e) {
		}

		// Logging runs whether or not the launch succeeded, on its own thread off the UI thread.
		// entryID is read when that thread runs.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DataAccess.getInstance().logDirectionsAction(entryID);
			}});
		t.start();
	}
	
    @Override
	public void showHeaderProgress() {
		// If the layout has no pbLoading, the lookup repeats on each call and nothing changes. The
		// button, share icon and title are assumed present when it exists.
		if (headerPbLoading == null)
			getHeaderElements();
		if (headerPbLoading != null) {
			headerPbLoading.setVisibility(View.VISIBLE);
			headerButton.setVisibility(View.GONE);
			headerIvShare.setVisibility(View.GONE);
			
			// keep the title left of the visible header item
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)headerTxtTitle.getLayoutParams();
			lParams.addRule(RelativeLayout.LEFT_OF, headerPbLoading.getId());
			// Selecting the title lets it scroll as a marquee when its layout uses that ellipsize
			// mode.
			headerTxtTitle.setSelected(true);
		}
	}

	@Override
	public void showHeaderShare() {
		if (headerPbLoading == null)
			getHeaderElements();
		if (headerPbLoading != null) {
			headerPbLoading.setVisibility(View.GONE);
			headerButton.setVisibility(View.GONE);
			headerIvShare.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)headerTxtTitle.getLayoutParams();
			lParams.addRule(RelativeLayout.LEFT_OF, headerIvShare.getId());
			headerTxtTitle.setSelected(true);
			
			// The listeners are only wired when a menu exists. Each call replaces the earlier
			// ones.
			if (rlMenu != null) {
				headerIvShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Animation a = AnimationUtils.loadAnimation(WhereLebMapActivity.this, R.anim.fadeinfast);
						// 130 ms overrides the animation resource's duration.
						a.setDuration(130);
						rlMenu.setVisibility(View.VISIBLE);
						rlMenu.startAnimation(a);
					}
				});
				
				rlMenu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rlMenu.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void showHeaderButton() {
		if (headerPbLoading == null)
			getHeaderElements();
		if (headerPbLoading != null) {
			headerPbLoading.setVisibility(View.GONE);
			headerButton.setVisibility(View.VISIBLE);
			headerIvShare.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)headerTxtTitle.getLayoutParams();
			lParams.addRule(RelativeLayout.LEFT_OF, headerButton.getId());
			headerTxtTitle.setSelected(true);
		}
	}

	@Override
	public void showHeaderNone() {
		if (headerPbLoading == null)
			getHeaderElements();
		// The title's LEFT_OF rule stays as the last show call left it.
		if (headerPbLoading != null) {
			headerPbLoading.setVisibility(View.GONE);
			headerButton.setVisibility(View.GONE);
			headerIvShare.setVisibility(View.GONE);
		}
	}
    
    @Override
    public void setNoLogo() {
    	if (logo == null)
    		getHeaderElements();
    	logo.setVisibility(View.GONE);
    }
    
	/**
	 * These getters return null when the layout lacks the view.
	 */
	@Override
	public ImageView getHeaderIVShare() {
		if (headerPbLoading == null) getHeaderElements();
		return headerIvShare;
	}

	@Override
	public Button getHeaderButton() {
		if (headerPbLoading == null) getHeaderElements();
		return headerButton;
	}

	@Override
	public ProgressBar getHeaderPBLoading() {
		if (headerPbLoading == null) getHeaderElements();
		return headerPbLoading;
	}

	@Override
	public TextView getHeaderTitleView() {
		if (headerPbLoading == null) getHeaderElements();
		return headerTxtTitle;
	}
}
