/*
 * Base activity giving screens a shared header and common helpers: creation records a page view
 * named after the class and restores shared DataAccess state from a saved bundle, each resume asks
 * WhereLebService to run its startup update, and finish clears pending list and details workers.
 * Header views are looked up lazily on the first header call, so subclasses must set their content
 * view before calling any IHeader method. Subclasses supply only the bundle hooks, which run after
 * the shared state is handled.
 */
package com.alridor.android.whereleb.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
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

public abstract class WhereLebActivity extends Activity implements IHeader {
	/**
	 * Created in onCreate, so it posts to the main thread; restoreState also passes it to
	 * Configuration.LoadConfig.
	 */
	protected Handler handler = null;
	private ProgressBar headerPbLoading = null;
	private ImageView headerIvShare = null;
	private Button headerButton = null;
	private TextView headerTxtTitle = null;
	private ImageView logo = null;
	/**
	 * Overlay menu toggled from the share icon; stays null when the layout has no rlMenu, which
	 * disables both that toggling and the back-key handling.
	 */
	private View rlMenu = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back closes the open overlay menu and returns true so the activity stays open; any other
        // key or state falls through to the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK)  && rlMenu!=null && rlMenu.getVisibility()==View.VISIBLE) {
    		rlMenu.setVisibility(View.GONE);
        }else {
        	result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);
        }
        
        // Every screen except SearchResults logs a page view named "/" followed by its simple
        // class name.
        if(getClass().getSimpleName().compareTo("SearchResults")!=0) {
        	StringBuilder sb = new StringBuilder("/");
            sb.append(getClass().getSimpleName());
            if(DataAccess.getInstance().getGoogleTracker() != null) {            
	        	try {
	        		DataAccess.getInstance().getGoogleTracker().trackPageView(sb.toString());  
	        	}catch (Exception e) {
	        		// Only one retry is made; if it also throws, the page view is lost with no
	        		// error shown.
	        		try {
	        			/*
	        			 * Retry after starting a new tracking session.
	        			 */
	        			DataAccess.getInstance().getGoogleTracker().startNewSession(Configuration.googleAnalyticsUA, getApplicationContext());
	        			DataAccess.getInstance().getGoogleTracker().trackPageView(sb.toString());
	        		} catch (Exception e2) {}
	        	}
            }
        }
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Runs on each resume, not only at launch, so the service's non-forced UI update is
    	// requested whenever a screen returns to the foreground.
    	startDataService();
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }
	
	@Override
	public void finish() {
		try {
			// Queued display-list and details work is dropped before closing; exceptions here are
			// swallowed so super.finish still runs.
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DISPLAYLIST);
			DataAccess.getInstance().getThreadManager().clearWorkers(ThreadManager.WorkerType.DETAILS);
		} catch (Exception e) {}
		super.finish();
	}
    
    /**
     * Subclass hooks: restoreInstanceState runs after configuration, auth profile and address are
     * restored, saveInstanceState after they are written.
     */
    protected abstract void restoreInstanceState(Bundle savedInstanceState);
    protected abstract void saveInstanceState(Bundle outState);
    
    private void restoreState(Bundle savedInstanceState) {
    	DisplayMetrics metrics = new DisplayMetrics();		
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	// Configuration is reloaded first with the real display metrics and handler, unlike the
    	// service, which passes null for both.
    	Configuration.LoadConfig(metrics, getApplicationContext(), handler, true);
    	
        // Keys must match saveState; a profile that was never saved comes back null and is passed
        // on as is.
        AuthenticationProfile profile = savedInstanceState.getParcelable("authprofile");
        DataAccess.getInstance().setAuthenticationProfile(profile);		
        
		Address address = savedInstanceState.getParcelable("dataccessaddress");
        DataAccess.getInstance().setLocationAddress(address);	
        
        restoreInstanceState(savedInstanceState);
    }
    
    private void saveState(Bundle outState) {
        // The profile is written only when present, while the address is written even when null.
        if(DataAccess.getInstance().readAuthenticationProfile()!=null) {
        	outState.putParcelable("authprofile", DataAccess.getInstance().readAuthenticationProfile());
        }
        
        outState.putParcelable("dataccessaddress", DataAccess.getInstance().getLocationAddress());
        
        saveInstanceState(outState);
    }
    
    private void startDataService() {
		try {
			Intent serviceIntent = new Intent(this, WhereLebService.class);
            Bundle b = new Bundle();
    		// The service uses "start" as an index into ServiceStartCmd.values(), so the ordinal
    		// is sent; reordering that enum changes which command runs.
    		b.putInt("start", WhereLebService.ServiceStartCmd.SET_ALARM_ON_START.ordinal());
    		serviceIntent.putExtras(b);
    		startService(serviceIntent);
		}catch (Exception e) {}
    }
    
    /**
     * Any id missing from the current layout leaves its field null; calling this before
     * setContentView finds none of them.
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
     * Same tracking and single-retry path as onCreate, for names the subclass chooses.
     */
    protected void googleTrackPage(String pageName) {
    	if(DataAccess.getInstance().getGoogleTracker() != null) {            
        	try {
        		DataAccess.getInstance().getGoogleTracker().trackPageView(pageName);  
        	}catch (Exception e) {
        		try {
        			/*
        			 * Retry after starting a new tracking session.
        			 */
        			DataAccess.getInstance().getGoogleTracker().startNewSession(Configuration.googleAnalyticsUA, getApplicationContext());
        			DataAccess.getInstance().getGoogleTracker().trackPageView(pageName);
        		} catch (Exception e2) {}
        	}
        }
    }
    
    /**
     * message is a string resource id, not text; the only button cancels the dialog.
     */
    protected void displayErrorDialog(int message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		};
		
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		alertDialog.setIcon(R.drawable.iconsmall);
		alertDialog.setMessage(getResources().getString(message));
		alertDialog.setPositiveButton("OK", dialogClickListener);
		alertDialog.show();
	}
    
    /**
     * Same dialog as displayErrorDialog but with literal text.
     */
    protected void displayMessage(String mess) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.cancel();
		    }
		};
		
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		alertDialog.setIcon(R.drawable.iconsmall);
		alertDialog.setMessage(mess);
		alertDialog.setPositiveButton("OK", dialogClickListener);
		alertDialog.show();
	}
    
    /**
     * Indeterminate and cancelable; returned so the caller can dismiss it when its work ends.
     */
    protected ProgressDialog displayProgress(String mess) {
    	 ProgressDialog pDialog = new ProgressDialog(this);
		 pDialog.setIcon(R.drawable.iconsmall);
         pDialog.setMessage(mess);
         pDialog.setTitle(R.string.app_name);
         pDialog.setIndeterminate(true);
         pDialog.setCancelable(true);
         pDialog.show();
         
         return pDialog;
	}
    
    @Override
    public void showHeaderProgress() {
    	// headerPbLoading marks that the lookup ran; with no progress bar in the layout the lookup
    	// repeats every call and nothing changes.
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
		// Assumes the button, share icon and title exist whenever the progress bar does.
		if(headerPbLoading!=null) {
			headerPbLoading.setVisibility(View.VISIBLE);
			headerButton.setVisibility(View.GONE);
	    	headerIvShare.setVisibility(View.GONE);
	    	
	    	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)headerTxtTitle.getLayoutParams();
	    	// The title is anchored left of whichever control is visible by editing its existing
	    	// layout params in place.
	    	lParams.addRule(RelativeLayout.LEFT_OF, headerPbLoading.getId());
	    	// Selected state is what lets a title set to marquee ellipsizing scroll.
	    	headerTxtTitle.setSelected(true);
		}
    }
    
    @Override
    public void showHeaderShare() {
        if(headerPbLoading == null) {
    		getHeaderElements();
    	}
		if(headerPbLoading!=null) {
			headerPbLoading.setVisibility(View.GONE);
			headerButton.setVisibility(View.GONE);
	    	headerIvShare.setVisibility(View.VISIBLE);
	    	
	    	RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)headerTxtTitle.getLayoutParams();
	    	lParams.addRule(RelativeLayout.LEFT_OF, headerIvShare.getId());
	    	headerTxtTitle.setSelected(true);
	    	
	    	if(rlMenu!=null) {
	    		// Set on every call, replacing earlier listeners; a tap hides an open menu,
	    		// otherwise raises it above its siblings and fades it in over 130 ms.
	    		headerIvShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(rlMenu.getVisibility() == View.VISIBLE) {
			    			rlMenu.setVisibility(View.GONE);
			    		}else {
			    			rlMenu.bringToFront();
			    			
			    			Animation anim = AnimationUtils.loadAnimation(WhereLebActivity.this, R.anim.fadeinfast);
				    		anim.setDuration(130);
				    		rlMenu.setVisibility(View.VISIBLE);
				    		rlMenu.startAnimation(anim);
			    		}
					}
	    		});
	    		
	    		// A tap on the menu that no child handles closes it.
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
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
		if(headerPbLoading!=null) {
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
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
		if(headerPbLoading!=null) {
			headerPbLoading.setVisibility(View.GONE);
			// Unlike the other modes, the title keeps whatever LEFT_OF rule was set last.
			headerButton.setVisibility(View.GONE);
	    	headerIvShare.setVisibility(View.GONE);
		}
    }
    
    @Override
    public void setNoLogo() {
    	// Tests logo rather than headerPbLoading, so a layout with a logo but no progress bar
    	// still triggers the lookup.
    	if(logo == null) {
    		getHeaderElements();
    	}
    	logo.setVisibility(View.GONE);
    }
    
    @Override
    public ImageView getHeaderIVShare() {
    	// Each getter runs the same lazy lookup and returns null when the layout lacks that view.
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
    	return headerIvShare;
    }
    
    @Override
    public Button getHeaderButton() {
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
    	return headerButton;
    }
    
    @Override
    public ProgressBar getHeaderPBLoading() {
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
    	return headerPbLoading;
    }
    
    @Override
    public TextView getHeaderTitleView() {
    	if(headerPbLoading == null) {
    		getHeaderElements();
    	}
    	return headerTxtTitle;
    }
}
