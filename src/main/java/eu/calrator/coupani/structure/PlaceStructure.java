/*
 * Parcelable place record with comments, gallery images and typed parameter values. Parameters
 * live both in an ordered list and in a Hashtable keyed by ids. addParam keeps the two in step,
 * and the Parcel constructor rebuilds both through it. getUrl derives the public page address from
 * the name and id.
 */
package eu.calrator.coupani.structure;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import eu.calrator.coupani.Config;
import eu.calrator.coupani.tool.TextConvertor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PlaceStructure implements Parcelable {

	public long id;
	public int type_id;
	public String name;
	public String description;

	private ArrayList<PlaceParamStructure> params = new ArrayList<PlaceParamStructure>();
	/**
	 * Index over params used by getParam and filled only by addParam. A repeated ids replaces the
	 * earlier entry here, while the list keeps both.
	 */
	private Hashtable<String, PlaceParamStructure> idsToParams = new Hashtable<String, PlaceParamStructure>();

	public ArrayList<Comment> comments = new ArrayList<Comment>();
	public ArrayList<PlaceImage> gallery = new ArrayList<PlaceImage>();

	public PointF coordinate;
	public int rating;
	public String distance;

	public boolean deleted;

	public PlaceStructure() {
		super();
	}

	private PlaceStructure(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.description = in.readString();
		boolean hasCoords = in.readInt() == 1;
		if (hasCoords) {
			this.coordinate = new PointF();
			this.coordinate.x = in.readFloat();
			this.coordinate.y = in.readFloat();
		} else {
			this.coordinate = null;
		}
		this.type_id = in.readInt();
		this.rating = in.readInt();
		boolean[] boolArr = new boolean[1];
		in.readBooleanArray(boolArr);
		this.deleted = boolArr[0];
		// Reads into the already created lists, matching the writeTypedList calls for comments and
		// then gallery.
		in.readTypedList(this.comments, Comment.CREATOR);
		in.readTypedList(this.gallery, PlaceImage.CREATOR);
		int sizeParams = in.readInt();
		this.params = new ArrayList<PlaceParamStructure>(sizeParams);
		for (int i = 0; i < sizeParams; i++) {
			// readParcelable uses the class name written by writeParcelable to pick the concrete
			// subclass's CREATOR, which is why the abstract base needs none. The class loader
			// given here must be able to see those subclasses.
			PlaceParamStructure ps = in.readParcelable(this.getClass()
					.getClassLoader());
			this.addParam(ps);
		}
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeString(this.name);
		out.writeString(this.description);
		out.writeInt(this.coordinate != null ? 1 : 0);
		if (this.coordinate != null) {
			out.writeFloat(this.coordinate.x);
			out.writeFloat(this.coordinate.y);
		}
		out.writeInt(this.type_id);
		out.writeInt(this.rating);
		out.writeBooleanArray(new boolean[] { this.deleted });

		out.writeTypedList(this.comments);
		out.writeTypedList(this.gallery);

		out.writeInt(this.params.size());
		for (PlaceParamStructure param : this.params)
			out.writeParcelable(param, 0);
	}

	public static final Parcelable.Creator<PlaceStructure> CREATOR = new Parcelable.Creator<PlaceStructure>() {
		public PlaceStructure createFromParcel(Parcel in) {
			return new PlaceStructure(in);
		}

		public PlaceStructure[] newArray(int size) {
			return new PlaceStructure[size];
		}
	};

	public URL getUrl() {
		URL url = null;
		try {
			String sluggiedName = TextConvertor.getUrlString(this.name);
			// Builds SERVER_URL/mista/<slug>-<id>, so id 42 ends in "-42". If even the root URL
			// below is malformed, the first error is rethrown unchecked.
			url = new URL(Config.SERVER_URL + "/" + "mista/" + sluggiedName
					+ "-" + this.id);
		} catch (MalformedURLException e1) {
			// Fall back to the server root url.
			try {
				url = new URL(Config.SERVER_URL + "/");
			} catch (MalformedURLException e2) {
				throw new RuntimeException(e1);
			}
		}
		return url;
	}

	public PlaceParamStructure getParam(String gIds) {
		return this.idsToParams.get(gIds);
	}

	public void addParam(PlaceParamStructure gParam) {
		this.params.add(gParam);
		this.idsToParams.put(gParam.ids, gParam);
	}

	public List<PlaceParamStructure> getParamList() {
		// Returns the live list; adding through it bypasses idsToParams, so use addParam instead.
		return this.params;
	}

}
