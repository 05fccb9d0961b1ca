/*
 * Holds one internet package offer (id, price, days, name, category and a combo flag), built from
 * a catalog JSON object or restored from a Parcel. The Parcel constructor reads fields in the
 * exact order writeToParcel writes them, so the two must change together. Getters and setters
 * expose each field.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackage implements Parcelable {
    private int id;
    private int price;
    private int days;
    private String name;
    private String category;
    private boolean combo;

    /**
     * The order must match writeToParcel: id, price, days, name, category, then combo as a byte.
     */
    protected InternetPackage(Parcel in) {
        id = in.readInt();
        price = in.readInt();
        days = in.readInt();
        name = in.readString();
        category = in.readString();
        // Any nonzero byte reads as true.
        combo = in.readByte() != 0;
    }

    public InternetPackage() {
    }

    /**
     * Reads the keys of the package catalog. Objects with fewer than three keys leave every field
     * at its default, and a missing key stops parsing there.
     */
    public InternetPackage(JSONObject json) {
        // Only the key count is checked, so an object with three unrelated keys passes this test
        // and then fails at "id".
        if (json == null || json.length() < 3) return;

        // Fields read before a missing key keep their values. For example, a missing "days" leaves
        // id, name and price set, while days, category and combo keep their defaults.
        try {
            id = json.getInt("id");
            name = json.getString("name");
            price = json.getInt("price");
            days = json.getInt("days");
            category = json.getString("category");
            // The JSON key is "isCombo", not "combo".
            combo = json.getBoolean("isCombo");
        } catch (JSONException e) {
            // Parse errors are only printed, so the caller gets a partly filled object with no
            // signal.
            e.printStackTrace();
        }
    }

    public static final Creator<InternetPackage> CREATOR = new Creator<InternetPackage>() {
        @Override
        public InternetPackage createFromParcel(Parcel in) {
            return new InternetPackage(in);
        }

        @Override
        public InternetPackage[] newArray(int size) {
            return new InternetPackage[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public String getCategory() {
        return category;
    }

    public int getDays() {
        return days;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public boolean isCombo() {
        return combo;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCombo(boolean combo) {
        this.combo = combo;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(price);
        dest.writeInt(days);
        dest.writeString(name);
        dest.writeString(category);
        // Stored as 1 or 0 and read back by the Parcel constructor as nonzero-means-true.
        dest.writeByte((byte) (combo ? 1 : 0));
    }
}
