/*
 * Parcelable value of one place parameter, keyed by the ids of its definition in the application
 * config. The base class writes and reads ids first; each subclass calls super and then appends
 * its own value, so both sides keep the same order. A boolean value travels as a one-element
 * boolean array. A chosen option travels only as its ids and is resolved back to the Choise
 * through the global config when read.
 */
package eu.calrator.coupani.structure;

import android.os.Parcel;
import android.os.Parcelable;

import eu.calrator.coupani.MyApplication;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.BooleanPlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam;
import eu.calrator.coupani.structure.ApplicationConfig.PlaceParam.MultichoisePlaceParam.Choise;

public abstract class PlaceParamStructure implements Parcelable {

	public String ids;

	// =============================== CONSTRUCTOR
	// ==============================================

	public PlaceParamStructure(String gIds) {
		super();
		this.ids = gIds;
	}

	public PlaceParamStructure(Parcel in) {
		this.ids = in.readString();
	}

	/**
	 * Returns "yes" or "no" for booleans, and the choice ids or null for multiple choice.
	 */
	public abstract String getStringValue();

	// =============================== PARCELABLE
	// =================================================

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ids);
	}

	// =============================== IMPLEMENTATIONS
	// ============================================

	public static class BooleanPlaceParamStructure extends PlaceParamStructure {
		public boolean value;

		public static final Parcelable.Creator<BooleanPlaceParamStructure> CREATOR = new Parcelable.Creator<BooleanPlaceParamStructure>() {
			public BooleanPlaceParamStructure createFromParcel(Parcel in) {
				return new BooleanPlaceParamStructure(in);
			}

			public BooleanPlaceParamStructure[] newArray(int size) {
				return new BooleanPlaceParamStructure[size];
			}
		};

		// =============================== CONSTRUCTOR
		// ==============================================

		public BooleanPlaceParamStructure(String gIds, boolean gValue) {
			super(gIds);
			this.value = gValue;
		}

		// =============================== PARCELABLE
		// =================================================

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			dest.writeBooleanArray(new boolean[] { this.value });
		}

		public BooleanPlaceParamStructure(Parcel in) {
			super(in);

			boolean[] booleans = new boolean[1];
			in.readBooleanArray(booleans);
			this.value = booleans[0];
		}

		// =============================== UTILS
		// ===============================================

		public String getStringValue() {
			// Maps true to "yes" and false to "no" through the definition class.
			return BooleanPlaceParam.booleanToString(this.value);
		}

	}

	public static class MultichoisePlaceParamStructure extends
			PlaceParamStructure {

		public Choise value;

		public static final Parcelable.Creator<MultichoisePlaceParamStructure> CREATOR = new Parcelable.Creator<MultichoisePlaceParamStructure>() {
			public MultichoisePlaceParamStructure createFromParcel(Parcel in) {
				return new MultichoisePlaceParamStructure(in);
			}

			public MultichoisePlaceParamStructure[] newArray(int size) {
				return new MultichoisePlaceParamStructure[size];
			}
		};

		// =============================== CONSTRUCTOR
		// ==============================================

		public MultichoisePlaceParamStructure(String gIds, Choise gValue) {
			super(gIds);
			this.value = gValue;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);

			// Only the choice's ids is written; a null choice is written as a null string so the
			// reader can tell the two cases apart.
			if (this.value != null)
				dest.writeString(this.value.ids);
			else
				dest.writeString(null);
		}

		public MultichoisePlaceParamStructure(Parcel in) {
			super(in);

			String valueIds = in.readString();
			if (valueIds != null) {
				// Resolves the ids by looking up this parameter's definition in the global config,
				// casting it to MultichoisePlaceParam and searching its choices. The config must
				// be loaded before unparcelling, and an ids no longer among the choices yields
				// null.
				MultichoisePlaceParam ppStructure = (MultichoisePlaceParam) MyApplication
						.getInstance().getAppConfig().global
						.getPoiParam(this.ids);
				this.value = ppStructure.getChoise(valueIds);
			} else
				this.value = null;
		}

		// =============================== UTILS
		// ===============================================

		@Override
		public String getStringValue() {
			return this.value != null ? this.value.ids : null;
		}

	}
	
}
