/*
 * Describes a titled group of internet packages that belongs to one operator, built either from a
 * server JSON object or from a Parcel. The JSON path reads the title, the two operator fields and
 * an items array, and prepareList turns each item into an InternetPackage. The Parcel path
 * restores the same four fields in the order writeToParcel writes them.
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
    private ArrayList<InternetPackage> list;
    private String operatorName;
    private int operatorId;

    /**
     * With this constructor the operator name stays null and the operator id stays 0.
     */
    public InternetPackageGroup(String title, ArrayList<InternetPackage> list) {
        this.title = title;
        this.list = list;
    }


    public InternetPackageGroup(JSONObject json) {
        // A null object, or one with fewer than three keys, gives a group whose fields all keep
        // their defaults: null title and list, and id 0.
        if (json == null || json.length() < 3)
            return;

        // Keys are read one after another, so if a key is missing the values already read are kept
        // and the later fields stay at their defaults. The exception is only printed, not
        // rethrown.
        try {
            this.title = json.getString("p_name");
            this.list = prepareList(json.getJSONArray("items"));
            this.operatorName = json.getString("operator_name");
            this.operatorId = json.getInt("operator_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected InternetPackageGroup(Parcel in) {
        title = in.readString();
        list = in.createTypedArrayList(InternetPackage.CREATOR);
        operatorName = in.readString();
        operatorId = in.readInt();
    }


    /**
     * An entry that is not a JSON object is skipped, so the result can be shorter than the array.
     */
    private ArrayList<InternetPackage> prepareList(JSONArray items) {

        ArrayList<InternetPackage> list = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            try {
                list.add(new InternetPackage(items.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    public static final Creator<InternetPackageGroup> CREATOR = new Creator<InternetPackageGroup>() {
        @Override
        public InternetPackageGroup createFromParcel(Parcel source) {
            return new InternetPackageGroup(source);
        }

        @Override
        public InternetPackageGroup[] newArray(int size) {
            return new InternetPackageGroup[size];
        }
    };

    public String getTitle() {
        return title;
    }


    /**
     * Returns the internal list itself, so changes a caller makes to it show up in this group and
     * in anything later parcelled.
     */
    public List<InternetPackage> getPackages() {
        return list;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public int getOperatorId() {
        return operatorId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(list);
        dest.writeString(operatorName);
        dest.writeInt(operatorId);
    }
}
