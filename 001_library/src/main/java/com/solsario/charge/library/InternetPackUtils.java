/*
 * Fetches internet package groups for the current market and app version, showing a progress
 * dialog while the request runs. The response's "data" array is parsed into InternetPackageGroup
 * objects and the list goes to the caller's onSuccess. A server error flag, a JSON error or a
 * transport failure goes to onError instead.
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
    public static void getPackages(final Context c, final InternetPackCallback callback) {
        final ProgressDialog pd = new ProgressDialog(c);
        pd.setMessage("لطفاً منتظر بمانید...");
        pd.show();

        // The path ends with the market id and VERSION_CODE, for example
        // "/internet_packages/<marketId>/22".
        ApiClient.makeRequest("GET", "/internet_packages/" + SayanCharge.marketId + "/" + BuildConfig.VERSION_CODE, null, new NetworkCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {
                try {
                    boolean error = response.getBoolean("error");

                    // A true error flag skips parsing entirely.
                    if (error) {
                        pd.dismiss();
                        callback.onError();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("data");

                        List<InternetPackageGroup> internetPackageGroupList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A malformed element is logged and skipped, so the list can be
                            // shorter than the array, or empty, yet still reported as success.
                            try {
                                JSONObject temp = jsonArray.getJSONObject(i);
                                internetPackageGroupList.add(new InternetPackageGroup(temp));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Each handled exit dismisses the dialog before its callback, so it does
                        // not stay on screen.
                        pd.dismiss();
                        callback.onSuccess(internetPackageGroupList);
                    }
                } catch (JSONException e) {
                    pd.dismiss();
                    callback.onError();
                }
            }

            @Override
            public void onFailure(com.solsario.charge.library.models.Error error) {
                pd.dismiss();
                callback.onError();
            }
        });
    }
}
