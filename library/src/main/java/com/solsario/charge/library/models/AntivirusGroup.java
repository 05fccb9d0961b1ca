/*
 * Models a titled group of antivirus items with a logo, built from a JSON object whose "items"
 * array becomes a list of Antivirus. AntivirusUtils.getPackages creates one group per element of
 * the server's "data" array. The Parcel constructor and writeToParcel let a group, with its nested
 * items, be carried inside a Parcel.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntivirusGroup implements Parcelable {

    private String title, logoUrl;
    private ArrayList<Antivirus> list;

    public AntivirusGroup() {
    }

    public AntivirusGroup(JSONObject json) {
        // A null object, or one with fewer than three keys, leaves title, logoUrl and list null,
        // so callers of getList can receive null.
        if (json == null || json.length() < 3) return;

        try {
            title = json.getString("title");
            logoUrl = json.getString("logo_url");
            // If "items" is missing or not an array, list stays null while title and logoUrl are
            // already set.
            list = prepareList(json.getJSONArray("items"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entries that are not objects are skipped. Every other entry becomes an Antivirus, even one
     * whose own constructor left all its fields empty.
     */
    private ArrayList<Antivirus> prepareList(JSONArray items) {
        ArrayList<Antivirus> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            try {
                list.add(new Antivirus(items.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    protected AntivirusGroup(Parcel in) {
        title = in.readString();
        logoUrl = in.readString();
        // Reads the list written by writeTypedList, so a null list that was written comes back as
        // null rather than empty.
        list = in.createTypedArrayList(Antivirus.CREATOR);
    }

    public String getTitle() {
        return title;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public ArrayList<Antivirus> getList() {
        return list;
    }

    public static final Creator<AntivirusGroup> CREATOR = new Creator<AntivirusGroup>() {
        @Override
        public AntivirusGroup createFromParcel(Parcel in) {
            return new AntivirusGroup(in);
        }

        @Override
        public AntivirusGroup[] newArray(int size) {
            return new AntivirusGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(logoUrl);
        dest.writeTypedList(list);
    }
}
