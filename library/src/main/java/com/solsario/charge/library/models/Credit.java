/*
 * Lets a record with no state cross a Parcel. writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so CREATOR rebuilds an empty Credit without moving the parcel's
 * position.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of a CreditReport. It carries no fields of its own.
 */
public class Credit implements Parcelable {

    public Credit() {
    }

    protected Credit(Parcel in) {
    }

    public static final Creator<Credit> CREATOR = new Creator<Credit>() {
        @Override
        public Credit createFromParcel(Parcel in) {
            return new Credit(in);
        }

        @Override
        public Credit[] newArray(int size) {
            return new Credit[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
