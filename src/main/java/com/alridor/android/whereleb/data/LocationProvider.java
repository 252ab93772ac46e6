/*
 * Runs a time-limited location probe on Android and reports its results to registered
 * AddressListener objects. probeLocation starts a LocationThread: its looper receives GPS and
 * network updates that start() registers. A separate waiter thread blocks until
 * Configuration.TIMETOWAITFORLOCATION elapses or stopProbeLocation wakes it, then sends OnEnded,
 * removes the updates and quits the looper. Each accepted fix is sent as OnCurrentLocation, then
 * as a placeholder Address holding only coordinates, then as an Address resolved by Geocoder or,
 * as a fallback, by DataAccess. The chosen fix is kept as a copy under lockObj together with the
 * probing flag, and a probe request during a running probe just sends that stored fix again.
 */
package com.alridor.android.whereleb.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;

import com.alridor.android.whereleb.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationProvider {
    /**
     * Callbacks run on the thread that raised them: the LocationThread looper, the waiter thread
     * or a short-lived worker thread, none of which is the thread that called probeLocation.
     */
    public interface AddressListener {
        void OnAddressUpdated(Address address);
        void OnNoProviders();
        void OnEnded();
        void OnCurrentLocation(Location loc);
    }

    /**
     * Guarded by synchronizing on the list itself; the trigger methods hold this lock while
     * calling out, so a slow listener delays registrations and other broadcasts.
     */
    private ArrayList<AddressListener> list = new ArrayList<AddressListener>();
    
    private LocationManager locationManager = null;
    /**
     * Created once in the constructor and reused for every registration, so stop() can remove it
     * by the same reference.
     */
    private LocationListener locationListener = null;
    
    // A last known location older than this (30 minutes, in ms) is discarded
    private static final int LASTKNOWNVALIDITY = 3600000/2;
    /**
     * Read and written only through the lockObj-guarded helpers, which copy the location on the
     * way in, so no caller holds the stored instance.
     */
    private Location latestKnownLocation = null;
    
    /**
     * Guarded by this object's monitor, a lock separate from lockObj; both start false, so
     * getLastKnownLocation queries nothing until start() has set them from isProviderEnabled.
     */
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    
    LocationProvider()
    {
    	setLocationListener();
    }
    
    private Thread thWaitForLocation = null;
    
    /**
     * Starts a probe, or while one runs, sends the stored fix again from a new thread so the
     * caller does not wait on geocoding; any exception is swallowed.
     */
    void probeLocation()
    {
    	try
    	{
    		if (!getIsProbing())
    		{
		    	setIsProbing(true);
		    	// Location updates are registered later, from this thread's onLooperPrepared, so
		    	// they are delivered on its looper.
		    	lThread = new LocationThread("location");
		    	lThread.start();
    		}
    		else
    		{
				// With no stored fix this thread sends nothing.
				Thread thProcessLatest = new Thread(new Runnable()
				{
					public void run()
					{
						processLatestLocation();
					}
				});
				thProcessLatest.start();
    		}
    	}
    	catch (Exception err)
    	{
    	}
    }
    
    /**
     * Only wakes the waiter, which does the actual shutdown; does nothing when no probe thread
     * exists or it has already finished.
     */
    void stopProbeLocation()
    {
    	try
    	{
    		if (lThread != null && lThread.isAlive())
    		{
    			synchronized(lThread.objLock)
    			{
    				lThread.stopRequested = true;
    				lThread.objLock.notifyAll();
    			}
    		}
    	}
    	catch (Exception err)
    	{
    	}
    }
    
    /**
     * Duplicates are allowed and then receive each callback once per registration; each unRegister
     * call removes one occurrence.
     */
    void registerLocationListener(AddressListener listener)
    {
    	synchronized (list)
    	{
	        list.add(listener);
    	}
    }
    
    void unRegisterLocationListener(AddressListener listener)
    {
    	synchronized (list)
    	{
	        list.remove(listener);
    	}
    }

    /**
     * Refreshes the stored fix from the system's last known locations and returns a copy if it is
     * at most 1,800,000 ms old; e.g. a fix 1,900,000 ms old is cleared and null is returned.
     */
    Location readLastKnownLocation()
    {
        Date date = new Date();
        // Stays null until start() has set the provider flags, because only enabled providers are
        // queried.
        Location currLoc = this.getLastKnownLocation();
        if (currLoc != null)
        {
            this.setLatestKnownLocation(currLoc);
        }
        Location lastKnown = this.getLatestKnownLocation();
        if (lastKnown != null)
        {
            if (date.getTime() - lastKnown.getTime() <= LASTKNOWNVALIDITY)
            {
                return this.getLatestKnownLocation();
            }
            else
            {
                this.setLatestKnownLocation(null);
                return this.getLatestKnownLocation();
            }
        }
        return this.getLatestKnownLocation();
    }
    
    /**
     * Hands out a fresh copy so callers can change the result without touching the stored fix.
     */
    private Location getLatestKnownLocation()
    {
    	Location ret = null;
    	synchronized (lockObj)
    	{
        	if (latestKnownLocation != null)
        	{
        		ret = new Location(latestKnownLocation);
        	}
    	}
        return ret;
    }
    
    private void setLatestKnownLocation(Location lastKnownLocation)
    {
    	synchronized (lockObj)
    	{
    		if (lastKnownLocation == null)
    		{
    			this.latestKnownLocation = null;
    		}
    		else
    		{
    			this.latestKnownLocation = new Location(lastKnownLocation);
    		}
    	}
    }
    
    // Stores the location only if none is known yet; returns it in that case, otherwise null
    private Location writeLatestKnownLocation(Location lastKnownLocation)
    {
    	Location ret = null;
    	synchronized (lockObj)
    	{
    		if (latestKnownLocation == null)
    		{
    			latestKnownLocation = new Location(lastKnownLocation);
    			// Returns the caller's object rather than the stored copy, so adjustLocation can
    			// pass the first fix straight through.
    			ret = lastKnownLocation;
    		}
    	}
    	return ret;
    }
    
    /**
     * Shares lockObj with the stored fix; true from probeLocation until the waiter has finished
     * its whole shutdown.
     */
    private boolean isProbing = false;
    private Object lockObj = new Object();
    /**
     * One per probe: its looper carries the location callbacks, and onLooperPrepared starts both
     * the waiter and the provider registration.
     */
    class LocationThread extends HandlerThread
    {
    	/**
    	 * Monitor shared by the waiter's timed wait and stopProbeLocation's notifyAll.
    	 */
    	private Object objLock = new Object();
    	/**
    	 * Set by stopProbeLocation, so a stop that comes before the wait still ends the probe.
    	 */
    	private boolean stopRequested = false;
    	
        public LocationThread(String name)
        {
            super(name);
        }

        @Override
        protected void onLooperPrepared()
        {
        	// Waiting on the looper thread itself would block delivery of the fixes, so the timed
        	// wait runs on its own thread.
        	thWaitForLocation = new Thread(new Runnable()
        	{
				public void run()
				{
		    		synchronized(objLock)
		    		{
		    			try
		    			{
		    	    		// Returns either after the timeout or early when stopProbeLocation
		    	    		// notifies or already has; both paths run the same shutdown below.
		    	    		if (!stopRequested)
		    	    			objLock.wait(Configuration.TIMETOWAITFORLOCATION);
		    			}
		    			catch (Exception err)
		    			{
		    			}
		    		}
		    		// OnEnded goes out before updates are removed and the looper quits.
		    		triggerEnded();
		    		try
		    		{
		    			LocationProvider.this.stop();
		    		}
		    		catch (Exception err)
		    		{
		    		}
	    			// One-second pause between removing updates and quitting, during which
	    			// messages already queued on the looper can still run.
	    			try
	    			{
	    				Thread.sleep(1000);
	    			}
	    			catch (Exception err)
	    			{
	    			}
	    			try
	    			{
	    				LocationThread.this.quit();
	    			}
	    			catch (Exception err)
	    			{
	    			}
	    			// Cleared last, so a probeLocation call during shutdown takes the re-broadcast
	    			// path instead of starting a second LocationThread.
	    			setIsProbing(false);
				}
			});
        	thWaitForLocation.start();
            // Runs on the looper thread, so requestLocationUpdates without an explicit Looper
            // binds the callbacks to this thread.
            LocationProvider.this.start(); 
        }
    }
    
    private LocationThread lThread = null;
    private void setIsProbing(boolean flag)
    {
    	synchronized (lockObj)
    	{
    		this.isProbing = flag;
    	}
    }
    private boolean getIsProbing()
    {
    	boolean ret = false;
    	synchronized (lockObj)
    	{
    		ret = this.isProbing;
    	}
    	return ret;
    }

    /**
     * Fetched lazily from the application context; while Configuration has no context this returns
     * null and callers skip their work.
     */
    private LocationManager getLocationManager() 
    {
    	if (locationManager == null)
    	{
           if (Configuration.getAppContext() != null)
           {
        	   locationManager = (LocationManager)Configuration.getAppContext().getSystemService(Context.LOCATION_SERVICE);
           }
    	}
        return locationManager;
    }
    
    /**
     * Uses the stored fix without passing it through adjustLocation, then broadcasts in the same
     * order as onLocationChanged.
     */
    private void processLatestLocation()
    {
        Location loc = getLatestKnownLocation();
        if (loc != null)
        {
        	triggerCurrentLocation(loc);
        	setLatestKnownLocation(loc);
    		// Placeholder holding only coordinates, sent before the geocoder lookup, which can
    		// block, so listeners get a position early.
    		Address addr = new Address(Locale.ENGLISH);
    		addr.setLatitude(loc.getLatitude());
    		addr.setLongitude(loc.getLongitude());
    		addr.setFeatureName("last known location");
    		addr.setAdminArea("");
    		triggerAddressChange(addr);
    		// A second OnAddressUpdated follows only when geocoding produced an address.
    		Address address = getAddress(loc);
    		if (address != null)
    		triggerAddressChange(address);
        }    	
    }
    
    private void setLocationListener()
    {
    	locationListener = new LocationListener() 
    	{
            public void onLocationChanged(Location loc) 
            {
            	// May return the stored fix instead of the new one, in which case that older fix
            	// is broadcast and stored again.
            	loc = adjustLocation(loc);
            	if (loc != null)
                {
                	triggerCurrentLocation(loc);
                	setLatestKnownLocation(loc);
            		Address addr = new Address(Locale.ENGLISH);
            		addr.setLatitude(loc.getLatitude());
            		addr.setLongitude(loc.getLongitude());
            		addr.setFeatureName("last known location");
            		addr.setAdminArea("");
            		triggerAddressChange(addr);
	                Address address = getAddress(loc);
	                if (address != null)
	                {
	                    triggerAddressChange(address);
	                }
                }
            }

            // Only the network and GPS providers are tracked; when the second of them goes off,
            // triggerNoProviders also ends the probe.
            public void onProviderDisabled(String provider) 
            {
                if (provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0)
                {
                	setNetworkEnabled(false);
                    if (getGPSEnabled() == false)
                    {
                        triggerNoProviders();
                    }
                }
                else if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0)
                {
                    setGPSEnabled(false);
                    if (getNetworkEnabled() == false)
                    {
                        triggerNoProviders();
                    }
                }
            }

            // Only updates the flag; no new updates are requested here.
            public void onProviderEnabled(String provider) 
            {
            	if (provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0)
                {
                	setNetworkEnabled(true);
                }
                else if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0)
                {
                    setGPSEnabled(true);
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) 
            {
            	provider.toString();
            }
       };
    }
    
    private synchronized boolean getGPSEnabled()
    {
    	return gpsEnabled;
    }
    
    private synchronized boolean getNetworkEnabled()
    {
    	return networkEnabled;
    }
    
    private synchronized void setGPSEnabled(boolean enabled)
    {
    	gpsEnabled = enabled;
    }
    
    private synchronized void setNetworkEnabled(boolean enabled)
    {
    	networkEnabled = enabled;
    }
    
    /**
     * Registers for updates on the calling thread's looper and returns the geocoded last known
     * address or null; the caller in onLooperPrepared ignores the result, and exceptions are
     * swallowed.
     */
    private Address start()
    {
    	Address address = null;
    	try
    	{
	        // Removes any earlier registration of the shared listener before registering it again.
	        stop();
	        if (getLocationManager() != null)
	        {
		        if (getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER))
		        {
		        	setGPSEnabled(true);
		        }
		        else
		        {
		        	setGPSEnabled(false);
		        }
		        if (getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		        {
		        	setNetworkEnabled(true);
		        }
		        else
		        {
		        	setNetworkEnabled(false);
		        }
		        
		        Date date = new Date();
		        Location currLoc = this.getLastKnownLocation();
		        if (currLoc != null)
		        {
		            this.setLatestKnownLocation(currLoc);
		        }
		        // Same 1,800,000 ms rule as readLastKnownLocation, but a fresh fix is also
		        // broadcast and a stale one cleared without notice.
		        Location lastKnown = this.getLatestKnownLocation();
		        if (lastKnown != null)
		        {
		            if (date.getTime() - lastKnown.getTime() <= LASTKNOWNVALIDITY)
		            {
		        		Address addr = new Address(Locale.ENGLISH);
		        		addr.setLatitude(lastKnown.getLatitude());
		        		addr.setLongitude(lastKnown.getLongitude());
		        		addr.setFeatureName("last known location");
		        		addr.setAdminArea("");
		        		triggerAddressChange(addr);
		                address = getAddress(lastKnown);
		                if (address != null)
		                {
		                    triggerAddressChange(address);
		                }       
		            }
		            else
		            {
		                this.setLatestKnownLocation(null);
		            }
		        }

		        if (getGPSEnabled())
		        {
			        try
			        {
			            // Minimum 5000 ms and 20 m between GPS updates; the network registration
			            // below uses 5000 ms and 150 m.
			            getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 20, locationListener);
			        }
			        catch (Exception err)
			        {
			        }
		        }
		        if (getNetworkEnabled())
		        {
			        try
			        {
			            getLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 150, locationListener);
			        }
			        catch (Exception err)
			        {
			        }
		        }
		        // Non-short-circuit OR of both flags; with neither enabled, triggerNoProviders
		        // stops the probe at once, so the waiter also ends it with OnEnded.
		        boolean success = this.getGPSEnabled() | this.getNetworkEnabled();
		        if (!success)
		        {
		            triggerNoProviders();
		        }
	        }
    	}
    	catch (Exception err)
    	{
    	}
    	return address;
    }

    /**
     * A single removeUpdates with the shared listener cancels both provider registrations.
     */
    private void stop() 
    {
    	if (getLocationManager() != null)
    	{
    		getLocationManager().removeUpdates(locationListener);
    	}
    }
    
    private Location getLastKnownLocation()
    {
        Location retLoc = null;
        Location gpsLoc = null;
        Location networkLoc = null;
        
        if (getLocationManager() != null)
        {
            if (getNetworkEnabled())
            {
            	try
            	{
                    networkLoc = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            	}
            	catch (Exception err)
            	{
            	}
            }

            if (getGPSEnabled())
            {
            	try
            	{
                    gpsLoc = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
            	}
            	catch (Exception err)
            	{
            	}

            }
            
            // In both branches the newer fix wins; accuracy only breaks a tie: with equal times,
            // GPS accuracy 10 against network 50 picks GPS, while a GPS fix without accuracy picks
            // network.
            if (networkLoc != null && gpsLoc != null)
            {
	            if (gpsLoc.getAccuracy() < networkLoc.getAccuracy() && gpsLoc.hasAccuracy())
	            {
	                if (gpsLoc.getTime() < networkLoc.getTime())
	                {
	                    retLoc = networkLoc;
	                }
	                else
	                {
	                    retLoc = gpsLoc;
	                }
	            }
	            else
	            {
	                if (networkLoc.getTime() < gpsLoc.getTime())
	                {
	                    retLoc = gpsLoc;
	                }
	                else
	                {
	                    retLoc = networkLoc;
	                }
	            }
            }
            else
            {
            	if (networkLoc != null)
            	{
            		retLoc = networkLoc;
            	}
            	else
            	{
            		if (gpsLoc != null)
            		{
            			retLoc = gpsLoc;
            		}
            	}
            }
        }
        
        // Only locations with positive latitude and longitude are accepted
        if (retLoc != null)
        {
        	if (retLoc.getLatitude() > 0 && retLoc.getLongitude() > 0)
        	{
        	}
        	else
        	{
        		retLoc = null;
        	}
        }
        
        return retLoc;
    }
    
    private Address getAddress(Location loc)
    {
        Address retAddress = null;
    	Geocoder gc = new Geocoder(Configuration.getAppContext(), Locale.ENGLISH);
        try
        {
            // Takes the first of at most three results; an empty list leaves null without trying
            // the fallback, which runs only when an exception is thrown.
            List <Address> addresses = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 3);
            if (addresses.size() > 0)
            {
                retAddress = addresses.get(0);
            }
        }
        catch (Exception err)
        {
        	// Address not resolved. Fall back to DataAccess
        	// for geocoding.
        	try
        	{
                // Coordinates are cast to float here, keeping only about seven significant digits.
                String result = DataAccess.getInstance().resolveAddress((float)loc.getLatitude(), (float)loc.getLongitude());
	            if (result != null)
	            {
	                retAddress = new Address(Locale.ENGLISH);
			        retAddress.setLatitude(loc.getLatitude());
			        retAddress.setLongitude(loc.getLongitude());
			        retAddress.setFeatureName(result);
			        retAddress.setAdminArea("");
	            }
        	}
        	catch (Exception err2)
        	{
        	}
        }
        return retAddress;
    }
    
	/**
	 * Each listener's exception is swallowed so the rest are still called, all under the list
	 * lock.
	 */
	private void triggerAddressChange(Address address)
	{
    	synchronized (list)
    	{
		    for (int i = 0; i < list.size(); i++)
	        {
	        	AddressListener addressListener = list.get(i);
	        	try
	        	{
	        		addressListener.OnAddressUpdated(address);
	        	}
	        	catch (Exception err)
	        	{
	        	}
	        }
    	}
	}
	
	/**
	 * Same delivery rules as triggerAddressChange.
	 */
	private void triggerCurrentLocation(Location loc)
	{
    	synchronized (list)
    	{
		    for (int i = 0; i < list.size(); i++)
	        {
	        	AddressListener addressListener = list.get(i);
	        	try
	        	{
	        		addressListener.OnCurrentLocation(loc);
	        	}
	        	catch (Exception err)
	        	{
	        	}
	        }
    	}
	}
	
	
	
	/**
	 * Called only from the waiter thread at the end of a probe.
	 */
	private void triggerEnded()
	{
    	synchronized (list)
    	{
		    for (int i = 0; i < list.size(); i++)
	        {
	        	AddressListener addressListener = list.get(i);
	        	try
	        	{
	        		addressListener.OnEnded();
	        	}
	        	catch (Exception err)
	        	{
	        	}
	        }
    	}
	}
	
	private void triggerNoProviders()
	{
		// Wakes the waiter first so the probe shuts down through its normal path, including
		// OnEnded.
		stopProbeLocation();
    	synchronized (list)
    	{
		    for (int i = 0; i < list.size(); i++)
	        {
	        	AddressListener addressListener = list.get(i);
	        	try
	        	{
	        		addressListener.OnNoProviders();
	        	}
	        	catch (Exception err)
	        	{
	        	}
	        }
    	}
	}
	
	// Chooses between the new location and the stored one: GPS fixes always win,
	// otherwise older or less accurate overlapping fixes keep the stored location
	private Location adjustLocation(Location loc)
	{
        Location retLoc = null;
        // The first fix, or the first after the store was cleared, is stored and accepted
        // unchanged.
        retLoc = writeLatestKnownLocation(loc);
        if (retLoc == null)
        {
	        if (LocationManager.GPS_PROVIDER.equals(loc.getProvider()))
	        {
	        	setLatestKnownLocation(loc);
	        	retLoc = loc;
	        }
	        else
	        {
	        	Location lastKnown = getLatestKnownLocation();
	        	// A stored fix cleared meanwhile by readLastKnownLocation compares as this fix, so
	        	// this fix is stored.
	        	if (lastKnown == null)
	        		lastKnown = loc;
	        	// A fix stamped earlier than the stored one is dropped and the stored one
	        	// returned.
	        	if (loc.getTime() - lastKnown.getTime() < 0)
	        	{
	        		retLoc = lastKnown;
	        	}
	        	else
	        	{
			        // Example: stored accuracy 20, new accuracy 50; at distance 30 the fixes
			        // overlap (30 < 50) and the tighter stored fix is kept; at distance 80 the new
			        // fix is stored; equal accuracy keeps the new one.
			        float dist = loc.distanceTo(lastKnown);
			        if (dist < loc.getAccuracy())
			        {
			      	  if (loc.getAccuracy() > lastKnown.getAccuracy())
			      	  {
			          	  retLoc = lastKnown;
			      	  }
			      	  else
			      	  {
			          	  setLatestKnownLocation(loc);
			          	  retLoc = loc;
			      	  }
			        }
			        else
			        {
			          	  setLatestKnownLocation(loc);
			          	  retLoc = loc;
			        }
	        	}
	        }
        }

        return retLoc;
	}
	

	
}
