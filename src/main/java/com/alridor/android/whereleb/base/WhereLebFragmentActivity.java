package com.alridor.android.whereleb.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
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

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.WhereLebService;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.ThreadManager;

/**
 * Base class for the WhereLeb activities
 * Performs the necessary initializations during onCreate, then calls implemented methods that save/restore state
 *
 */
public abstract class WhereLebFragmentActivity extends FragmentActivity implements IHeader {

	protected Handler handler = null;
	private ProgressBar headerPbLoading = null;
	private ImageView headerIvShare = null;
	private Button headerButton = null;
	private TextView headerTxtTitle = null;
	private ImageView logo = null; 
	private View rlMenu = null;
	
	/**
	 * Back first closes an open overlay menu and consumes the key, so the activity is not left
	 * while the menu shows. Any other key, or a missing or hidden menu, gets the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		// make sure menu is closed
		boolean ret;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && rlMenu != null && rlMenu.getVisibility() == View.VISIBLE) {
        	rlMenu.setVisibility(View.GONE);
        	ret = true;
        }
        else
        	ret = super.onKeyDown(keyCode, event);
        return ret;
	}
	
	
	/**
	 * The handler must exist before restoreState runs, because restoreState passes it to
	 * Configuration.LoadConfig. Creating it later would hand over null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create message handler for the ui thread
		handler = new Handler();
		
		// if we are being re-created from a previous state
		if (savedInstanceState != null) {
			// get the state of the application
			restoreState(savedInstanceState);
		}
		
		// track the page under the activity's class name
		StringBuilder sb = new StringBuilder("/"); sb.append(getClass().getSimpleName());
		// google analytics
		if (DataAccess.getInstance().getGoogleTracker() != null) {
			// The page name is "/" plus the simple class name, e.g. "/Details" for a subclass
			// named Details. A failed track call starts a new session and retries once. A second
			// failure is ignored, so analytics never stops creation.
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
	 * This runs on every resume, not just the first, so the service gets the start command each
	 * time the activity comes back to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// start the data service
		startDataService();
	}
	
	@Override
	public void finish() {
		// Both worker kinds are cleared before super.finish(). Any exception here is swallowed, so
		// finishing always proceeds.
		try {
			// stop the threads in the threadmanager
			// so we do not keep adding/creating stuff for display when we are not there to display it!!
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DISPLAYLIST);
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DETAILS);
		} catch (Exception e) {
		
		}
		super.finish();
	}
	// ------------
	// methods
	// ------------

	/**
	 * display a progress dialog while waiting for something (like an async task) to process
	 * @param message
	 * @return
	 */
	protected ProgressDialog displayProgress(String message) {
		// The caller owns the returned dialog and must dismiss it. The user can also cancel it
		// with back, since it is cancelable.
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setIcon(R.drawable.iconsmall);
		pDialog.setMessage(message);
		pDialog.setTitle(R.string.app_name);
		pDialog.setIndeterminate(true);
		pDialog.setCancelable(true);
		pDialog.show();
		return pDialog;
	}
	
	/**
	 * OK only cancels the dialog, and no result reaches the caller.
	 */
	protected void displayMessage(String mess) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        // Setting Dialog Icon and Message
        alertDialog.setIcon(R.drawable.iconsmall);
        alertDialog.setMessage(mess);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {    
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        };
        // Setting "OK" Btn
        alertDialog.setPositiveButton("OK",dialogClickListener);
        alertDialog.show();
	}
	
	/**
	 * This is the same dialog as displayMessage, with the text taken from a string resource ID.
	 */
	protected void displayErrorDialog(int resID) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	    
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.app_name));
        // Setting Dialog Icon and Message
        alertDialog.setIcon(R.drawable.iconsmall);
        alertDialog.setMessage(getResources().getString(resID));
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {    
            @Override
            public void onClick(DialogInterface dialog,int which) {
                dialog.cancel();
            }
        };
        // Setting "OK" Btn
        alertDialog.setPositiveButton("OK",dialogClickListener);
        alertDialog.show();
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
		// Configuration is loaded before the profile and address are put back. All of this happens
		// before restoreInstanceState, so subclasses restore against loaded configuration and the
		// shared DataAccess state.
		Configuration.LoadConfig(metrics, this.getApplicationContext(), handler, true);
		
		// authentication profile
		AuthenticationProfile authProfile = state.getParcelable("authprofile");
		// A missing key yields null, so a profile that was null when saved is restored as null.
		DataAccess.getInstance().setAuthenticationProfile(authProfile);
		
		// (get the dataccess address - simple long/lat/timezone/citystatezip)
		Address dataAccessAddress = state.getParcelable("dataccessaddress");
		// The address is saved even when null, so this may set a null address.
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
		
		// Shared state goes in before the subclass's. A subclass writing "authprofile" or
		// "dataccessaddress" would overwrite these values.
		saveInstanceState(outState);
	}

	/**
	 * Subclasses read and write their own keys here. restoreInstanceState is only called when a
	 * saved bundle exists.
	 */
	protected abstract void restoreInstanceState(Bundle state);
	protected abstract void saveInstanceState(Bundle outState);
	/*
	 * starts the data service, telling it to set its alarm
	 */
	private void startDataService() {
		try {
			Intent i = new Intent(this, WhereLebService.class);
			Bundle b = new Bundle();
			// The service gets the command as an enum ordinal, so reordering the ServiceStartCmd
			// constants changes which command this value selects. A failure to start is swallowed
			// and resume goes on.
			b.putInt("start", WhereLebService.ServiceStartCmd.SET_ALARM_ON_START.ordinal());
			i.putExtras(b);
			
			this.startService(i);
		} catch(Exception e) {
		}
	}

	/**
	 * Any of these is null if the current layout lacks that ID. They are looked up together, so
	 * one null check on headerPbLoading stands for the whole set.
	 */
	private void getHeaderElements() {
		rlMenu = findViewById(R.id.rlMenu);
		headerPbLoading = (ProgressBar)findViewById(R.id.pbLoading);
		headerButton = (Button)findViewById(R.id.btn);
		headerIvShare = (ImageView)findViewById(R.id.ivShare);
		headerTxtTitle = (TextView)findViewById(R.id.txtTitle);
		logo = (ImageView)findViewById(R.id.ivLogo);

	}
	
	protected void googleTrackPage(String pageName) {
		// google analytics
		if (DataAccess.getInstance().getGoogleTracker() != null) {
			try {
				// track the page view
				DataAccess.getInstance().getGoogleTracker().trackPageView(pageName);
			} catch(Exception e) {
				// start a new session, then try again
				try {
					DataAccess.getInstance().getGoogleTracker().startNewSession(Configuration.googleAnalyticsUA, this.getApplicationContext());
					// track the page view
					DataAccess.getInstance().getGoogleTracker().trackPageView(pageName);
				} catch(Exception ee) {
				}
			}
		}
	}
	
	@Override
	public void showHeaderProgress() {
		// headerPbLoading marks whether the lookup has run. If the layout has no pbLoading, the
		// lookup repeats on each call and nothing changes. When it exists, the button, share icon
		// and title are assumed present too.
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
			
			// The menu listeners are only wired when the layout has a menu. Each call replaces the
			// earlier listeners rather than adding more.
			if (rlMenu != null) {
				headerIvShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Animation a = AnimationUtils.loadAnimation(WhereLebFragmentActivity.this, R.anim.fadeinfast);
						// 130 ms overrides the duration given in the animation resource.
						a.setDuration(130);
						rlMenu.setVisibility(View.VISIBLE);
						rlMenu.startAnimation(a);
					}
				});
				
				// Tapping anywhere on the menu's own view hides it.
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

	// special methods
	@Override
	public void setNoLogo() {
		if (logo == null) getHeaderElements();
		logo.setVisibility(View.GONE);
	}
	
	/**
	 * These getters return null when the current layout lacks the view.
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
