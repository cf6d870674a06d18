/*
 * Wraps an Object array as a Parcelable: writeToParcel writes it with Parcel.writeArray, and the
 * CREATOR rebuilds it with readArray.
 */
package com.gardatia.emm.framework.flux;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnetec.platform.common.util.ObjectUtils;

public class ParcelableArray implements Parcelable {
    private Object[] values;

    public static final Parcelable.Creator<ParcelableArray> CREATOR = new Parcelable.Creator<ParcelableArray>() {
        @Override
        public ParcelableArray createFromParcel(Parcel source) {
            return new ParcelableArray(source);
        }

        @Override
        public ParcelableArray[] newArray(int size) {
            return new ParcelableArray[size];
        }
    };

    protected ParcelableArray(Parcel in) {
        // Elements must be types that Parcel.writeArray accepts; the class loader resolves any
        // Parcelable elements on the way back.
        values = in.readArray(ParcelableArray.class.getClassLoader());
    }

    @Override
    public String toString() {
        return ObjectUtils.safeToString(values);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(values);
    }
}
