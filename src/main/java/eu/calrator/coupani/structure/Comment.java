/*
 * Parcelable, sortable user comment. The constructor turns an epoch time in milliseconds into a
 * Calendar, and the parcel stores that Calendar back as milliseconds in a fixed field order.
 */
package eu.calrator.coupani.structure;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Sorting puts higher ids first. Equal ids compare as 0.
 */
public class Comment implements Parcelable, Comparable<Comment> {

	public long id;
	public String avatar;
	public String authorName;
	public Calendar date;
	public int rating;
	public String text;

	public Comment(long gId, String gAuthor, long gDate, int gRating,
			String gText, String gAvatar) {
		super();
		this.id = gId;
		this.authorName = gAuthor;
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(gDate);
		this.date = date;
		this.rating = gRating;
		this.text = gText;
		this.avatar = gAvatar;
		// An empty avatar string is stored as null, so readers test only for null.
		if (this.avatar != null && this.avatar.equals(""))
			this.avatar = null;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor: id, avatar, author, time in
	 * milliseconds, text, rating.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.avatar);
		dest.writeString(this.authorName);
		dest.writeLong(this.date.getTimeInMillis());
		dest.writeString(this.text);
		dest.writeInt(this.rating);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	public Comment(Parcel in) {
		this.id = in.readLong();
		this.avatar = in.readString();
		this.authorName = in.readString();
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(in.readLong());
		this.date = date;
		this.text = in.readString();
		this.rating = in.readInt();
	}

	public int compareTo(Comment another) {
		// Compares instead of subtracting, so large ids cannot overflow. For ids 5 and 9,
		// comparing 5 with 9 gives 1, which places 9 first.
		return this.id < another.id ? 1 : (this.id == another.id ? 0 : -1);
	}

}
