/*
 * Fetches the internet package groups for the current market, shows a progress dialog until the
 * reply arrives, and passes either the parsed groups or an error signal to the caller's callback.
 * Each path dismisses the dialog before it calls the callback.
 */
package com.solsario.charge.library;

import android.app.ProgressDialog;
import android.content.Context;

import com.solsario.charge.library.interfaces.InternetPackCallback;
import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.InternetPackageGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackUtils {
    public static void getPackages(Context context, final InternetPackCallback callback) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("لطفاً منتظر بمانید...");
        pd.show();

        ApiClient.makeRequest("GET", "/internet_packages/" + SayanCharge.marketId + "/" + 24, null, new NetworkCallback() {
            @Override
            public void onSuccess(int responseCode, JSONObject responseObject) {
                try {
                    // A reply that arrives can still carry an error flag. A missing "error" or
                    // "data" key throws JSONException, which the outer catch reports through
                    // onError.
                    if (responseObject.getBoolean("error")) {
                        pd.dismiss();
                        callback.onError();
                    } else {
                        JSONArray groups = responseObject.getJSONArray("data");
                        List<InternetPackageGroup> packGroups = new ArrayList<>();
                        for (int i=0;i<groups.length();i++) {
                            // A group that fails to parse is skipped, so three entries with one
                            // bad one give two groups. An empty array still reaches onSuccess,
                            // with an empty list.
                            try {
                                packGroups.add(new InternetPackageGroup(groups.getJSONObject(i)));
                            } catch (JSONException e) {e.printStackTrace();}
                        }
                        pd.dismiss();
                        callback.onSuccess(packGroups);
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    callback.onError();
                }
            }

            @Override
            public void onFailure(com.solsario.charge.library.models.Error error) {
                // Network-level failures reach the same onError path as bad replies.
                pd.dismiss();
                callback.onError();
            }
        });
    }
}
