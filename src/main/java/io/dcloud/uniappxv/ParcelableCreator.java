/*
 * Parcelable creator that rebuilds ParcelData from a non-null Parcel and allocates ParcelData
 * arrays of the requested length, filled with null slots.
 */
package io.dcloud.uniappxv;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator implements Parcelable.Creator<ParcelData> {
	public final ParcelData createFromParcel(Parcel parcel) {
		parcel.getClass();
		return new ParcelData(parcel);
	}

	public final ParcelData[] newArray(int i) {
		return new ParcelData[i];
	}
}
