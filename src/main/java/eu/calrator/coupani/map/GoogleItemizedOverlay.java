/*
 * Map overlay that draws GoogleOverlayItem markers supplied by GoogleItemizedOverlayManager and
 * acts on taps. A tapped item tagged with a PlaceStructure opens PlaceDetailActivity; one tagged
 * with a MapClusterStructure animates and zooms the map onto the cluster. Finger lifts and zoom
 * changes seen while drawing are reported to the manager through mapZoomedOrScrolled so it can
 * decide to reload. Each list change goes through internalPopulate, which refreshes the cached
 * size and runs populate on the handler's thread.
 */
package eu.calrator.coupani.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import eu.calrator.coupani.activity.PlaceDetailActivity;
import eu.calrator.coupani.structure.MapClusterStructure;
import eu.calrator.coupani.structure.PlaceStructure;
import eu.calrator.coupani.tool.CoordinateConvertor;

import java.util.ArrayList;
import java.util.List;

public class GoogleItemizedOverlay extends ItemizedOverlay<GoogleOverlayItem> {
	
	/**
	 * size() returns this snapshot rather than itemList.size(), so it always matches the list as
	 * it was at the last populate.
	 */
	private int itemListSize;
	private List<GoogleOverlayItem> itemList = new ArrayList<GoogleOverlayItem>();
	/**
	 * -1 means no zoom recorded yet; draw fills it on its first call, so the first frame reports
	 * no zoom change.
	 */
	private int lastZoomLevel;
	private Context context;
	private MapView mapView;
	private GoogleItemizedOverlayManager manager;
	/**
	 * Set when a move carries two pointers and cleared on the next down, so a pinch that ends over
	 * a marker is not treated as a tap.
	 */
	private boolean isPinch;
	private Handler handler;
	
	public  GoogleItemizedOverlay (final Drawable defaultMarker, final Context gContext, final MapView gMapView, final GoogleItemizedOverlayManager gManager) {
		super(boundCenter(defaultMarker));
		
		// The Handler binds to the constructing thread's looper; internalPopulate uses it to run
		// populate on that thread.
		handler = new Handler();
		
		itemListSize = 0;
		lastZoomLevel = -1;
		isPinch = false;
		
		// Runs before context, mapView and manager are set; internalPopulate touches only the list
		// and handler, so this order holds.
		internalPopulate();
		
		context = gContext;
		mapView = gMapView;
		manager = gManager;
	}
	
	/**
	 * Set the overlay item list that the overlay has to draw. 
	 *  
	 * @param gItemList
	 */
	public void setItemList(final List<GoogleOverlayItem> gItemList) {
		itemList = gItemList;
		
		// Resets the focus index before repopulating, so no focus tied to the previous list
		// survives.
		setLastFocusedIndex(-1);
		
		internalPopulate();
	}
	
	public static Drawable boundCenter(final Drawable gDrawable) {
		return ItemizedOverlay.boundCenter(gDrawable);
	}
	
	public static Drawable boundCenterBottom(final Drawable gDrawable) {
		return ItemizedOverlay.boundCenterBottom(gDrawable);
	}
	
	public void clearItems() {
		itemList.clear();
		
		setLastFocusedIndex(-1);
		
		internalPopulate();
	}
	
	@Override
	protected boolean onTap(final int index) {
		// The base class handles the tap first; the place or cluster action runs only when it
		// returns false.
		if (super.onTap(index)) {
			return true;
		}
		
		if (isPinch) {
			return false;
		}
		
		final GoogleOverlayItem item = itemList.get(index);
		
		final Object o = item.getTag();
		
		if (o instanceof PlaceStructure) {
			final PlaceStructure place = (PlaceStructure) o;
			
			openPlaceDetail(place);
		}
		else  if (o instanceof MapClusterStructure) {
			final MapClusterStructure cluster = (MapClusterStructure) o;
			
			zoomToCluster(cluster);
		}
		return true;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
					  
	  switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN: {
	    	isPinch = false;
	    	break;
	    }
	    case MotionEvent.ACTION_UP: {
    		// Every finger lift asks the manager to check for reload; the manager itself decides
    		// whether the movement is large enough.
    		manager.mapZoomedOrScrolled();
	    	break;
	    }
	  	case MotionEvent.ACTION_MOVE: {
	  		if (event.getPointerCount() == 2) {
	  			isPinch = true;
	  		}
	  		break;
	  	}
	  	default:
	  	{
	  		// DoNothing
	  	}
	  }
	  return false;
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow flag is always passed as false, so neither pass draws marker shadows.
		super.draw(canvas, mapView, false);
		
		if(lastZoomLevel == -1) {
			lastZoomLevel = mapView.getZoomLevel();
		}
		
		// Catches zoom changes that arrive without touch events, e.g. zoom buttons taking the map
		// from 12 to 13.
		if(mapView.getZoomLevel() != lastZoomLevel)
		{
			manager.mapZoomedOrScrolled();
			lastZoomLevel = mapView.getZoomLevel();
		}
	}
	
	private void zoomToCluster(final MapClusterStructure cluster) {
		
		// Diameter is scaled by 1E6 into GeoPoint units, e.g. 0.02 becomes 20000, and used for
		// both latitude and longitude span.
		final int spanE6 = (int) (cluster.diameter * 1E6);  
		final GeoPoint center = CoordinateConvertor.pointFToGeoPoint(cluster.coordinate);	  
				  
				   	
		// zoomToSpan runs in the animation's completion callback so the zoom applies at the new
		// center, and the reload check follows it.
		mapView.getController().animateTo(center, new Runnable(){

		   public void run() {
			   mapView.getController().zoomToSpan(spanE6, spanE6);
			   manager.mapZoomedOrScrolled();
		  	}});	
		
	}
	
	private void openPlaceDetail(final PlaceStructure place) {
		final Intent intent = new Intent(context, PlaceDetailActivity.class);
		
		intent.putExtra(PlaceDetailActivity.INTENT_PLACE, place);
		
		context.startActivity(intent);
	}
	
	@Override
	protected GoogleOverlayItem createItem(final int i){
		return itemList.get(i);
	}

	@Override
	public int size() {
		return itemListSize;
	}
	
	public void internalPopulate() {
		itemListSize = itemList.size();
		
		final Runnable runnable = new Runnable() {
			public void run() {
				populate();
			}
		};
		
		// If calling thread is the same that the handler is using run simply the
		// Runnable, else add it to the handler queue.
		if (handler.getLooper().getThread().equals(Thread.currentThread())) {
			runnable.run();
		}
		else {
			handler.post(runnable);
		}
	}
}
