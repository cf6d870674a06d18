/*
 * Immutable pair of arbitrary values that crosses a Parcel. Each side is written with writeValue
 * and read back with readValue. Equality and hashing both use the two values, so equal pairs
 * behave the same in hash-based collections.
 */
package com.gardatia.emm.framework.flux;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnetec.platform.common.util.ObjectUtils;

import java.util.Objects;

public class ParcelablePair implements Parcelable {


    private final String tag = "ParcelablePair";
    public final Object first;
    public final Object second;

    /**
     * Reads first and then second, matching the order writeToParcel uses; swapping either order
     * would put each value in the wrong field.
     */
    private ParcelablePair(Parcel in) {
        this.first = in.readValue(ParcelablePair.class.getClassLoader());
        this.second = in.readValue(ParcelablePair.class.getClassLoader());
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(first);
        dest.writeValue(second);
    }
    public static final Creator<ParcelablePair> CREATOR = new Creator<ParcelablePair>() {
        @Override
        public ParcelablePair createFromParcel(Parcel source) {
            return new ParcelablePair(source);
        }

        @Override
        public ParcelablePair[] newArray(int size) {
            return new ParcelablePair[size];
        }
    };
    @Override
    public String toString() {
        return "{" + ObjectUtils.safeToString(this.first) + "," + ObjectUtils.safeToString(this.second) + "}";
    }

    /**
     * Compares by value, so two separate instances holding {1,"a"} are equal; hashCode uses
     * Objects.hash on the same two fields to stay consistent with this.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ParcelablePair)) {
            return false;
        } else {
            ParcelablePair b = (ParcelablePair)obj;
            return ObjectUtils.equal(b.first, this.first) && ObjectUtils.equal(b.second, this.second);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }


}
