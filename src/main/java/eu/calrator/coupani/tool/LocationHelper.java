package eu.calrator.coupani.tool;

import android.content.Context;
import android.graphics.PointF;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import eu.calrator.coupani.MyApplication;

import java.io.IOException;
import java.util.List;

public class LocationHelper {
	public static final String TAG = "LocationHelper";

	
	
	/**
	 * Nacte adresu pro zadane souradnice.
	 * @param gLoc Zadane souradnice.
	 * @return Adresa pro zadane souradnice nebo NULL, pokud adresu nelze zjistit
	 * ci jiste potize se site.
	 */
	public static Address readAddressFromLocation(Location gLoc) {
		// Asks the geocoder for one result only; null on network errors or no match.
		Context context = MyApplication.getInstance();
		
		Geocoder gCoder = new Geocoder(context);
		List<Address> addresses;
		try {
			addresses = gCoder.getFromLocation(gLoc
					.getLatitude(), gLoc.getLongitude(), 1);
			if (addresses != null && addresses.size() > 0) {
				return addresses.get(0);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error when reading address from location.", e);
		}
		
		return null;
	}
	
	
	
	/**
	 * Vaci, kordinatu adresa.
	 * @param gAddress Adresa (albo nazev mista)
	 * @return
	 */
	public static List<Address> readLocationsFromAddress(String gAddress) {
		Context context = MyApplication.getInstance();

		Geocoder geocoder = new Geocoder(context);

		List<Address> addresses = null;
		try {
			// Up to five matches; null on errors, possibly an empty list when nothing is found.
			addresses = geocoder.getFromLocationName(gAddress, 5);
		} catch (IOException e) {
			addresses = null;
			Log.e(TAG, "Error when reading location from address.", e);
		}

		return addresses;
	}
	
	
	
	/**
	 * Vrati hruba souradnice, nebo (null), pokud nemam zadna data (sit a GPS je vypnuta).
	 * @return
	 */
	public static PointF getCoarsePointF() {
		PointF posF;
		
		Location myCoordinateLocation = getCoarseLocation();
		
		if (myCoordinateLocation == null) {
			posF = null;
		} else {
			// Same convention as CoordinateConvertor: x is longitude, y is latitude.
			posF = new PointF((float) myCoordinateLocation.getLongitude(), (float) myCoordinateLocation.getLatitude());
		}
		
		return posF;
	}
	
	
	
	/**
	 * Vrati hruba souradnice ze site nebo null, pokud nemam zadna data (sit je vypnuta).
	 * @return
	 */
	public static Location getCoarseLocation() {	
		LocationManager locationManager =  (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		Location loc = null;
				
		final Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false); // no need for height
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setBearingRequired(false); // no need for bearing
		criteria.setPowerRequirement(Criteria.POWER_LOW); // low power
		criteria.setSpeedRequired(false); // no need for speed
		// Only enabled providers are considered. The last cached fix is returned with no new
		// request, so it may be old or null.
		final String locationProvider = locationManager.getBestProvider(criteria, true);
		
		
		if (locationProvider != null) {
			loc = locationManager.getLastKnownLocation(locationProvider); 
		}
		
		return loc;
	}
	
	
	
	/**
	 * Vrati aktualni presnou pozici pocitace, nebo null, pokud ji nelze zjisnit 
	 * (neni zapnuto GPS atd).
	 * U GPS si pocka na prvni callback s polohou.
	 * *(NESMI SE VOLAT V MAIN THREAD - blokuje, dokud neprijde poloha z main looperu)*
	 * @return Vraci null, pokud GPS neni k dispozici, nebo je vypnute, nebo zadna GPS data pro zvolenz kriteria nejsou k dispozici.
	 */
	public static Location getFineLocation() {
		Location loc = null;
		LocationManager locationManager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		final Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(false); 
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setBearingRequired(false); 
		criteria.setSpeedRequired(false); 
		// Disabled providers are allowed here and then rejected explicitly by isProviderEnabled
		// below.
		final String locationProvider = locationManager.getBestProvider(criteria, false);
		
		if (locationProvider != null && locationManager.isProviderEnabled(locationProvider)) {
			LocationReader locationReader = new LocationReader();

			Looper mainLooper = Looper.getMainLooper();

			//Callbacky chodi na main looper, getLocation() ceka na prvni z nich.
			locationManager.requestLocationUpdates(locationProvider, 1, 0, locationReader, mainLooper);	

			// Blocks until the first fix, or until the provider is disabled or no fix has come
			// for 30 s, which yield null. On the main thread it would wait for callbacks that
			// thread has to deliver, and return null only after those 30 s.
			loc = locationReader.getLocation();
			// Updates are removed once one result is in, so the listener receives nothing further.
			locationManager.removeUpdates(locationReader);

		}
		return loc;
	}
	
	
	/**
	 * Vrati nastavenou a platnou defaultni souradnici.
	 * OKAMZITE - zadny requrst do sensoru.
	 * @return
	 */
	public static Location getDefaultLocation() {
		double testLat = 49.74369812011719;
		double testLng = 15.338800430297852;
		float testAccurancy = Float.MAX_VALUE;

		Location myLocation = new Location(LocationManager.NETWORK_PROVIDER);
		myLocation.setLatitude(testLat);
		myLocation.setLongitude(testLng);
		// The largest float marks this as the least precise possible fix.
		myLocation.setAccuracy(testAccurancy);
		myLocation.setTime(System.currentTimeMillis());

		return myLocation;
	}
	
	
	
	
	private static class LocationReader implements LocationListener {
		
		private static final long MAX_WAIT_MILLIS = 30000;
		
		Location loc;
		// Set by the first fix or a disabled provider, either of which may come before the wait.
		boolean done;
		
		/**
		 * Nacte pozici ze vstupu.
		 * Pocka si na polohu - blokuje! Nejdele MAX_WAIT_MILLIS, pak vrati null.
		 * @return
		 */
		public synchronized Location getLocation()  {
			long end = System.currentTimeMillis() + MAX_WAIT_MILLIS;
			long left = MAX_WAIT_MILLIS;
			try {
				while (!done && left > 0) {
					wait(left);
					left = end - System.currentTimeMillis();
				}
			} catch (InterruptedException e) {
				return null;
			}
			return loc;
		}
		
		@Override
		public synchronized void onLocationChanged(Location gLocation) {
			loc = gLocation;
			done = true;
			notifyAll();
		}

		@Override
		public synchronized void onProviderDisabled(String provider) {
			done = true;
			notifyAll();
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	} // Konec pomocne tridy
}
