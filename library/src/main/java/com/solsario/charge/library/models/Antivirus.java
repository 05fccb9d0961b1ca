/*
 * Holds one purchasable antivirus item: its id, title, price, duration, logo URL and description.
 * It is filled either from a JSON object, as AntivirusGroup does for each entry of its "items"
 * array, or from a Parcel written by writeToParcel.
 */
package com.solsario.charge.library.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Antivirus implements Parcelable {

    private int id, price;
    private String title, logoUrl, description, duration;

    public Antivirus() {
    }

    public Antivirus(JSONObject json) {
        // A null object, or one with fewer than three keys, leaves every field at its default of 0
        // or null.
        if (json == null || json.length() < 3) return;

        // Fields are read one by one, so a missing key stops parsing there. If "duration" is
        // absent, id, title and price are set while duration, logoUrl and description stay null.
        try {
            id = json.getInt("id");
            title = json.getString("title");
            price = json.getInt("price");
            duration = json.getString("duration");
            logoUrl = json.getString("logo_url");
            description = json.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must read in the exact order writeToParcel writes: id, title, price, logoUrl, description,
     * duration. Swapping two reads shifts every later field.
     */
    protected Antivirus(Parcel in) {
        id = in.readInt();
        title = in.readString();
        price = in.readInt();
        logoUrl = in.readString();
        description = in.readString();
        duration = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public static final Creator<Antivirus> CREATOR = new Creator<Antivirus>() {
        @Override
        public Antivirus createFromParcel(Parcel in) {
            return new Antivirus(in);
        }

        @Override
        public Antivirus[] newArray(int size) {
            return new Antivirus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(price);
        dest.writeString(logoUrl);
        dest.writeString(description);
        dest.writeString(duration);
    }
}
