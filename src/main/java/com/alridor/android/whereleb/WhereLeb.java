/*
 * Runs the app's home screen. onCreate restores saved state, activates the install and registers
 * for push messages on background threads, and wires the menu, search box, address listener and
 * featured-item carousel. onResume then calls initialize, which picks the login or profile menu
 * entries, starts location probing and fills the carousel. Address callbacks write lat, lon and
 * location, and later menu and search actions read them to fill the Bundles they pass to detail
 * and result screens. Blocking work runs on plain threads or DataAccess workers. Their results
 * come back through handler, so views and fields are only changed on the UI thread.
 */
package com.alridor.android.whereleb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.alridor.android.whereleb.WhereLebService.ServiceStartCmd;
import com.alridor.android.whereleb.data.AuthenticationProfile;
import com.alridor.android.whereleb.data.Category;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.DataList;
import com.alridor.android.whereleb.data.LocationProvider.AddressListener;
import com.alridor.android.whereleb.data.PreferencesProvider.PreferenceType;
import com.alridor.android.whereleb.data.Region;
import com.alridor.android.whereleb.data.ThreadManager.WorkerType;
import com.alridor.android.whereleb.data.WebResult.WebCode;
import com.alridor.android.whereleb.detailsviews.CinemaDetails;
import com.alridor.android.whereleb.detailsviews.EventDetails;
import com.alridor.android.whereleb.detailsviews.MovieDetails;
import com.alridor.android.whereleb.detailsviews.PlaceDetails;
import com.alridor.android.whereleb.detailsviews.WebViewDetails;
import com.alridor.android.whereleb.lib.ExpandableSearchBox;
import com.alridor.android.whereleb.lib.ExpandableSearchBox.ISearchBox;
import com.alridor.android.whereleb.views.CinemaView;
import com.alridor.android.whereleb.views.EventView;
import com.alridor.android.whereleb.views.FeaturedItemView;
import com.alridor.android.whereleb.views.FeaturedItemView.FeaturedType;
import com.alridor.android.whereleb.views.ItemView;
import com.alridor.android.whereleb.views.ItemView.AdType;
import com.alridor.android.whereleb.views.MovieView;
import com.alridor.android.whereleb.views.PlaceView;
import com.alridor.android.whereleb.views.ReviewView;
import com.alridor.android.whereleb.views.TextImageView;
import com.alridor.android.whereleb.views.WhereLebMenu;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WhereLeb extends Activity {

	/**
	 * Latitude of the last address update. Zero means no fix yet: updateFeaturedItems and
	 * displayGoOutDoWhat test for 0 to decide whether to wait for a location.
	 */
	private float lat = 0;
	private float lon = 0;
	/**
	 * Status text such as "Near <feature> <admin area>", built in OnAddressUpdated. It stays null
	 * until the first address arrives, and callers then fall back to a placeholder string.
	 */
	private String location = null;
	/**
	 * Set only after the first successful web fetch of featured items. Until then
	 * displayFeaturedItems shows a single local placeholder page.
	 */
	private boolean isFeaturedFetched = false;
	/**
	 * Current carousel adapter. It is replaced wholesale, never edited, whenever a new non-empty
	 * featured list arrives.
	 */
	private FeaturedViewPagerAdapter adapter = null;
	/**
	 * Kept so onDestroy can unregister the same listener instance that setAddressListener
	 * registered.
	 */
	private AddressListener addressListener = null;
	private ViewPager viewPager = null;	
	/**
	 * Created when the activity is constructed on the main thread. Every Runnable posted to it
	 * therefore runs on the UI thread, which is how the background threads here hand results back
	 * to views.
	 */
	Handler handler = new Handler();
	/**
	 * Built once in setCarouselListener and handed to every FeaturedViewPagerAdapter.
	 * setCarouselListener must therefore run before displayFeaturedItems.
	 */
	private OnClickListener carouselClickListener = null;
	/**
	 * The list backing the current adapter. The carousel click handler indexes it with
	 * viewPager.getCurrentItem(). It stays null while only the local placeholder is shown, so
	 * clicks are ignored in that state.
	 */
	private ArrayList<FeaturedItemView> featured = null;
	/**
	 * Overlay menu panel. It may be null in layouts without one, and every use checks for that.
	 */
	private View rlMenu = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is handled in layers: an open overlay menu closes first, then an expanded search
        // box collapses. Only when neither applies does the default behaviour run. Returning true
        // stops the key from also finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	ExpandableSearchBox searchBox = (ExpandableSearchBox)findViewById(R.id.searchBox);
        	if(rlMenu != null && rlMenu.getVisibility() == View.VISIBLE) {
        		rlMenu.setVisibility(View.GONE);
    	        return true;
        	} else if(searchBox != null && searchBox.isExpanded() == true) {
        		searchBox.collapse();
    	        return true;
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Clears the RUNNINGAPP preference off the UI thread before finishing. onResume sets the same
     * preference to true, so the flag tracks whether this screen is in use.
     */
    @Override
    public void finish() {
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				DataAccess.getInstance().setPreference(PreferenceType.RUNNINGAPP, false);
			}
		}).start();
    	
    	super.finish();
    }

    /**
     * State is restored before setContentView because restoreState reloads Configuration, the
     * authentication profile and the address, which later setup reads. Each listener setup looks
     * up views, so all of them must come after the layout is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restore state?
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);
        }
        
        setContentView(R.layout.activity_main);

        /* register application */
        AuthenticationProfile currentProfile = DataAccess.getInstance().getAuthenticationProfile();
        // An unactivated profile is activated first, and push registration follows only when
        // activation returns WebCode.SUCCESS. An activated profile goes straight to registration.
        // Both paths run on a new thread because they call the network.
        if(currentProfile.isActivated() == false) {
        	new Thread(new Runnable() {
    			@Override
    			public void run() {
    				WebCode code = DataAccess.getInstance().activateApplication(); 
    				if(code == WebCode.SUCCESS) {
    		            regiterForPushNotification();
    				}
    			}
    		}).start();
        } else {
        	new Thread(new Runnable() {
    			@Override
    			public void run() {
    	            regiterForPushNotification();
    			}
    		}).start();
        }
        
        // Get started with Google Analytics tracking
        try {
        	// Analytics failures are swallowed so that tracking can never stop the screen from
        	// starting. The page view is recorded as "/" plus the simple class name, that is
        	// "/WhereLeb".
        	DataAccess.getInstance().getGoogleTracker().startNewSession(Configuration.googleAnalyticsUA, getApplicationContext());
        	DataAccess.getInstance().getGoogleTracker().setDispatchPeriod(30);
        } catch (Exception e) {
        }
        
        // Track the page view
        StringBuilder pageName = new StringBuilder("/");
        pageName.append(getClass().getSimpleName());
        DataAccess dAccess = DataAccess.getInstance();
        try {
        	dAccess.getGoogleTracker().trackPageView(pageName.toString());
		} catch (Exception e) {
		}
        
        /* hide button */
        final Button btn = (Button)findViewById(R.id.btn);
        // The generic button in the layout is not used on this screen and is hidden at once.
        btn.setVisibility(View.GONE);
        
        /* get menu */
        rlMenu = findViewById(R.id.rlMenu);
        
        /* listeners */
        setCarouselListener();
		// setCarouselListener has already assigned viewPager and carouselClickListener.
		// setAddressListener registers before onResume starts location probing, so the first
		// address update reaches it.
		setSearchListener();
		setAddressListener();
		setMainMenuListener();
		setContextMenuListener();
    }

    /**
     * The Bundle carries only the two parcelables written by saveState. onCreate hands the same
     * Bundle to restoreState on recreation.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
			
    	// NOTE: Do not call super.onSaveInstanceState(outState);
    	saveState(outState);
	}

    /**
     * Every result is first passed to fbAuthorizeSSO. Request code 100 is the MyPlaces screen,
     * started from ExecuteClick. When that screen returns RESULT_OK with result "search", the
     * search UI is opened after a 500 ms delay, through whichever search control the layout has.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	DataAccess.getInstance().fbAuthorizeSSO(requestCode, resultCode, data);
    	
    	if( requestCode == 100 ) {
    		if( resultCode == Activity.RESULT_OK ) {
    			Bundle extras = data.getExtras(); 
				String result = extras.getString("result");
				if(result.compareTo("search") == 0){
					// Posting with a delay gives the returning activity time to settle before the
					// search box expands or the fallback EditText is clicked.
					handler.postDelayed(new Runnable() {
    					@Override
    		            public void run() {
							ExpandableSearchBox searchBox = (ExpandableSearchBox)findViewById(R.id.searchBox);
							if(searchBox != null) {
								searchBox.expand();
							} else {
								EditText edtSearch = (EditText)findViewById(R.id.edtSearch);
								edtSearch.performClick();
							}
    					}
    				}, 500); 
				}
    		}
    	}
    }

    /**
     * onResume runs on every return to this screen, so each return re-marks the app as running,
     * re-reads the profile and restarts location probing. It also re-checks featured items,
     * restarts the data service and calls fbExtendToken.
     */
    @Override
	public void onResume() {
		super.onResume();
		
		// Mark app running indicator
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataAccess.getInstance().setPreference(PreferenceType.RUNNINGAPP, true);
			}
		}).start();
		
		// Initialize stuff.
		initialize(true);
		
		/* start data service */
		startDataService();
		
		/* extend token */
		DataAccess.getInstance().fbExtendToken();
	}
	
	/**
	 * Stops the analytics session and unregisters the home screen's address listener, ignoring
	 * failures. It then stops location probing, which initialize started.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stop Google analytics session
		try {
			DataAccess.getInstance().getGoogleTracker().stopSession();
			DataAccess.getInstance().unRegisterAddressListener(addressListener);
		} catch (Exception e) {
		}
		
		// Stop listening for location changes.
		DataAccess.getInstance().stopLocationProbing();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/* restore state */
    private void restoreState(Bundle state) {
		
    	// Configuration is reloaded from the current display metrics before anything else, because
    	// a recreated process may have lost it. The profile and address are then put back into the
    	// DataAccess singleton under the same keys saveState used.
    	final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Configuration.LoadConfig(metrics, getApplicationContext(), handler, true);
		
		// A Bundle written by saveState has no "authprofile" entry when no profile was readable
		// then, and getParcelable returns null in that case.
		AuthenticationProfile authProfile = state.getParcelable("authprofile");
		DataAccess.getInstance().setAuthenticationProfile(authProfile);
		
		Address dataAccessAddress = state.getParcelable("dataccessaddress");
    	DataAccess.getInstance().setLocationAddress(dataAccessAddress);
    }
	
	/* save state */
	private void saveState(Bundle outState) {
		/* save the authentication profile only if one is present */
		if(DataAccess.getInstance().readAuthenticationProfile() != null) {
			outState.putParcelable("authprofile", DataAccess.getInstance().readAuthenticationProfile());	
		}
		
		/* save address */
		outState.putParcelable("dataccessaddress", DataAccess.getInstance().getLocationAddress());
	}
	
	/**
	 * Runs on a background thread started in onCreate. It submits the UUID, then checks GCM device
	 * support and manifest entries; these checks throw when something is missing, and the catch
	 * ends the method quietly. A stored registration id is re-sent to the server. Otherwise a new
	 * GCM registration is requested with the configured sender id.
	 */
	private void regiterForPushNotification() {
		
		/* submit UUID */
		DataAccess.getInstance().submitUUID();
        
        /* Make sure the device has the proper dependencies.
         * check manifest has necessary GCM permissions
         */
        try {
	        GCMRegistrar.checkDevice(getApplicationContext());
	        GCMRegistrar.checkManifest(getApplicationContext());
	
	        /* Get GCM registration id */
	        String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
	
	        // Check if regid already presents
	        if (regId != null && !regId.equals("")) {
	        	
	            // Device is already registered on GCM
	            /* submit the GCM registration id */
	            Object activated = DataAccess.getInstance().submitGCM(regId);
	            // The id is saved as the GCM preference only when submitGCM returns a non-null
	            // result, so a failed submit leaves the preference as it was.
	            if(activated != null) {
					DataAccess.getInstance().setPreference(PreferenceType.GCM, regId);
	            }

	        } else {
	        	
	            /* Registration is not present, register now with GCM */   
	            GCMRegistrar.register(getApplicationContext(), Configuration.GCMSenderID);
	        }
	        
        } catch(final Exception ex) {
        	
        	/* Don't care */
        }
	}
	
	/**
	 * Starts WhereLebService with an int under "start" holding the ordinal of SET_ALARM_ON_START.
	 * Because the command travels as an ordinal, reordering the ServiceStartCmd constants would
	 * change which command the service sees.
	 */
	private void startDataService() {
		/* service */
		try {
			Intent i = new Intent(this, WhereLebService.class);
			Bundle b = new Bundle();
			b.putInt("start", ServiceStartCmd.SET_ALARM_ON_START.ordinal());
			i.putExtras(b);
			startService(i);
		} catch(Exception ex) {
		}
	}
	
	/* Main menu functionality */
	
	private void setMainMenuListener() {
		
		/* Carousel can be null */
		
		final WhereLebMenu gallery = (WhereLebMenu) findViewById(R.id.mnuCarousel);
		
		// Two layouts are supported: a scrolling WhereLebMenu carousel, or a fixed set of
		// TextImageView buttons. Either way, a click ends in ExecuteClick with a string resource
		// id that identifies the menu entry.
		if(gallery != null) {
			
			gallery.setTextImageAdapter();
			gallery.setBackgroundColor(Color.TRANSPARENT);
			gallery.setSelection(0x40000000);
			gallery.setOnItemClickListener(new OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        	// Only a click on the centred carousel item runs its action, so tapping a side
		        	// item does nothing here.
		        	if(gallery.isCenterView(v) == true) {
		        		ExecuteClick(id);
		        	}
		        }
		    });
		} else {
			
			// Each button carries its menu string resource id as an Integer tag. One shared
			// listener unboxes it and dispatches through ExecuteClick.
			final OnClickListener menuClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					final int id = (Integer) v.getTag();
					ExecuteClick(id);
				}
			};
			
	        TextImageView mnuNearMe = (TextImageView)findViewById(R.id.mnuNearMe);
	        mnuNearMe.setTag(R.string.nearme);
	        mnuNearMe.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuGoOut = (TextImageView)findViewById(R.id.mnuGoOut);
	        mnuGoOut.setTag(R.string.goout);
	        mnuGoOut.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuMovies = (TextImageView)findViewById(R.id.mnuMovies);
	        mnuMovies.setTag(R.string.movies);
	        mnuMovies.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuTVGuide = (TextImageView)findViewById(R.id.mnuTVGuide);
	        mnuTVGuide.setTag(R.string.tvguide);
	        mnuTVGuide.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuGasPrices = (TextImageView)findViewById(R.id.mnuGasPrices);
	        mnuGasPrices.setTag(R.string.gasprices);
	        mnuGasPrices.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuEvents = (TextImageView)findViewById(R.id.mnuEvents);
	        mnuEvents.setTag(R.string.events);
	        mnuEvents.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuNews = (TextImageView)findViewById(R.id.mnuNews);
	        mnuNews.setTag(R.string.news);
	        mnuNews.setOnClickListener(menuClickListener);
	        
	        TextImageView mnuMyPlaces = (TextImageView)findViewById(R.id.mnuMyPlaces);
	        mnuMyPlaces.setTag(R.string.myplaces);
	        mnuMyPlaces.setOnClickListener(menuClickListener);
			
		}
        
        /* set initial status image */
        ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
        // The status icon starts yellow. OnAddressUpdated turns it green and OnNoProviders turns
        // it red.
        ivStatus.setImageResource(R.drawable.yellow);
	}
	
	/* context menu */
	private void setContextMenuListener() {
		
		// The overlay exists only in some layouts. The menu icon toggles it, showing it with a 130
		// ms fade-in. Tapping the overlay or choosing About hides it again.
		if(rlMenu != null) {
			
			ImageView ivMenu = (ImageView)findViewById(R.id.ivMenu);
			ivMenu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(rlMenu.getVisibility() == View.VISIBLE) {
						rlMenu.setVisibility(View.GONE);
					} else {
						Animation anim = AnimationUtils.loadAnimation(WhereLeb.this, R.anim.fadeinfast);
				        anim.setDuration(130);
				        
				        rlMenu.setVisibility(View.VISIBLE);
						rlMenu.startAnimation(anim);
					}
				}
			});
			
			rlMenu.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rlMenu.setVisibility(View.GONE);
				}
			});
			
			/* about */
			TextView txtAbout = (TextView)findViewById(R.id.txtAbout);
			txtAbout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rlMenu.setVisibility(View.GONE);
					displayAbout();
				}
			});
		}
	}
	
	/* Login */
	
	private void setLoginListener() {
		
		// Shown for a profile whose subscriber id is -1: only the Login entry is visible and
		// clickable. Each click hides the overlay menu first, so it is closed when the user comes
		// back.
		final TextView txtAboutMe = (TextView)findViewById(R.id.txtAboutme);
		final TextView txtEditProfile = (TextView)findViewById(R.id.txtEditProfile);
		final TextView txtLogin = (TextView)findViewById(R.id.txtLogin);
		
		txtLogin.setVisibility(View.VISIBLE);
		txtEditProfile.setVisibility(View.GONE);
		txtAboutMe.setVisibility(View.GONE);
		
		/* click listeners */
		
		txtLogin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View arg0) {
				final RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				final Intent i = new Intent(getApplicationContext(), Login.class);
				startActivity(i);
			}
		});
	}
	
	private void setAboutMeListener() {
		
		// Used for a logged-in profile: Login is hidden and Edit profile and About me are shown.
		// Edit profile opens Signup with request code 1000. About me opens the user profile with
		// aboutme = 1.
		final TextView txtAboutMe = (TextView)findViewById(R.id.txtAboutme);
		final TextView txtEditProfile = (TextView)findViewById(R.id.txtEditProfile);
		final TextView txtLogin = (TextView)findViewById(R.id.txtLogin);
		
		txtLogin.setVisibility(View.GONE);
		txtEditProfile.setVisibility(View.VISIBLE);
		txtAboutMe.setVisibility(View.VISIBLE);
		
		/* click listeners */
		
		txtEditProfile.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View arg0) {
				final RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				final Intent i = new Intent(getApplicationContext(), Signup.class);
				startActivityForResult(i, 1000);
			}
		});
		
		txtAboutMe.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View arg0) {
				final RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);
				final Intent i = new Intent(getApplicationContext(), Activity_UserProfile.class);
        		final Bundle b = new Bundle();
        		b.putInt("aboutme", 1);
        		i.putExtras(b);
				startActivity(i);
			}
		});
	}
	
	/* Location functionality */
	
	private void setAddressListener() {
		
		// Long-lived listener for the home screen's status line. OnNoProviders clears the search
		// box's current-location entry and shows the red status. OnAddressUpdated inserts that
		// entry, stores lat and lon, and may rewrite the status text. OnEnded and
		// OnCurrentLocation are not used.
		addressListener = new AddressListener() {
			
			@Override
			public void OnNoProviders() {
				
				// Clear selected location.
				ExpandableSearchBox searchBox = (ExpandableSearchBox)findViewById(R.id.searchBox);
    			if(searchBox != null) {
    				searchBox.removeCurrentLocation();
    			}
    				
    				// The icon and text are changed inside a handler post because address
    				// callbacks are not assumed to run on the UI thread.
    				handler.post(new Runnable() {
						@Override
						public void run() {
							// Update status icon
							ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
							ivStatus.setImageResource(R.drawable.red);
							
							// Update status text.
							TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
							txtStatus.setText(R.string.locationservicesstatus);
						}	
    				});
			}

			@Override
			public void OnEnded() {
			}

			@Override
			public void OnCurrentLocation(Location loc) {
			}

			@Override
			public void OnAddressUpdated(Address address) {
		
				// A null address changes nothing, so the last known lat, lon and location text
				// stay in force.
				if(address != null) {

					final ExpandableSearchBox searchBox = (ExpandableSearchBox)findViewById(R.id.searchBox);
        			if(searchBox != null) {
        				searchBox.insertCurrentLocation();
        			}
        				handler.post(new Runnable() {
							@Override
							public void run() {
								
								/* Update status icon */
								ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
								ivStatus.setImageResource(R.drawable.green);
					    		
								/* Update location text.
								 * If location address is from last known location then dont display it.
								 */
					    		TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
					    		
					    		/* store */
					    		lat = (float) address.getLatitude();
					    		// The text is rewritten in every case except one: a location is
					    		// already shown, it does not mention "last known", and the new
					    		// feature name does mention "last known". A real address is thus
					    		// never replaced by a last-known one, while a last-known one is
					    		// replaced by anything that follows.
					    		lon = (float) address.getLongitude();
					    		
					    		/* construct location string based on addresses */
					    		if(location == null || location.contains("last known")
					    				|| address.getFeatureName() == null
					    				|| address.getFeatureName().contains("last known") == false) {
					    			
						    		final String featureName = Configuration.toArabicIfNeeded(address.getFeatureName());
						    		final String adminArea = Configuration.toArabicIfNeeded(address.getAdminArea());
						    		
						    		location = "Near " + featureName + " " + adminArea;
						    		txtStatus.setText(location);
					    		}
							}
        				});
				}
			}
		};
		
		// Register for address update
		DataAccess.getInstance().registerAddressListener(addressListener);		
	}
	
	/**
	 * With an ExpandableSearchBox, the menu content fades to half opacity while the box is open
	 * and fades back when it closes or a search runs. Layouts without the box use a non-focusable
	 * EditText, so a tap opens the system search instead of a keyboard.
	 */
	private void setSearchListener() {
		
		final ExpandableSearchBox searchBox = (ExpandableSearchBox)findViewById(R.id.searchBox);
		if(searchBox != null) {
			
			/* Animation for searchbox */
			
	    	searchBox.setSearchListener(new ISearchBox() {

				@Override
				public void onExpanded() {
					
					// fillAfter keeps the content at 0.5 alpha after the 400 ms fade, so it stays
					// dimmed until a later animation restores it.
					Animation animFadeOut = new AlphaAnimation(1f, 0.5f);
					animFadeOut.setFillAfter(true);
					animFadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
					animFadeOut.setFillAfter(true);
					animFadeOut.setDuration(400);
					
					RelativeLayout rlMenuContent = (RelativeLayout)findViewById(R.id.rlMenuContent);
					rlMenuContent.startAnimation(animFadeOut);
				}

				@Override
				public void onCollapsed() {
					/* Dont care */
				}

				@Override
				public void onSearch(final String find, final int findID, final Region region) {
					
					// SearchResults starts only in onAnimationEnd, so the fade back to full
					// opacity finishes before the new screen covers it.
					Animation animFadeIn = new AlphaAnimation(0.5f, 1f);
					animFadeIn.setFillAfter(true);
					animFadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
					animFadeIn.setFillAfter(true);
					animFadeIn.setDuration(400);
					animFadeIn.setAnimationListener(new AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							/* Execute actual search */
					        final Intent i = new Intent(getApplicationContext(), SearchResults.class);
					        i.setAction(Intent.ACTION_SEARCH);
							final Bundle b = new Bundle();
							// SearchResults always gets a location string, a placeholder when no
							// address has been resolved. lat and lon may still be 0 in that case.
							if(location != null && location.length() != 0) {
								b.putString("location", location);
							} else {
								b.putString("location", "Location address unavailable!");
							}
							
							/* put location */
							b.putFloat("lat", lat);
							b.putFloat("lon", lon);
							
							/* put search term */
							b.putString("find", find.trim());
							b.putInt("findid", findID);
							b.putParcelable("near", region);
							
							i.putExtras(b);
							startActivity(i);
						}
					});
					
					RelativeLayout rlMenuContent = (RelativeLayout)findViewById(R.id.rlMenuContent);
					rlMenuContent.startAnimation(animFadeIn);
				}

				@Override
				public void onCollapsing() {
					
					// Collapsing uses a shorter 250 ms accelerating fade back to full opacity.
					Animation animFadeIn = new AlphaAnimation(0.5f, 1f);
					animFadeIn.setFillAfter(true);
					animFadeIn.setInterpolator(new AccelerateInterpolator());
					animFadeIn.setFillAfter(true);
					animFadeIn.setDuration(250);
					
					RelativeLayout rlMenuContent = (RelativeLayout)findViewById(R.id.rlMenuContent);
					rlMenuContent.startAnimation(animFadeIn);
				}
			});
		} else {
			
			final EditText edtSearch = (EditText)findViewById(R.id.edtSearch);
			if(edtSearch != null) {
				// Turning off both kinds of focus stops the field from taking keyboard input, so
				// every tap reaches the click listener.
				edtSearch.setFocusable(false);
				edtSearch.setFocusableInTouchMode(false);
				edtSearch.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onSearchRequested();
					}
				});
			}
		}
	}
	
	private void setCarouselListener() {
		
		// Sizes the pager so neighbouring pages show beside the current one. The margin is minus
		// (screen width minus 230 dp) plus 20 dp. For example, a 1080 px wide screen at density 3
		// gives 230 dp = 690 px and 20 dp = 60 px, so diff = 390 and the page margin is -330 px.
		viewPager = (ViewPager)findViewById(R.id.viewpager);
		
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		final int width = metrics.widthPixels;
		
		int mh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());
		int diff = width - mh;
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		
		viewPager.setPageMargin(-diff + margin);
		
		
		/* click listener */
		carouselClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// No click is acted on while only the local placeholder is shown, because featured
				// stays null until the first fetched list is installed.
				if(featured == null) return;
				
				final int index = viewPager.getCurrentItem();
				if(index >= 0) {
					// featured and the adapter are always replaced together, so the pager index
					// lines up with this list.
					final FeaturedItemView fItem = featured.get(index);
					if(fItem != null) {
					
						handleFeaturedItemClick(fItem); // FEATURED click event
					}
				}
			}
		};		
	}
	
	private void setCarouselPageChanged() {
		 
	}	
	
	/**
	 * Run from every onResume. The profile decides between the login and about-me menu entries.
	 * Location probing starts when asked, and the featured carousel is shown or re-checked.
	 */
	private void initialize(boolean doGetLocation) {

    	/* set PROFILE listener */
    	AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
    	if(profile.getSubscriberID() == -1) {
    		setLoginListener();
    	} else {
    		setAboutMeListener();
    	}
		
		/* get location */
		if(doGetLocation == true) {
			
			// Start listening for location changes.
			StartGettingLocation();
		}

        /* manage featured items. */
        displayFeaturedItems();
	}
	
	private void handleAdClick(final ItemView o) {			
		if(o.getAdType() == AdType.ITEM) {
			
			try {
			
				final PlaceView pView = (PlaceView) o.getAdItemView();
				handlePlaceClick(pView, "advertisement|carousel");
				
			}catch (Exception e) {
				/* Don't care. */
			}
		} else if(o.getAdType() == AdType.EVENT) {
			try {
				
				final EventView eView = (EventView) o.getAdItemView();
				handleEventClick(eView);
				
			}catch (Exception e) {
				/* Don't care. */
			}
		} else if(o.getAdType() == AdType.MOVIE) {
			
			try {
				
				final MovieView mView = (MovieView) o.getAdItemView();
				handleMovieClick(mView);
				
			} catch (Exception e) {
				/* Don't care. */
			}
		} else if(o.getAdType() == AdType.WEB ) {
			try {
				/* Open web link */
				String url = o.getAdWebLink();
				if(url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
					    url = "http://" + url;
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			} catch (final Exception e) {
			}
		} else if(o.getAdType() == AdType.INSIDEWEB ) {
			try {
				/* Open inside web link */
				String url = o.getAdWebLink();
				if(url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
					    url = "http://" + url;
					final Intent i = new Intent(getApplicationContext(), WebViewDetails.class);
					final Bundle b = new Bundle();
					b.putString("title", o.getAdTitle());
					b.putString("link", url);
					i.putExtras(b);
					startActivity(i);
				}
			} catch (final Exception e) {
			}
		} else if(o.getAdType() == AdType.RICH) {
			try {
				/* Open web link */
				String url = o.getAdWebLink();
				if(url != null) {
					if (!url.startsWith("http://") && !url.startsWith("https://"))
					    url = "http://" + url;
					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			} catch (final Exception e) {
			}
		}
	}
	
	/**
	 * A place whose category equals "cinemas", ignoring case under Locale.US, is wrapped in a
	 * CinemaView and sent to CinemaDetails. Any other place, including one with a null category,
	 * goes to PlaceDetails. The referral string travels under "ref" either way.
	 */
	private void handlePlaceClick(final PlaceView pView, String referral) { 
		
		Intent i = null;
		final Bundle b = new Bundle();
		
		if(pView.getCategory() != null && pView.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0) {
			CinemaView cView = new CinemaView(pView);
			b.putParcelable("cinema", cView);
			i = new Intent(getApplicationContext(), CinemaDetails.class);
		} else {
			b.putParcelable("business", pView);
			i = new Intent(getApplicationContext(), PlaceDetails.class);
		}
		
		b.putString("ref", referral);
		i.putExtras(b);
		startActivity(i);
	}
	
	private void handleMovieClick(final MovieView mView) { 

		/* Execute movies click */
		final Intent i = new Intent(getApplicationContext(), MovieDetails.class);
		final Bundle b = new Bundle();
		
		b.putParcelable("movie", mView);
		i.putExtras(b);
		// Started for a result with request code 1. onActivityResult acts only on code 100, so
		// this result reaches only fbAuthorizeSSO.
		startActivityForResult(i, 1);
	}
	
	private void handleEventClick(final EventView eView) {
		
		/* Execute events click */
		final Intent i = new Intent(getApplicationContext(), EventDetails.class);
		final Bundle b = new Bundle();
		
		b.putParcelable("event", eView);
		i.putExtras(b);
		startActivity(i);
	}
	
	private void handleFeaturedItemClick(final FeaturedItemView fItem) {
		
		// A REVIEW with a real item id (not -1) opens the reviewed place. A minimal PlaceView is
		// built from the review's id, title and category, with no address and a 0,0 position, and
		// the same cinema or place rule as handlePlaceClick applies. A REVIEW without such an id
		// falls through to handleAdClick.
		if(fItem.getFeaturedType() == FeaturedType.REVIEW) {
			
			if(fItem.getItemView() != null && fItem.getItemView().getItemID() != -1) {
			
				/* Execute PLACE click */
				ReviewView rView = (ReviewView)fItem.getItemView();
				final Bundle b = new Bundle();
			
				PlaceView pView = new PlaceView(rView.getItemID(), rView.getReviewTitle(), null, null, 0f, 0f, rView.getPlaceCategory());
				
				Intent i = null;
				if(pView.getCategory() != null && pView.getCategory().toLowerCase(Locale.US).compareTo("cinemas") == 0) {
					CinemaView cView = new CinemaView(pView);
					b.putParcelable("cinema", cView);
					i = new Intent(getApplicationContext(), CinemaDetails.class);
				} else {
					b.putParcelable("business", pView);
					i = new Intent(getApplicationContext(), PlaceDetails.class);
				}
				
				b.putString("ref", "carousel");
				i.putExtras(b);
				startActivity(i);
			} else {
				
				/* Execute ad */
				handleAdClick(fItem);
			}
		} else if(fItem.getFeaturedType() == FeaturedType.IMAGE) {
			
			/* Execute ad */
			handleAdClick(fItem);
		} else if(fItem.getFeaturedType() == FeaturedType.FEEDBACK) {
			// The subject is URL-encoded for the mailto URI. If encoding fails the subject stays
			// empty and the mail is still offered. A missing mail app is ignored.
			final Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
			String subj = "";
			try {
				subj = URLEncoder.encode(getResources().getString(R.string.generic_feedback_subject), "UTF-8");
			} catch(final Exception e) {
			}
			final String uriText = "mailto:feedback@apphost.example?subject=" + subj;
			final Uri uri = Uri.parse(uriText);
			i.setData(uri);
			try {
			   startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (final android.content.ActivityNotFoundException ex) {
			}
		} else if(fItem.getFeaturedType() == FeaturedType.WRITEREVIEW) {
			onSearchRequested();
		} else if(fItem.getFeaturedType() == FeaturedType.TELLAFRIEND) {
			// Offers a plain-text share through a chooser. An ActivityNotFoundException is
			// swallowed, so a device with no share target just does nothing.
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Amazing Lebanese app!");
			i.putExtra(android.content.Intent.EXTRA_TEXT, "Check whereLeb mobile at http://www.apphost.example/mobile.php");
			try {
			   startActivity(Intent.createChooser(i, "Share whereLeb..."));
			} catch (final android.content.ActivityNotFoundException ex) {
			}
		}
	}
	
	/**
	 * The first call shows a one-page carousel built from a default FeaturedItemView, then fetches
	 * the real list on a new thread. Later calls only fetch and check shouldUpdate. In both paths
	 * the web result is applied through handler on the UI thread.
	 */
	private void displayFeaturedItems() {
		
		if( isFeaturedFetched == false ) {
			
			/* first time, display local carousel */
			ArrayList<FeaturedItemView> list = new ArrayList<FeaturedItemView>();
			final FeaturedItemView item = new FeaturedItemView();
			list.add(item);
			
			adapter = new FeaturedViewPagerAdapter(list, carouselClickListener);			
			viewPager.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			/* bring up the web based carousel and sync */
			new Thread(new Runnable() {
				@Override
				public void run() {
					final DataList dataList = DataAccess.getInstance().getFeaturedItems();
	
	        		/* set the new data */
	        		handler.post(new Runnable() {
	        			@Override
	                    public void run() {
	        				// A non-null list marks the fetch as done even when it is empty, but
	        				// only a non-empty list replaces the placeholder adapter. An empty
	        				// first result therefore leaves the placeholder in place while later
	        				// resumes take the else branch.
	        				if(dataList != null && dataList.getList() != null) {
	        					
	        					isFeaturedFetched = true;
	        					
	        					featured = (ArrayList<FeaturedItemView>) dataList.getList();
		                        if(featured.size() > 0) {
		                        	adapter = new FeaturedViewPagerAdapter(featured, carouselClickListener);
				                    viewPager.setAdapter(adapter);
				                    setCarouselPageChanged();
				                    adapter.notifyDataSetChanged();
				                    viewPager.setCurrentItem(0, true);
				        		}
		                        
		                        // shouldUpdate asks for a location-based refresh.
		                        // updateFeaturedItems fetches again using the current lat and lon.
		                        if(dataList.shouldUpdate() == true) {
		     		        	   updateFeaturedItems();
		     		        }		
	        				}	                        
	        			}	
	        		});
				}
			}).start();
		} else {
			/* Featured items already fetched; 
			 * refetch them if the data needs an update 
			 * */
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					/* set the new data */
        		    final DataList dataList = DataAccess.getInstance().getFeaturedItems();
	        		
	        		handler.post(new Runnable() {
	        			
	        			@Override
	                    public void run() {
	        				
	        				// Here the fetched list itself is not shown; it only decides whether
	        				// to request a location-based refresh.
	        				if(dataList != null && dataList.shouldUpdate() == true) {
	     		        	   updateFeaturedItems();
	        				}	
	        			}	
	        		});
				}
			}).start();
		}
	}
	
	/**
	 * When either coordinate is still 0, the refresh is delayed 1.5 s on a helper thread, giving
	 * an address update time to arrive. lat and lon are read again when the delayed Runnable runs,
	 * so they may still be 0 if no fix came in.
	 */
	private void updateFeaturedItems() {
		
		if(lat == 0 || lon == 0) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Thread.sleep(1500);
					} catch(Exception ex) {}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
			 				reFetchFeaturedItems(lat, lon);
						}
					});
				}
			}).start();
		} else {
			
			reFetchFeaturedItems(lat, lon);
		}
	}
	
	/**
	 * The coordinates are passed in as final parameters, so the worker thread uses the values
	 * captured at call time rather than reading the fields later. A null or empty result leaves
	 * the current carousel unchanged.
	 */
	private void reFetchFeaturedItems(final float latitude, final float longitude) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final DataList dataList = DataAccess.getInstance().updateFeaturedItems(latitude, longitude);
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(dataList != null && dataList.getList() != null) {
        					featured = (ArrayList<FeaturedItemView>) dataList.getList();
	                        
	        				if(featured.size() > 0) {
	                        	adapter = new FeaturedViewPagerAdapter(featured, carouselClickListener);
			                    viewPager.setAdapter(adapter);
			                    adapter.notifyDataSetChanged();
			                    viewPager.setCurrentItem(0, true);
			        		}
        				}
					}
				});
			}
		}).start();
	}
    
	/**
	 * id is a string resource id, taken from a menu button's tag or the carousel's item id. Gas
	 * prices, TV guide, My Places, Go out and Near me have their own flows. Any other id opens
	 * SearchResults with that id as "command"; movies, events and news also get a fixed title.
	 */
	private void ExecuteClick(long id) {
		
		if(id == R.string.gasprices) {
			/* Execute gasprice click */
			final Intent i = new Intent(this, GasInformation.class);
			final Bundle b = new Bundle();
			// The status text starts with "Near"; it is lowered to "near" for this screen, and a
			// fixed default is used when no address has been resolved.
			if(location != null && location.length() != 0) {
				b.putString("location", location.replace("Near", "near"));
			} else {
				b.putString("location", "near Beirut");
			}
			
			b.putFloat("lat", lat);
			b.putFloat("lon", lon);
			i.putExtras(b);
			startActivity(i);
		} else if(id == R.string.tvguide) {
			/* Execute TV Guide click */
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The favourite-channels preference is read off the UI thread, and TVGuide is
					// then started from the UI thread with the value, which may be null.
					final String fav = (String)DataAccess.getInstance().getPreference(PreferenceType.FAVORITECHANNELS);
					handler.post(new Runnable() {
						@Override 
						public void run() {
							final Intent i = new Intent(getBaseContext(), TVGuide.class);
							final Bundle b = new Bundle();
							b.putString("favoritechannels", fav);
							i.putExtras(b);
							startActivity(i);
						}
					});
				}
			}).start();
			
		} else if(id == R.string.myplaces) {
			
			// Without a profile, or with subscriber id -1, the user is sent to Login. Otherwise
			// MyPlaces starts with request code 100, whose "search" result onActivityResult
			// handles.
			final AuthenticationProfile profile = DataAccess.getInstance().getAuthenticationProfile();
			if(profile == null || profile.getSubscriberID() == -1) {
				
				/* Login profile */
				final Intent i = new Intent(getBaseContext(), Login.class);
				startActivity(i);
				
			} else {
				/* Execute MyPlaces click */
				final Intent i = new Intent(getBaseContext(), MyPlaces.class);
				startActivityForResult(i, 100);
			}
		} else if(id == R.string.goout) {
			displayGoOut();
		} else if(id == R.string.nearme) {
			// "Current Location" with id -1 is a marker region. displayDoWhat and
			// CategoriesAdapter test for this exact name to build nearby titles and to leave out
			// region extras.
			displayGoOutDoWhat(new Region("Current Location", -1), true);
		} else {
			
			/* Execute click */
			final Intent i = new Intent(this, SearchResults.class);
			final Bundle b = new Bundle();
			b.putInt("command", (int)id);
			if(location != null && location.length() != 0) {
				b.putString("location", location);
			} else {
				b.putString("location", "Location unavailable!");
			}
			
			/* based on id set title */
			if(id == R.string.movies) {
				b.putString("title", "Now Showing");
			} else if(id == R.string.events) {
				b.putString("title", "Featured events");
			} else if(id == R.string.news) {
				b.putString("title", "News sources");
			}
			
			i.putExtras(b);
			startActivity(i);
		}
	}
	
	private void StartGettingLocation() {
		
		// Start listening for location changes.
		DataAccess.getInstance().startLocationProbing();
	}
	
	private void displayGoOutDoWhat(final Region region, boolean isNearBy) {
		// With a fix already in lat and lon, the category dialog opens at once. Otherwise a
		// cancellable progress dialog is shown and a one-shot listener waits for an address, then
		// unregisters itself, closes the progress dialog and opens the categories.
		if(isNearBy == true) {
			
			// Near you
        	if(lat != 0 && lon != 0) {
        		displayDoWhat(R.string.nearme, region);
        	} else {
        		final ProgressDialog progress = displayProgress(R.string.status_waiting_for_location);
        	
        		/* store the listener to be able to unregister it after
            	 * the location co-ordinates are fetched
            	 */
            	final AddressListener listener = new AddressListener() {
            		
            		@Override
        			public void OnEnded() {
        				
            			// this is copied out because, inside the posted Runnable, this would name
            			// the Runnable and not the listener that must be unregistered.
            			final AddressListener thisListener = this;
        				handler.post(new Runnable() {
    						@Override
    						public void run() {
    							DataAccess.getInstance().unRegisterAddressListener(thisListener);
					            progress.dismiss();
    						}	
        				});
        			}

            		@Override
        			public void OnCurrentLocation(Location loc) {
            			/* Dont care */
        			}

            		@Override
        			public void OnAddressUpdated(Address address) {
        		
            			final AddressListener thisListener = this;
    					handler.post(new Runnable() {
    						@Override
    						public void run() {
    							DataAccess.getInstance().unRegisterAddressListener(thisListener);
					            progress.dismiss();
					            displayDoWhat(R.string.nearme, region);
    						}	
        				});
        			}
            		
            		// No provider means no address will come, so the user is offered the location
            		// settings screen.
            		@Override
        			public void OnNoProviders() {
        				
        				handler.post(new Runnable() {
    						@Override
    						public void run() {
    							displayNoLocationDialog();
    						}	
        				});
        			}
            	};
            	// The listener is registered before startLocationProbing, so an address produced
            	// by that probe finds it. Cancelling the progress dialog unregisters it, so a late
            	// address does not open the category dialog.
            	DataAccess.getInstance().registerAddressListener(listener);
            	
            	progress.setOnCancelListener(new OnCancelListener() {
						
					@Override
					public void onCancel(DialogInterface dialog) {
						DataAccess.getInstance().unRegisterAddressListener(listener);
					}
				});
            	
            	DataAccess.getInstance().startLocationProbing();
        	}
		} else {
			// near region and lebanon
			displayDoWhat(R.string.goout, region);
		}
	}
	
	/**
	 * Shows a cancellable About dialog with the shared header layout, its logo hidden. The package
	 * versionName is appended to the layout's version text, and "1.2" is used if the lookup fails.
	 */
	private void displayAbout() {
		
		final RelativeLayout rlTitle = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_headertitledialog, null);
		final ImageView ivLogo = (ImageView)rlTitle.findViewById(R.id.ivLogo);
		ivLogo.setVisibility(View.GONE);
		
		Builder builder = new Builder(this);
		builder.setInverseBackgroundForced(true);
				
		TextView txtTitle = (TextView)rlTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.generic_about);
		
		/* set header */
        builder.setCustomTitle(rlTitle);
        
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_about, null);
		TextView txtVersion = (TextView)view.findViewById(R.id.txtVersion);
		String version = "1.2";
		
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch(Exception ex) {
		}
		
		txtVersion.setText(txtVersion.getText() + " " + version);

		
        builder = builder.setView(view)
	    	.setCancelable(true);
		
		/* content */
		AlertDialog dialog = builder.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	}
	
	/**
	 * The dialog is built on the UI thread, but the regions are loaded and sorted on a DETAILS
	 * worker of DataAccess's thread manager. Only regions whose isGoOutEnabled is 1 are listed, in
	 * ascending getOrder. The dialog is then shown through handler with a RegionAdapter over the
	 * list.
	 */
	private void displayGoOut() {
		
		final RelativeLayout llTitle = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_headertitledialog, null);
		
		Builder builder = new Builder(this);
		builder.setInverseBackgroundForced(true);
		
		TextView txtTitle = (TextView)llTitle.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.gooutwhere);
		
		/* set header */
        builder.setCustomTitle(llTitle);
        
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_list, null);
        builder = builder.setView(view)
	    	.setCancelable(true);
		
        final Builder b = builder;
        DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
			@Override
			public void run() {
				ArrayList<Region> regions = new ArrayList<Region>();
				ArrayList<Region> regs = DataAccess.getInstance().getRegions();
				
				for( Region reg : regs ) {
					if( reg.isGoOutEnabled() == 1) {
						regions.add(reg);
					}
				}
				
				// Orders by getOrder ascending: orders 3 and 1 compare as 1, so the region with
				// order 1 is listed first. An exception while comparing counts the two as equal.
				Collections.sort(regions, new Comparator<Region>() {
		    		@Override
		    		public int compare(Region item1, Region item2) {
		    			int order = 0;
		    		    try {
		    		    	if( item1.getOrder() > item2.getOrder() ) {
		    		    		order = 1;
		    		    	} else if( item1.getOrder() == item2.getOrder() ) {
		    		    		order = 0;
		    		    	} else {
		    		    		order = -1;
		    		    	}
						} catch (Exception e) {

						}
		    			
		    			return order;
		    		}
		        });
				
				handler.post(new Runnable() {
    				@Override
				    public void run() {
    					/* content */
    					final AlertDialog dialog = b.show();
    					dialog.setCancelable(true);
    					dialog.setCanceledOnTouchOutside(true);
    					final RegionAdapter adapter = new RegionAdapter(WhereLeb.this, R.layout.view_gooutitem, regions, dialog);
    					final ListView lstItems = (ListView)view.findViewById(R.id.lstItems);
    					lstItems.setAdapter(adapter);
    					adapter.notifyDataSetChanged();
    				}
    			});
			}
        }, WorkerType.DETAILS);
        	
	}
	
	/**
	 * Builds a category picker for a region. The title is "in Lebanon...", the nearby text for
	 * "Current Location", or "near <region>..." otherwise. Categories are loaded and sorted off
	 * the UI thread. The dialog is shown through handler, and each row starts a SearchResults
	 * query with command and region.
	 */
	final void displayDoWhat(final int command, final Region region) {
		Builder builder = new Builder(this);
		builder.setInverseBackgroundForced(true);
		
		final RelativeLayout llTitle = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_headertitledialog, null);
		
		/* set title */
		TextView txtTitle = (TextView)llTitle.findViewById(R.id.txtTitle);
		if(region.getName().compareTo("Lebanon") == 0) {
			txtTitle.setText(R.string.generic_in);
			txtTitle.setText(txtTitle.getText() + " " + region.getName() + "...");
		} else if(region.getName().compareTo("Current Location") == 0) {
			txtTitle.setText(R.string.generic_nearby);
			txtTitle.setText(txtTitle.getText() + "...");
		} else {
			txtTitle.setText(R.string.generic_near);
			txtTitle.setText(txtTitle.getText() + " " + region.getName() + "...");
		}
		
		/* set header */
        builder.setCustomTitle(llTitle);
        
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.view_list, null);
        builder = builder.setView(view)
	    	.setCancelable(true);
		
        final Builder b = builder;
       
        DataAccess.getInstance().getThreadManager().addWorker(new Runnable() {
			@Override
			public void run() {
				
				final ArrayList<Category> categories = new ArrayList<Category>();
				final ArrayList<Category> cats = DataAccess.getInstance().getCategories();
				// isGoOutEnabled 1 lists the category for every region. -1 lists it only for the
				// Near me command. Any other value hides it.
				for( Category criteria : cats ) {
					int doItems = criteria.isGoOutEnabled();
					if( doItems == 1 ) {
						categories.add(criteria);
					} else if( doItems == -1 ) {
						if( command == R.string.nearme ) {
							categories.add(criteria);
						}
					}
				}
				
				// Same ascending getOrder rule as the region sort: equal orders return 0, and an
				// exception while comparing also gives 0.
				Collections.sort(categories, new Comparator<Category>() {
		    		@Override
		    		public int compare(Category item1, Category item2) {
		    			int order = 0;
		    		    try {
		    		    	if( item1.getOrder() > item2.getOrder() ) {
		    		    		order = 1;
		    		    	} else if( item1.getOrder() == item2.getOrder() ) {
		    		    		order = 0;
		    		    	} else {
		    		    		order = -1;
		    		    	}
						} catch (Exception e) {

						}
		    			
		    			return order;
		    		}
		        });
				
				handler.post(new Runnable() {
    				@Override
				    public void run() {
    					/* content */
    					final AlertDialog dialog = b.show();
    					dialog.setCancelable(true);
    					dialog.setCanceledOnTouchOutside(true);
    					final CategoriesAdapter adapter = new CategoriesAdapter(WhereLeb.this, R.layout.view_gooutitem, categories, dialog, command, region);
    					final ListView lstItems = (ListView)view.findViewById(R.id.lstItems);
    					lstItems.setAdapter(adapter);
    					adapter.notifyDataSetChanged();
    				}
    			});
			}
        }, WorkerType.DETAILS);
	}
	
	/**
	 * A non-cancellable dialog. Yes opens the system location settings with request code 1, which
	 * onActivityResult does not act on beyond fbAuthorizeSSO. No just closes the dialog.
	 */
	final void displayNoLocationDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(R.string.app_name)
        .setIcon(R.drawable.iconsmall)
        .setMessage(R.string.locationservices)
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 1); 
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/* Dont care */
			}
	    }).show();
	}
	
	/**
	 * Returns an already shown, indeterminate, cancellable dialog, so the caller can dismiss it
	 * later and attach a cancel listener.
	 */
	private ProgressDialog displayProgress(int resID) { 
        ProgressDialog pDialog = new ProgressDialog(this); 
        pDialog.setIcon(R.drawable.iconsmall);
		pDialog.setMessage(getResources().getString(resID));
		pDialog.setTitle(R.string.app_name);
		pDialog.setIndeterminate(true);
		pDialog.setCanceledOnTouchOutside(true);
		pDialog.setCancelable(true);
		pDialog.show(); 
		
		return pDialog;
	}
	
	/* Define appropriate item adapter */
	private class CategoriesAdapter extends ArrayAdapter<Category> {
		/**
		 * Rows of the category picker. Each row's tag holds its Category, and a click closes the
		 * picker and starts SearchResults. command and region are fixed per picker and decide the
		 * title and the region extras.
		 */
		private LayoutInflater inflater = null;
		private int resource = -1;
		private List<Category> itemList = null;
		private AlertDialog dialog = null;
		private int command = -1;
		private Region region = null;
		
		private OnClickListener categoryClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final Category cat = (Category) v.getTag();
				
				if(dialog != null)
					dialog.cancel();
				
				/* Execute click */
				final Intent i = new Intent(WhereLeb.this, SearchResults.class);
				final Bundle b = new Bundle();
				b.putInt("command", command);
				b.putInt("catid", cat.getItemID());
				b.putString("catname", cat.getName());
				// For "Current Location" the title is "Nearby" plus the lower-cased display name
				// when an address is known: a display of "Restaurants" gives "Nearby restaurants".
				// Without an address it falls back to a Beirut title. No region id is sent, so
				// results rely on lat and lon.
				if(region.getName().compareTo("Current Location") == 0) {

					if(location != null && location.length() != 0) {
						b.putString("title", "Nearby " + cat.getDisplay().toLowerCase(Locale.US));
					} else {
						b.putString("title", cat.getDisplay() + " near beirut");
					}
					
				} else {
					 // "Lebanon" uses the bare display name as title. Any other region appends
					 // "near" and its lower-cased name. Both send regionid and region so results
					 // can be limited to that region.
					 if(region.getName().compareTo("Lebanon") == 0) {
						b.putString("title", cat.getDisplay());
					 } else {
						 b.putString("title", cat.getDisplay() + " near " + region.getName().toLowerCase(Locale.US));
					 }
					 
					 b.putInt("regionid", region.getItemID());
					 b.putString("region", region.getName());
				}
				
				if(location != null && location.length() != 0) {
					b.putString("location", location);
				} else {
					b.putString("location", "Location unavailable!");
				}
				
				b.putFloat("lat", lat);
				b.putFloat("lon", lon);
				
				i.putExtras(b);
				startActivity(i);
			}
		};
		
		public CategoriesAdapter(Context context, int resource, List<Category> objects, AlertDialog dialog, int command, Region region) {
			super(context, resource, objects);
			
			this.resource = resource;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.itemList = objects;
			this.dialog = dialog;
			this.command = command;
			this.region = region;
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public Category getItem(int position) {
			return itemList.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout view = (LinearLayout) convertView;
			
			Category item = getItem(position);
			
			// A new row gets the click listener once. The tag is reset on every bind, so a
			// recycled row always reports the item it now shows.
			if (view == null) {
				view = new LinearLayout(getContext());
				inflater.inflate(resource, view, true);
				view.setClickable(true);
				view.setBackgroundResource(R.drawable.selectoritemview);
				view.setOnClickListener(categoryClickListener);
			}
			
			view.setTag(item);
			
			if (item != null) {
				
				final TextView txtItemName = (TextView) view.findViewById(R.id.txtName);
				txtItemName.setTextColor(getResources().getColor(R.drawable.gray_color));
				txtItemName.setText(item.getName());
			}
			
			return view;
		}
	}
	
	/* featured viewpager adapter */
	private class FeaturedViewPagerAdapter extends PagerAdapter {

		/**
		 * One view per featured item is inflated up front and kept here, indexed like the item
		 * list, so instantiateItem only binds and attaches a stored view.
		 */
		private ArrayList<View> views = new ArrayList<View>();
		private OnClickListener clickListener = null;
		
		private ArrayList<FeaturedItemView> featuredItems;
		
		public FeaturedViewPagerAdapter(ArrayList<FeaturedItemView> list, OnClickListener clickListener) {
			
			this.featuredItems = list;
			this.clickListener = clickListener;
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for(int i=0;i <list.size();++i) {
				View view = inflater.inflate(R.layout.view_featureditem, null);
				views.add(i, view);
			}
			
			// The offscreen limit equals the item count, so the pager keeps every page attached
			// instead of destroying and recreating views while swiping.
			viewPager.setOffscreenPageLimit(list.size());
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager)arg0).removeView((View) arg2);
		}

		@Override
		public void finishUpdate(View arg0) {}

		@Override
		public int getCount() {
			return featuredItems.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			
			// Binds item and view at the same position: the view's tag holds the item, the shared
			// click listener is attached and the item draws itself into the view. The view itself
			// serves as the page key, matching the identity test in isViewFromObject.
			FeaturedItemView fView = featuredItems.get(arg1);
			View view = views.get(arg1);
			view.setTag(fView);
			view.setOnClickListener(clickListener);
			fView.drawFeaturedItem(view);
			
			((ViewPager)arg0).addView(view, arg1);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View)arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}

		/**
		 * Returning null means no pager state is saved. The carousel is rebuilt by
		 * displayFeaturedItems instead.
		 */
		@Override
		public Parcelable saveState() { return null; }

		@Override
		public void startUpdate(View arg0) {}
    }
	
	/* Define appropriate item adapter */
	private class RegionAdapter extends ArrayAdapter<Region> {
		/**
		 * Rows of the region picker. A click closes the picker and opens the category picker for
		 * that region with the non-nearby command.
		 */
		private LayoutInflater inflater = null;
		private int resource = -1;
		private List<Region> itemList = null;
		private AlertDialog dialog = null;
		
		private OnClickListener regionClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final Region region = (Region) v.getTag();
				
				if(dialog != null)
					dialog.cancel();
				
				displayGoOutDoWhat(region, false);
			}
		};
		
		public RegionAdapter(Context context, int resource, List<Region> objects, AlertDialog dialog) {
			super(context, resource, objects);
			
			this.resource = resource;
			this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.itemList = objects;
			this.dialog = dialog;
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public Region getItem(int position) {
			return itemList.get(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LinearLayout view = (LinearLayout) convertView;
			
			Region item = getItem(position);
			
			if (view == null) {
				view = new LinearLayout(getContext());
				inflater.inflate(resource, view, true);
				view.setClickable(true);
				view.setBackgroundResource(R.drawable.selectoritemview);
				view.setOnClickListener(regionClickListener);
			}
			
			view.setTag(item);
			
			if (item != null) {
				
				final TextView txtItemName = (TextView) view.findViewById(R.id.txtName);
				// "Lebanon" and "Current Location" are shown in blue to set them apart from
				// ordinary regions, which are gray.
				if(item.getName().compareTo("Lebanon") == 0 ||
						item.getName().compareTo("Current Location") == 0) {
					txtItemName.setTextColor(getResources().getColor(R.drawable.blue_color));
				} else {
					txtItemName.setTextColor(getResources().getColor(R.drawable.gray_color));
				}
				txtItemName.setText(item.getName());
			}
			
			return view;
		}
	}
}
