/*
 * Parcelable image record whose URLs are built from Config.SERVER_URL and a relative path, with
 * its creation time kept as a Calendar.
 */
package eu.calrator.coupani.structure;

import android.os.Parcel;
import android.os.Parcelable;

import eu.calrator.coupani.Config;

import java.util.Calendar;

public class PlaceImage implements Parcelable {

	public long id;
	private String rawUrl;
	public String title;
	public String author;
	public Calendar created;

	public PlaceImage(long id, String url, String title, String author,
			long created) {
		super();
		this.id = id;
		this.rawUrl = url;
		this.title = title;
		this.author = author;
		Calendar calendarDate = Calendar.getInstance();
		// The created argument is in seconds, so it is scaled to milliseconds: 1500 becomes
		// 1,500,000.
		calendarDate.setTimeInMillis(created * 1000L);
		this.created = calendarDate;
	}

	public String getThumbUrl() {
		// The thumbnail URL is the full URL plus ".thumb.jpg"; for example, rawUrl "a/b" gives
		// SERVER_URL + "/a/b.thumb.jpg".
		return new StringBuilder().append(Config.SERVER_URL).append("/")
				.append(rawUrl).append(".thumb.jpg").toString();
	}

	public String getFullUrl() {
		return new StringBuilder().append(Config.SERVER_URL).append("/")
				.append(rawUrl).toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeString(this.rawUrl);
		out.writeString(this.title);
		out.writeString(this.author);
		// Stores milliseconds, which is why the Parcel constructor uses the value without the
		// seconds scaling.
		out.writeLong(this.created.getTimeInMillis());
	}

	public static final Parcelable.Creator<PlaceImage> CREATOR = new Parcelable.Creator<PlaceImage>() {
		public PlaceImage createFromParcel(Parcel in) {
			return new PlaceImage(in);
		}

		public PlaceImage[] newArray(int size) {
			return new PlaceImage[size];
		}
	};

	public PlaceImage(Parcel in) {
		this.id = in.readLong();
		this.rawUrl = in.readString();
		this.title = in.readString();
		this.author = in.readString();
		Calendar created = Calendar.getInstance();
		created.setTimeInMillis(in.readLong());
		this.created = created;
	}

}
