/*
 * Carries one page of credit records plus the total page count, and can be passed between Android
 * components as a Parcelable. The parcel holds the page count first and the typed record list
 * second, and the Parcel constructor reads them back in that same order.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CreditReport implements Parcelable {

    private int totalPages;
    private List<Credit> records;

    /**
     * Leaves records null until setRecords is called; writeTypedList writes a null list as a
     * marker, and it comes back as null after unparcelling.
     */
    public CreditReport() {

    }

    public CreditReport(int totalPages, List<Credit> records) {
        this.totalPages = totalPages;
        this.records = records;
    }

    /**
     * Reads must mirror writeToParcel exactly; swapping these two lines would misread the stream.
     */
    protected CreditReport(Parcel in) {
        totalPages = in.readInt();
        records = in.createTypedArrayList(Credit.CREATOR);
    }

    public static final Creator<CreditReport> CREATOR = new Creator<CreditReport>() {
        @Override
        public CreditReport createFromParcel(Parcel in) {
            return new CreditReport(in);
        }

        @Override
        public CreditReport[] newArray(int size) {
            return new CreditReport[size];
        }
    };

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public List<Credit> getRecords() {
        return records;
    }

    public void setRecords(List<Credit> records) {
        this.records = records;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalPages);
        dest.writeTypedList(records);
    }
}
