/*
 * Shows current fuel prices, a forecast for next week and nearby stations on a map. onCreate reads
 * an optional place name and coordinates from the intent extras and hides the status bar. It then
 * calls fetchGasObject, which loads predictions on a background thread and posts the result
 * through the inherited handler. On success it fills the price views, then either refreshes prices
 * via updateGasInfo or goes straight to getNearbyStations, so the map always loads after prices.
 * getNearbyStations fetches places on another thread and hands them to initializeMapView, which
 * adds markers and fits the camera once the map is laid out.
 */
package com.alridor.android.whereleb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alridor.android.whereleb.base.WhereLebMapActivity;
import com.alridor.android.whereleb.data.DataAccess;
import com.alridor.android.whereleb.data.GasObject;
import com.alridor.android.whereleb.data.QueryResult;
import com.alridor.android.whereleb.views.PlaceView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * show gas prices and the forecast of the next week.
 * also it shows nearby gas stations on Google Map.
 * 
 *
 */
public class GasInformation extends WhereLebMapActivity 
{
	/**
	 * Marker whose info window was last opened by a tap, or null when none is open; the marker
	 * click listener uses it to toggle windows.
	 */
	private Marker lastOpenned = null;
	/**
	 * Bottom margin in pixels for the price panel while the status bar is hidden; set to 2dp in
	 * onCreate.
	 */
	private int defaultBottomMargin = 0;
	/**
	 * Original bottom margin of rlGasPrices from the layout, put back by displayStatusBar to leave
	 * room for the bar.
	 */
	private int statusBarHeight = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gasinformation);
        
        this.getHeaderTitleView().setText(R.string.gas_title);
        
        //  status bar
        RelativeLayout rlGas = (RelativeLayout)findViewById(R.id.rlGasPrices);
        ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)rlGas.getLayoutParams();
        // Must be read before removeStatusBar overwrites the margin, otherwise the layout value is
        // lost.
        statusBarHeight =  lParams.bottomMargin;
        
        // Converts 2dp to pixels for the current density, e.g. 3 px when the density is 1.5.
        defaultBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        removeStatusBar();
        
        // Zero stands for "no coordinates given"; initializeMapView swaps a zero for a fixed
        // default point when fitting the camera.
        float lat = 0, lon = 0;
        
	    Intent intent=getIntent();
	    Bundle bundle=intent.getExtras();
	    // Without extras the heading keeps its layout text and both coordinates stay zero.
	    if (bundle != null)
	    {
		   String location = bundle.getString("location");
		   TextView txtGasNearYou = (TextView)findViewById(R.id.txtGasNearYou);
	       txtGasNearYou.setText(new StringBuilder(getResources().getString(R.string.gas_info_near_you)).append(" ").append(location).append("!"));
		   
		   //  get latitude and longitude
		   lat = bundle.getFloat("lat", 0);
	       lon = bundle.getFloat("lon", 0); 
	    }
	    
	    //  fetch gas object and populate data
	    fetchGasObject(lat, lon);
	    
	    // The drawer listeners swap the slider image and the up/down arrows so the icons match the
	    // open or closed state.
	    SlidingDrawer sDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
	    sDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
	    {
			@Override
			public void onDrawerOpened() 
			{
				((ImageView)GasInformation.this.findViewById(R.id.ivSlider)).setImageResource(R.drawable.sliderdown);
				((ImageView)GasInformation.this.findViewById(R.id.ivArrow)).setVisibility(View.GONE);
				((ImageView)GasInformation.this.findViewById(R.id.ivArrowDown)).setVisibility(View.VISIBLE);
			}
		});
	    sDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() 
	    {
			@Override
			public void onDrawerClosed() 
			{
				((ImageView)GasInformation.this.findViewById(R.id.ivSlider)).setImageResource(R.drawable.slider);
				((ImageView)GasInformation.this.findViewById(R.id.ivArrow)).setVisibility(View.VISIBLE);
				((ImageView)GasInformation.this.findViewById(R.id.ivArrowDown)).setVisibility(View.GONE);
			}
		});	    
    }
    
	/**
	 * No-op overrides of the base hooks, so nothing is kept across recreation and onCreate fetches
	 * everything again.
	 */
	@Override
	protected void saveInstanceState(Bundle savedInstanceState) 
	{
		//  do nothing here...
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) 
	{
		//  do nothing here...
	}
	
	/**
	 * Called only after a gas object has loaded, so sharing appears only when txtPriceChange
	 * already holds a forecast sentence.
	 */
	private void setShareContactListener()
	{
		ImageView ivShare = (ImageView)findViewById(R.id.ivShare);
	    ivShare.setVisibility(View.VISIBLE);
	    
	    TextView txtShare = (TextView)findViewById(R.id.txtShare);
	    txtShare.setOnClickListener(new View.OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				RelativeLayout rlMenu = (RelativeLayout)findViewById(R.id.rlMenu);
				rlMenu.setVisibility(View.GONE);

				try
				{
					Intent i = new Intent(Intent.ACTION_SEND);
					StringBuilder sb = new StringBuilder("Gas info in Lebanon: ");
					sb.append("\r\n");
					
			        i.setType("text/plain");
			        i.putExtra(android.content.Intent.EXTRA_SUBJECT, sb.toString());
			        TextView txtChange = (TextView) findViewById(R.id.txtPriceChange);
			        // The builder is replaced so the body holds the forecast text plus a trailer
			        // rather than repeating the subject.
			        sb = new StringBuilder(txtChange.getText());
			        sb.append("\r\n");
			        sb.append("Shared via whereLeb for android!");
			        i.putExtra(Intent.EXTRA_TEXT, sb.toString());
				    // If no app can handle the chooser, the tap only closes the menu.
				    try
				    {
					        startActivity(Intent.createChooser(i, new StringBuilder(getResources().getString(R.string.generic_gaspricesshare)).append("...").toString()));
				     }
				     catch (android.content.ActivityNotFoundException e)
				     {
				     }    
				}
				catch (Exception e)
				{
				}   
			}
		});
	}
   
	/**
	 * removes status bar
	 */
	private void removeStatusBar()
	{
		// Counterpart of displayStatusBar: hides the bar and shrinks the panel margin to
		// defaultBottomMargin.
		View statusBar =  findViewById(R.id.statusBar);
    	statusBar.setVisibility(View.GONE);
    	
    	RelativeLayout rlGas = (RelativeLayout)findViewById(R.id.rlGasPrices);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)rlGas.getLayoutParams();
    	lParams.bottomMargin = defaultBottomMargin;
    	rlGas.setLayoutParams(lParams);
	}
	
	/**
	 * displays status bar and sets text/icon
	 * @param text
	 * @param iconResID
	 */
	private void displayStatusBar(String text, int iconResID)
	{
		View statusBar =  findViewById(R.id.statusBar);
    	statusBar.setVisibility(View.VISIBLE);
    	
    	ImageView ivStatus = (ImageView)findViewById(R.id.ivStatus);
    	// An icon id of -1 means text only, with the icon hidden.
    	if (iconResID == -1)
    	{
    		ivStatus.setVisibility(View.GONE);
    	}
    	else
    	{
    		ivStatus.setImageResource(iconResID);
    	}
    	TextView txtStatus = (TextView)findViewById(R.id.txtStatus);
    	txtStatus.setText(text);

    	RelativeLayout rlGas = (RelativeLayout)findViewById(R.id.rlGasPrices);
		ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)rlGas.getLayoutParams();
    	// Restores the layout margin saved in onCreate so the bar does not cover the panel.
    	lParams.bottomMargin = statusBarHeight;
    	rlGas.setLayoutParams(lParams);
	}
	
    /**
     * get a list of nearby gas stations
     * @param lat
     * @param lon
     */
    private void getNearbyStations(final float lat, final float lon)
    {
    	try
    	{
	    	// If the fragment has no map yet, the method returns without loading stations.
	    	SupportMapFragment fm = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
	    	final GoogleMap map = fm.getMap();
	        if (map != null)
	        {
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lon)); 
				map.moveCamera(cameraUpdate);		
				
				// Two separate moves: first centre on the coordinates, then zoom to level 10;
				// initializeMapView later replaces this view with a bounds fit.
				cameraUpdate = CameraUpdateFactory.zoomTo(10);
				map.moveCamera(cameraUpdate);			
		        
		        showHeaderProgress();
				new Thread(new Runnable() 
				{
				     public void run() 
					 {
				    	// Runs off the calling thread; the result is handed back through the
				    	// handler before any map call.
				    	final QueryResult qResult = DataAccess.getInstance().getNearbyPlaces(1, 200, lat, lon);
				    	handler.post(new Runnable() 
				    	{
							public void run() 
							{
					    		showHeaderShare();
					    		// A null place list is allowed; initializeMapView then sets up
					    		// listeners but adds no markers.
					    		initializeMapView(map, lat, lon, qResult.getPlaces());
							}
						});
				     }		                    
		        }).start();
	        }
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * fetch and initialize the gas object
     */
    private void fetchGasObject(final float lat, final float lon)
    {
    	// The content stays invisible until PopulateGasInfo shows it, so stale or empty values are
    	// never seen.
    	showHeaderProgress();
    	((RelativeLayout)findViewById(R.id.rlGasContent)).setVisibility(View.INVISIBLE);
    	
		new Thread(new Runnable() 
		{
		     public void run() 
			 {
		    	 // Called with true here and with false after the forced refresh in updateGasInfo.
		    	 final GasObject gasObject = DataAccess.getInstance().getGasPredictions(true); 
		    	 final Calendar cal = Calendar.getInstance();
				 // The weekday is taken on the background thread at fetch time.
				 final int day = cal.get(Calendar.DAY_OF_WEEK);	
				 
				 handler.post(new Runnable() 
				    {
						public void run() 
						{
							if (gasObject != null)
							{
					    		showHeaderShare();
					    		setShareContactListener();
					    		PopulateGasInfo(gasObject);
					    		// Refreshes when the object reports it is stale or today is
					    		// Wednesday, e.g. fresh data is still refreshed on a Wednesday;
					    		// both branches end in getNearbyStations.
					    		if (gasObject.shouldUpdate() || day == Calendar.WEDNESDAY)
					    		{
					    			updateGasInfo(lat, lon);
					    		}
					    		else
					    		{
					    			getNearbyStations(lat, lon);
					    		}
							}
					    	else
					    	{
					    		// On failure no map is loaded; only the connection error shows in
					    		// the status bar.
					    		showHeaderNone();
					    		displayStatusBar(getResources().getString(R.string.err_connection), R.drawable.red);
					    	}
						}
					});
		     }		                    
        }).start();
    }
    
    /**
     * calls backend service to update gas prices
     * and calls function to populate the gas values
     */
    private void updateGasInfo(float lat, float lon)
    {
    	showHeaderProgress();
		final float flat = lat, flon = lon;
		final Runnable runnable = new Runnable() 
		{
			public void run() 
			{
				//  execute update service and retrieve latest gas object
				DataAccess.getInstance().getData(DataAccess.DataType.GAS);
				final GasObject gasObject = DataAccess.getInstance().getGasPredictions(false); 
				
				handler.post(new Runnable() 
    			{
					public void run() 
					{
						showHeaderShare();
						// If the refresh yields nothing, the values from the first fetch stay on
						// screen, an error bar appears, and the map still loads.
						if(gasObject != null)
						{
							PopulateGasInfo(gasObject);
						}
						else
						{
							displayStatusBar(getResources().getString(R.string.gas_info_err_update), R.drawable.red);
						}
						getNearbyStations(flat, flon);
					}
				});
			}
		};
		Thread th = new Thread(runnable);
		th.start();	    	
    }
    
    /**
     * update gas values and updates screen accordingly
     * @param gasObject
     */
    private void PopulateGasInfo(GasObject gasObject)
    {
    	// Shows the content that fetchGasObject hid.
    	RelativeLayout llGasContent = (RelativeLayout)findViewById(R.id.rlGasContent);
    	llGasContent.setVisibility(View.VISIBLE);
    	
	    TextView txtPriceDate = (TextView)findViewById(R.id.txtPriceDate);
	    txtPriceDate.setText(gasObject.getPriceDate());
	    
	    TextView txtOctane98 = (TextView)findViewById(R.id.txtOctane98);
	    // The int cast truncates the fraction, e.g. 31200.7 is shown as 31200.
	    txtOctane98.setText("Super 98: " + (int)gasObject.getLocalOctane98Price() + " LL.");
	    
	    TextView txtOctane95 = (TextView)findViewById(R.id.txtOctane95);
	    txtOctane95.setText("Fuel 95: " + (int)gasObject.getLocalOctane95Price() + " LL.");
	    
	    TextView txtHeatingOil = (TextView)findViewById(R.id.txtHeatingOil);
	    txtHeatingOil.setText("Mazout: " + (int)gasObject.getLocalHeatingOilPrice() + " LL.");
	    
	    String advise = null, tip = null;
	    ImageView ivPriceForeCast = (ImageView)findViewById(R.id.ivPriceForecast);
	    int priceChange = 0;
	    
	    try
	    {
	    // If reading the change fails, priceChange stays 0 and is treated as "no change".
	    priceChange = (int)gasObject.getPriceChangeValue();
	    }
	    catch(Exception x){}
	    
	    // With no change expected the forecast icon is hidden but still takes its space, since it
	    // is INVISIBLE rather than GONE.
	    if (priceChange == 0)
	    {  
	    	ivPriceForeCast.setVisibility(View.INVISIBLE);
	    	advise = "No price change is expected for next week!";
	    	tip = "You may want to fill up your gas tank!";
	    }
	    else
	    {
	    	ivPriceForeCast.setVisibility(View.VISIBLE);
		    // "--" and "-" mean a decrease and "+" and "++" an increase, each with a one- or
		    // two-step icon; any other string leaves advise and tip null.
		    if (gasObject.getPriceDirection().compareTo("--") == 0)
		    {
		    	ivPriceForeCast.setImageResource(R.drawable.decrease_2);
		    	advise = "A price decrease of ~" + priceChange + " LL. is expected for next week!";
		    	tip = "You may want to wait for wednesday to fill up your gas tank!";
		    }
		    else if (gasObject.getPriceDirection().compareTo("-") == 0)
		    {
		    	ivPriceForeCast.setImageResource(R.drawable.decrease_1);
		    	advise = "A price decrease of ~" + priceChange + " LL. is expected for next week!";
		    	tip = "You may want to wait for wednesday to fill up your gas tank!";
		    }
		    else if (gasObject.getPriceDirection().compareTo("+") == 0)
		    {
		    	ivPriceForeCast.setImageResource(R.drawable.increase_1);
		    	advise = "A price increase of ~" + priceChange + " LL. is expected for next week!";
		    	tip = "You may want to fill up your gas tank before next wednesday!";
		    }
		    else if (gasObject.getPriceDirection().compareTo("++") == 0)
		    {
		    	ivPriceForeCast.setImageResource(R.drawable.increase_2);
		    	advise = "A price increase of ~" + priceChange + " LL. is expected for next week!";
		    	tip = "You may want to fill up your gas tank before next wednesday!";
		    }
	    }
	    
	    TextView txtPriceChange = (TextView)findViewById(R.id.txtPriceChange);
	    txtPriceChange.setText(advise);
	    
	    TextView txtAdvise = (TextView)findViewById(R.id.txtAdvise);
	    txtAdvise.setText(tip);
	}
    
    /**
     * initialize map view and fills it with nearby gas stations
     * @param map
     * @param lat
     * @param lon
     * @param stations
     */
    private void initializeMapView(final GoogleMap map, float lat, float lon, ArrayList<PlaceView> stations) 
    {
      		try
      		{
    			// Tapping the open marker closes it; tapping another closes the old window and
    			// opens the new one. Returning true consumes the event, so the map's default
    			// behaviour of centring on the marker and showing its window does not occur.
    			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
    			{
					@Override
					public boolean onMarkerClick(Marker marker) 
					{
						//	clicking the open marker again closes its info window
						if (lastOpenned != null)
		    	        {
							lastOpenned.hideInfoWindow();
							if (lastOpenned.equals(marker))
							{
				                lastOpenned = null;
				                return true;
							}
		    	         }
						marker.showInfoWindow();
						lastOpenned = marker;
						return true;
					}
				});
				
				//	handle info window click
    			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
    			{
					@Override
					public void onInfoWindowClick(Marker marker) 
					{
						// Tapping an info window passes that marker's position and title to the
						// inherited onGetDirections.
						onGetDirections((float)marker.getPosition().latitude, (float)marker.getPosition().longitude, marker.getTitle());
					}
				});
				
				//	enable zoom controls on map
	        	UiSettings settings = map.getUiSettings();
	        	settings.setZoomControlsEnabled(true);
	        	
	        	//	initialize map location
	        	float locLat = (lat == 0) ? 33.89585f : lat;
	        	float locLon = (lon == 0) ? 35.502876f : lon;
	        	if (stations != null)
	        	{
					//	add markers on places
	        		int count = 0;
	        		// Starting the builder with the user's point keeps that point inside the
	        		// fitted bounds.
	        		LatLngBounds.Builder b = new LatLngBounds.Builder().include(new LatLng(locLat, locLon)); 
					for (PlaceView pView : stations)
					{
						b = b.include(new LatLng(pView.getLat(), pView.getLon()));
						map.addMarker(new MarkerOptions().position(new LatLng(pView.getLat(), pView.getLon())).title(pView.getTitle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
						count++;
						// count is checked after the increment, so the loop adds at most 11
						// markers: after the 11th, count is 11, which is more than 10.
						if (count > 10)
							break;
					}	
					final LatLngBounds bounds = b.build();
					
			        final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
			        // newLatLngBounds with padding needs the map view to be laid out, so the
			        // camera move waits for the first global layout.
			        if (mapView.getViewTreeObserver().isAlive()) 
			        {
			                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
			                {
			                        @SuppressWarnings("deprecation")
									@SuppressLint("NewApi")
									// We check which build version we are using.
			                        @Override
			                        public void onGlobalLayout()
			                        {
			                        		try
			                        		{
					                            // The listener is removed before the move so it runs
					                            // once; the older removal method is used on API
					                            // levels below 16, where the newer name does not
					                            // exist.
					                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
					                            {
					                                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					                            } 
					                            else 
					                            {
					                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					                            }
					            				// Converts 20dp of padding around the bounds to
					            				// pixels for this screen.
					            				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
					            				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding); 
					            				map.moveCamera(cameraUpdate);	
			                        		}
			                        		catch(Exception x)
			                        		{
			                        		}
			                                
			                        }
			                });
			        }			
	        	}
      		}
      		catch(Exception ex)
      		{}
    }      
}
