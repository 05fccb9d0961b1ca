package com.solsario.charge.library;

import android.app.ProgressDialog;
import android.content.Context;

import com.solsario.charge.library.interfaces.InternetPackCallback;
import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.models.InternetPackageGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackUtils {

	/*
	 * Gets available internet packages for the current market, showing a
	 * progress dialog meanwhile.
	 */
	public static void getPackages(Context context, final InternetPackCallback callback) {
		// The context must be able to show a dialog. Every path below dismisses it before calling
		// back.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage("لطفاً منتظر بمانید...");
		pd.show();
		ApiClient.makeRequest(
				"GET",
				"/internet_packages/" + SayanCharge.marketId + "/" + 25,
				null,
				new NetworkCallback() {

					@Override
					public void onSuccess(int responseCode, JSONObject data) {
						try {
							// getBoolean throws when "error" is missing, so a response without
							// that field ends in onError. makeRequest has already sent "error":
							// true to onFailure.
							final boolean error = data.getBoolean(ApiClient.RESPONSE_FIELD_ERROR);
							if (error) {
								pd.dismiss();
								callback.onError();
							} else {

								JSONArray array = data.getJSONArray(ApiClient.RESPONSE_FIELD_DATA);
								List<InternetPackageGroup> list = new ArrayList<InternetPackageGroup>();
								for (int i = 0; i < array.length(); i++)
									try {
										// Entries that fail to parse are skipped, so the list may
										// be shorter than the array, or empty.
										list.add(new InternetPackageGroup(array.getJSONObject(i)));
									} catch (JSONException e) {
										e.printStackTrace();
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
					public void onFailure(Error error) {
						pd.dismiss();
						callback.onError();
					}
				}
		);
	}
}
