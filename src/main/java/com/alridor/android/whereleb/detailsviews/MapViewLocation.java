/*
 * Shows a single place on a Google map, with its name and address in a translucent header, and
 * opens directions when the directions bar or the marker's info window is tapped. onCreate reads
 * the coordinates, name and address from the intent extras, and initializeMapView adds the marker.
 * The camera is moved only after the map view's first layout, through a one-time layout listener.
 * Nothing is set up when the extras are missing, and the map and directions are skipped when the
 * map object is null.
 */
package com.alridor.android.whereleb.detailsviews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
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
import com.alridor.android.whereleb.R;
import com.alridor.android.whereleb.base.WhereLebMapActivity;

public class MapViewLocation extends WhereLebMapActivity
{
	/**
	 * Coordinates from the extras; they stay 0 when a key is missing because getFloat defaults to
	 * 0.
	 */
	private float lat = 0;
	private float lon = 0;
	private String place = null;
	
	@Override
    protected void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);
        
        setContentView(R.layout.activity_mapviewlocation);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        //read out the entry id and the location details
        if (extras != null)
        {
        	// Stored in the inherited entryID field.
        	entryID = extras.getInt("entryid");
        	lat = extras.getFloat("lat");
        	lon = extras.getFloat("lon");
        	place = extras.getString("place");
        	String address = extras.getString("address");
        	
        	RelativeLayout rlHeader = (RelativeLayout)findViewById(R.id.rlHeader);
    		// Header drawn at 85% opacity so the map shows through it.
    		setAlpha(rlHeader, .85f);
        	
        	TextView txtPlace = (TextView)findViewById(R.id.txtTitle);
    		txtPlace.setText(place);
    		txtPlace.setSelected(true);
    		
    		TextView txtAddress = (TextView)findViewById(R.id.txtAddress);
    		txtAddress.setText(address);
    		txtAddress.setSelected(true);
            
        	// The directions bar is wired only when the map object exists.
        	GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    		if (map != null)
        	{
        		initializeMapView(map, lat, lon, place);
        		
        		RelativeLayout rlDirections = (RelativeLayout)findViewById(R.id.rlDirections);
				rlDirections.setOnClickListener(new View.OnClickListener() { 
				    public void onClick(View view) { 
				    	onGetDirections(lat, lon, place);
				    } } );
        	}
        }
    }
	
	/*
	 * Set a google map object up based on the data coming in
	 */
	private void initializeMapView(final GoogleMap map, final float lat, final float lon, final String place)
    {
		// Tapping the marker's info window also opens directions to the same point.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker arg0) 
            {	
            	onGetDirections(lat, lon, place);
            }});
    	
    	UiSettings us = map.getUiSettings();
    	us.setZoomControlsEnabled(false);
		
		map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(this.place)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
		
		// A bounds built from a single point; the zoom step below sets the final scale.
		final LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(lat, lon)).build();		
		
		final View mapView = getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// Camera moves that use bounds need the map view to have been laid out, so the move waits
		// for the first global layout.
		if (mapView.getViewTreeObserver().isAlive()) 
		{
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @SuppressLint("NewApi") // We check which build version we are using.
		        @SuppressWarnings("deprecation")
		        @Override
		        public void onGlobalLayout() 
		        {
		        	// The listener removes itself on its first call so the camera is set only
		        	// once; older API levels need the older method name.
		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		        		mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        	else
		        		mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        		
		        	//now center the map
	        		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
	        		
    			 	CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
    			 	map.moveCamera(cu);
    			 	
    			 	// After centering on the point, the camera animates to zoom level 14.5.
    			 	cu = CameraUpdateFactory.zoomTo(14.5f);
    			 	map.animateCamera(cu);
		        }
		    });
		}
    }
	/**
	 * A zero-length AlphaAnimation with fillAfter keeps the view drawn at the given alpha after it
	 * ends.
	 */
	private void setAlpha(View view, float val)
	{
		AlphaAnimation alpha = new AlphaAnimation( val , val);			 
	    alpha.setDuration(0); 
	    alpha.setFillAfter(true); 
	    view.startAnimation(alpha);	
	}
	/**
	 * Both state hooks are left empty, so no map state is saved or restored through them.
	 */
	@Override
	protected void saveInstanceState(Bundle state) { }

	@Override
	protected void restoreInstanceState(Bundle state) { }
}
