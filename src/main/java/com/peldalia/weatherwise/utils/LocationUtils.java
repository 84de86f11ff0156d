/*
 * Obtains a device location in two independent ways. The first path registers one listener on the
 * best coarse-accuracy provider through registerLocationListeners. getCurrentLocation then polls
 * until that listener stores a fix or a timeout passes, falling back to getBestLastKnownLocation,
 * which picks the newest cached fix across providers. The second path, getLocation, listens on
 * both GPS and network providers and reports through a LocationResult callback, either from
 * whichever listener fires first or, after 20 seconds, from the newer cached fix. The two paths
 * keep separate managers and listeners, and a static holder lets other code share one instance.
 */
package com.peldalia.weatherwise.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationUtils {
	public static final int TIMEOUT_LONG = 50;
	public static final int TIMEOUT_SHORT = 50;
	/**
	 * Shared instance, set and read only through the synchronized accessors; null until
	 * setInstance is called.
	 */
	public static LocationUtils _instance = null;
	
	public static synchronized void setInstance(LocationUtils utils) {
		_instance=utils;
	}
	
	public static synchronized LocationUtils getActiveInstance() {
		return _instance;
	}

	private LocationManager locationManager;
	private LocationListener listenerCoarse;
	/**
	 * Written by the listener callback while getCurrentLocation reads it from its wait loop, hence
	 * volatile.
	 */
	private volatile Location mLocation;
	/**
	 * Set when a fix arrives and cleared when the provider goes out of service or is disabled; the
	 * wait loop in getCurrentLocation ends once it is true.
	 */
	private volatile boolean locationAvailable=false;
	private boolean isRegistered=false;
	
	public synchronized boolean isRegistered()
	{
		return(this.isRegistered);
	}
	
	public synchronized boolean hasLocation() {
		return(mLocation!=null);
	}
	
	/**
	 * Fetches the manager and creates the listener only when they are missing, then asks the best
	 * enabled coarse provider for updates with zero minimum time and distance. If the request
	 * throws, it returns false and isRegistered stays false; an IllegalArgumentException is logged
	 * as location services being disabled.
	 */
	public synchronized boolean registerLocationListeners(Context ctx) {
		boolean success=true;
		// Get the location manager
		if(locationManager==null)
			locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

		// Criteria for selecting the location provider: coarse accuracy
		Criteria criteriaCoarse = new Criteria();
		criteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);

			if (listenerCoarse == null)
				createLocationListeners();
		
		try {
			String locationProvider = locationManager.getBestProvider(criteriaCoarse, true);
			locationManager.requestLocationUpdates(locationProvider, 0, 0,
					listenerCoarse);
			isRegistered=true;
		}
		 catch (IllegalArgumentException ill) {
				Log.e("peldalia", "[LocationUtils] location services not enabled " + ill.toString());
				success=false;
				isRegistered=false;
		}
		catch (Exception e) {
			Log.e("peldalia", "[LocationUtils] unable to obtain current location "+e.toString());
			e.printStackTrace();
			success=false;
			isRegistered=false;
		}
		return(success);
	}
	
	public synchronized void removeLocationListeners()
	{
		isRegistered=false;
		// The listener is set to null after removal so the next registerLocationListeners builds a
		// fresh one.
		if(listenerCoarse!=null) {
			locationManager.removeUpdates(listenerCoarse);
			listenerCoarse=null;
		}
	}
	
	private synchronized void createLocationListeners()
	{
		listenerCoarse = new LocationListener() {

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				switch (status) {
				// These statuses mean the signal is lost
				case LocationProvider.OUT_OF_SERVICE:
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					locationAvailable = false;
					break;
				}
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
				locationAvailable = false;
			}

			// Each listener delivers a single fix: it stores the location, marks it available and
			// unregisters itself, so getting another fix needs a new registration.
			public void onLocationChanged(Location location) {
				mLocation=location;
				locationAvailable = true;
				removeLocationListeners();
			}
		};
		
	}

	/**
	 * timeOut is in seconds. Without a registered listener it returns the newest cached fix at
	 * once; otherwise it checks every 20 ms for a listener fix, e.g. timeOut 50 becomes 50000 ms
	 * before the cached-fix fallback is used. Any exception gives null.
	 */
	public Location getCurrentLocation(Context ctx,int timeOut) {
		Location loc=null;
		if(!isRegistered()) {
			loc=getBestLastKnownLocation(ctx);
		}
		else {
			boolean timedOut=false;
			long lTimeOut=(timeOut*1000);
			long beginTime=System.currentTimeMillis();
			long endTime=0;
			// Cleared first so only a fix that arrives after this call ends the wait.
			locationAvailable=false;
			try {
				// Wait for the listener to deliver a location, or fall back to the last known one on timeout
				while (!timedOut && !locationAvailable) {
					endTime=System.currentTimeMillis();
					if((endTime-beginTime)>lTimeOut) {
						timedOut=true;
						Criteria criteria=new Criteria();
						Location bestLoc=null;
						List<String> providers = locationManager.getProviders(criteria, false);
						for(String provider : providers) {
							Location location = locationManager.getLastKnownLocation(provider);
							if(location!=null)
							{
								if(bestLoc==null)
								{
									bestLoc=location;
								}
								else 
								{
									if(location.getTime()>bestLoc.getTime())
									{
										bestLoc=location;
									}
								}
							}
						}
							
						if(locationManager==null) 
							loc = bestLoc;
						else
							loc=getBestLastKnownLocation(ctx);
					}
					Thread.sleep(20);
				}				
				
				if(!timedOut) {
					loc=mLocation;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("peldalia", "[LocationUtils] location is null " + e.toString());
				loc=null;
			}
		}

		return (loc);
	}

	 
	/**
	 * Looks at all providers, enabled or not, and keeps the fix with the largest timestamp; a GPS
	 * fix at time 1000 and a network fix at 1500 give the network fix. Returns null when no
	 * provider has a cached fix.
	 */
	public static Location getBestLastKnownLocation(Context ctx) {
		    LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		    Criteria criteria = new Criteria();
		    criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		 
		    Location bestLocation = null;
		 
		    List<String> providers = locationManager.getProviders(criteria, false);	 
		    for(String provider : providers) {
		        Location location = locationManager.getLastKnownLocation(provider);
		        if(location!=null) {
		        	if(bestLocation==null) {
		        		bestLocation=location;
		        	}
		        	else {
		        		if(location.getTime()>bestLocation.getTime()) {
		        			bestLocation=location;
		        		}
		        	}
		        }
		    }    
		    
		    return bestLocation;
		}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
	
	Timer timer1;
	LocationManager lm;
	LocationResult locationResult;
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * If an enabled check throws, that flag keeps its previous value. Returns false without
	 * listening when neither provider is enabled; otherwise it starts listeners on the enabled
	 * ones plus a 20000 ms timer that reports a cached fix instead.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		if (lm == null)
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// don't start listeners if no provider is enabled
		if (!gps_enabled && !network_enabled)
			return false;

		if (gps_enabled)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListenerGps);
		if (network_enabled)
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		timer1 = new Timer();
		timer1.schedule(new GetLastLocation(), 20000);
		return true;
	}

	/**
	 * The first fix from either listener cancels the timer, reports the location and unregisters
	 * both listeners.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timer1.cancel();
			locationResult.gotLocation(location);
			lm.removeUpdates(this);
			lm.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Runs on the Timer's thread when no listener fired within 20 seconds: stops both listeners
	 * and reports the newer cached fix, the only one present, or null; equal timestamps go to the
	 * network fix.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			}
			locationResult.gotLocation(null);
		}
	}
}
