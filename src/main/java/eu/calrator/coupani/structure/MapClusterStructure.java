/*
 * Plain data holder pairing a coordinate with a diameter and a count.
 */
package eu.calrator.coupani.structure;

import android.graphics.PointF;

public class MapClusterStructure {

	public PointF coordinate;
	public float diameter;
	public int count;

}
