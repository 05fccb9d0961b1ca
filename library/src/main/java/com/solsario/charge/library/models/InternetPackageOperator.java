/*
 * Models a mobile operator with an id, name, logo URL and a list of InternetPackageGroup
 * categories, built from a JSON object or restored from a Parcel. The JSON constructor hands each
 * "categories" element to InternetPackageGroup through prepareList. writeToParcel and the Parcel
 * constructor must keep the same field order for the object to round-trip.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackageOperator implements Parcelable {

    private int id;
    private String name, logoUrl;
    private ArrayList<InternetPackageGroup> categories;

    public InternetPackageOperator() {
    }

    public InternetPackageOperator(JSONObject json) {
        // A null object, or one with fewer than three keys, leaves id at 0 and every other field
        // null.
        if (json == null || json.length() < 3) return;

        try {
            name = json.getString("name");
            // Categories are read second, so a missing or non-array "categories" key stops parsing
            // with name set but logoUrl null and id 0.
            categories = prepareList(json.getJSONArray("categories"));
            logoUrl = json.getString("logo_url");
            id = json.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads id, name, logoUrl and categories in the order writeToParcel writes them. This differs
     * from the JSON read order, which has no bearing on the Parcel format.
     */
    protected InternetPackageOperator(Parcel in) {
        id = in.readInt();
        name = in.readString();
        logoUrl = in.readString();
        categories = in.createTypedArrayList(InternetPackageGroup.CREATOR);
    }

    private ArrayList<InternetPackageGroup> prepareList(JSONArray items) {
        ArrayList<InternetPackageGroup> list = new ArrayList<>();
        // Non-object entries are logged and dropped, so the list can be shorter than the JSON
        // array.
        for (int i = 0; i < items.length(); i++) {
            try {
                list.add(new InternetPackageGroup(items.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ArrayList<InternetPackageGroup> getCategories() {
        return categories;
    }

    public static final Creator<InternetPackageOperator> CREATOR = new Creator<InternetPackageOperator>() {
        @Override
        public InternetPackageOperator createFromParcel(Parcel in) {
            return new InternetPackageOperator(in);
        }

        @Override
        public InternetPackageOperator[] newArray(int size) {
            return new InternetPackageOperator[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(logoUrl);
        // Each InternetPackageGroup writes itself through its own writeToParcel, and a null
        // categories list is restored as null.
        dest.writeTypedList(categories);
    }
}
