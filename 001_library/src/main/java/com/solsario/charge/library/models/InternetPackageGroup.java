/*
 * Holds a titled group of internet packages, built directly, from a JSON object or from a Parcel.
 * The JSON constructor reads "p_name" and the "items" array, turning each array element into an
 * InternetPackage. The Parcel constructor and writeToParcel must keep the same field order: title,
 * then list.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackageGroup implements Parcelable {

    private String title;
    private List<InternetPackage> list;

    public InternetPackageGroup(String title, List<InternetPackage> list) {
        this.title = title;
        this.list = list;
    }

    public InternetPackageGroup(JSONObject object) {
        // A null object or one with fewer than three keys returns early, leaving title and list
        // null, so both getters can return null.
        if (object == null || object.length() < 3) return;

        try {
            title = object.getString("p_name");
            // If "p_name" is missing, the exception skips this line too, so list stays null.
            list = prepareList(object.getJSONArray("items"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private List<InternetPackage> prepareList(JSONArray jsonArray) {
        List<InternetPackage> list = new ArrayList<>();

        for (int counter = 0; counter < jsonArray.length(); counter++) {
            try {
                // getJSONObject throws for a non-object element; the catch skips only that
                // element, so the list can be shorter than the array.
                InternetPackage internetPackage = new InternetPackage(jsonArray.getJSONObject(counter));
                list.add(internetPackage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    protected InternetPackageGroup(Parcel in) {
        title = in.readString();
        // Reads in the same order writeToParcel writes, title before list.
        list = in.createTypedArrayList(InternetPackage.CREATOR);
    }

    public String getTitle() {
        return title;
    }

    public List<InternetPackage> getPackages() {
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(list);
    }

    public static final Creator<InternetPackageGroup> CREATOR = new Creator<InternetPackageGroup>() {
        @Override
        public InternetPackageGroup createFromParcel(Parcel in) {
            return new InternetPackageGroup(in);
        }

        @Override
        public InternetPackageGroup[] newArray(int size) {
            return new InternetPackageGroup[size];
        }
    };
}
