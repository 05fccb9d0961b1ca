/*
 * Fetches the antivirus package catalogue for the current market and hands it to an
 * AntivirusCallback as a list of AntivirusGroup objects. getPackages shows a progress dialog,
 * builds a JSON body and sends it with a GET to ApiClient.makeRequest; the anonymous
 * NetworkCallback then parses the reply. In every outcome (parsed list, server-reported error,
 * parse failure or network failure) the same dialog is dismissed before the caller's callback
 * runs.
 */
package com.solsario.charge.library;

import android.app.ProgressDialog;
import android.content.Context;

import com.solsario.charge.library.interfaces.AntivirusCallback;
import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.AntivirusGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntivirusUtils {

    public static void getPackages(Context context, final AntivirusCallback callback) {

        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage("لطفاً منتظر بمانید...");
        pd.show();

        // If a put throws, the exception is only printed and the request still goes out with
        // whatever was added before it.
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("marketId", SayanCharge.marketId);
            data.put("libraryVersion", 33);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.makeRequest("GET", "/av_packages", data, new NetworkCallback() {
            @Override
            public void onSuccess(int status, JSONObject data) {
                try {
                    // A reply without a boolean "error" field throws here, and the outer catch
                    // reports it through onError.
                    boolean error = data.getBoolean("error");

                    if (error) {
                        pd.dismiss();
                        callback.onError();
                    } else {
                        JSONArray array = data.getJSONArray("data");

                        ArrayList<AntivirusGroup> list = new ArrayList<>();
                        // Elements that are not JSON objects are logged and skipped, so a
                        // four-element array with one bad entry yields three groups.
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                list.add(new AntivirusGroup(array.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        pd.dismiss();
                        callback.onSuccess(list);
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
