/*
 * Parcelable named locality with an optional coordinate and a reference string.
 */
package eu.calrator.coupani.structure;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public class LocalityStructure implements Parcelable {
	
	public String name;
	
	public PointF coordinate;
	public String reference;
	
	public LocalityStructure() {
	}

	private LocalityStructure(Parcel in) {
		this.name = in.readString();
		this.reference = in.readString();
		// A flag of 1 means two floats (x then y) follow; any other value leaves coordinate null.
		boolean hasCoords = in.readInt() == 1;
		if (hasCoords) {
			this.coordinate = new PointF();
			this.coordinate.x = in.readFloat();
			this.coordinate.y = in.readFloat();
		} else {
			this.coordinate = null;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.name);
		out.writeString(this.reference);
		// Writes 1 and the two floats when a coordinate exists, and just 0 otherwise. The read
		// side checks this flag before reading any floats, so the order name, reference, flag, x,
		// y must stay identical on both sides.
		out.writeInt(this.coordinate != null ? 1 : 0);
		if (this.coordinate != null) {
			out.writeFloat(this.coordinate.x);
			out.writeFloat(this.coordinate.y);
		}
	}
	
	public static final Parcelable.Creator<LocalityStructure> CREATOR = new Parcelable.Creator<LocalityStructure>() {
		public LocalityStructure createFromParcel(Parcel in) {
			return new LocalityStructure(in);
		}
		public LocalityStructure[] newArray(int size) {
			return new LocalityStructure[size];
		}
	};
}
