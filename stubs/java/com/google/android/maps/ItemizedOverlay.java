// Plain stand-in of the Google Maps add-on's ItemizedOverlay (the add-on is not in any registry):
// draws the items that populate() took from createItem, and hit-tests their markers on a tap.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(final Drawable gDefaultMarker) {
		defaultMarker = gDefaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Takes size() items from createItem; only these are drawn and tapped.
	 */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(final int gPosition) {
		return items.get(gPosition);
	}

	/**
	 * Nothing is focused in this stand-in, so there is nothing to clear.
	 */
	protected void setLastFocusedIndex(final int gIndex) {
	}

	protected static Drawable boundCenter(final Drawable gMarker) {
		final int w = gMarker.getIntrinsicWidth();
		final int h = gMarker.getIntrinsicHeight();
		gMarker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return gMarker;
	}

	protected static Drawable boundCenterBottom(final Drawable gMarker) {
		final int w = gMarker.getIntrinsicWidth();
		final int h = gMarker.getIntrinsicHeight();
		gMarker.setBounds(-w / 2, -h, w - w / 2, 0);
		return gMarker;
	}

	private Drawable markerOf(final Item gItem) {
		return gItem.marker != null ? gItem.marker : defaultMarker;
	}

	/**
	 * The shadow flag is ignored and items are drawn in createItem order, while the Maps class
	 * also draws marker shadows and by default orders items by latitude.
	 */
	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		for (final Item item : items) {
			final Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * The last item is drawn on top, so it is hit-tested first.
	 */
	@Override
	public boolean onTap(final GeoPoint p, final MapView mapView) {
		final Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			final Point at = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			if (markerOf(items.get(i)).getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(final int index) {
		return false;
	}
}
