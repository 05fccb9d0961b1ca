/*
 * Supplies internet data packages from two sources. getAll parses a JSON list kept in storage
 * under "internet_packages", or a built-in list when none is stored, into InternetPackage objects
 * and caches them in packs. The category, combo and id lookups load that cache on first use and
 * then read it without parsing again. getPackages instead asks the server for the current market's
 * package groups, shows a progress dialog until a reply arrives, and returns InternetPackageGroup
 * objects without touching packs.
 */
package com.solsario.charge.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.solsario.charge.library.interfaces.InternetPackCallback;
import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.models.InternetPackage;
import com.solsario.charge.library.models.InternetPackageGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares packs.
 */
public class InternetPackUtils {
    /**
     * Stays null until the first getAll. Only getAll assigns it.
     */
    private static List<InternetPackage> packs;

    /**
     * Reads and parses storage again on every call and returns a new list, while the other getters
     * reuse packs. A package list saved after the first load reaches them only once getAll runs
     * again.
     */
    public static List<InternetPackage> getAll(){
        List<InternetPackage> list = new ArrayList<>();
        try {
            String listJson = StorageUtils.getString("internet_packages", null);
            // isEmpty covers both a missing key (the null default) and an empty stored string. The
            // built-in text has the shape of a server reply: an "error" flag, "msg" and a "data"
            // array whose entries carry the six fields read below.
            if (TextUtils.isEmpty(listJson))
                listJson = "{\"error\":false,\"msg\":0,\"data\":[{\"id\":5038,\"name\":\"545 تومانی 20 مگابایت 1 روزه\",\"price\":5450,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5039,\"name\":\"1635 تومانی 100+(150 شبانه) مگابایت 1 روزه\",\"price\":16350,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5040,\"name\":\"2180 تومانی 150+(150 شبانه) مگابایت 1 روزه\",\"price\":21800,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5041,\"name\":\"3270 تومانی 200+(400 شبانه) مگابایت 1 روزه\",\"price\":32700,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5043,\"name\":\" 2725 تومانی 100+(100 شبانه) مگابایت 7 روزه\",\"price\":27250,\"days\":7,\"category\":\"week\",\"isCombo\":false},{\"id\":5045,\"name\":\" 5450 تومانی 400+(500 شبانه) مگابایت 7 روزه\",\"price\":54500,\"days\":7,\"category\":\"week\",\"isCombo\":false},{\"id\":5049,\"name\":\"19075 تومانی 5 گیگابایت 7 روزه\",\"price\":190750,\"days\":7,\"category\":\"week\",\"isCombo\":false},{\"id\":5050,\"name\":\"5450 تومانی 200 مگابایت 30 روزه\",\"price\":54500,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5051,\"name\":\" 10900 تومانی 1.5 + (1 شبانه) گیگابایت 30 روزه\",\"price\":109000,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5053,\"name\":\"27250 تومانی 6 گیگابایت 3 ماهه\",\"price\":272500,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5054,\"name\":\"21800 تومانی 5 گیگابایت 30 روزه\",\"price\":218000,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5055,\"name\":\"35425 تومانی 10 گیگابایت 30 روزه\",\"price\":354250,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5056,\"name\":\"54500 تومانی 20 گیگابایت 31 روزه\",\"price\":545000,\"days\":31,\"category\":\"month\",\"isCombo\":false},{\"id\":5057,\"name\":\"1308 تومانی 50+(150 شبانه) مگابایت 1 روزه\",\"price\":13080,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5058,\"name\":\"1962 تومانی 120 مگابایت 1 روزه\",\"price\":19620,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5059,\"name\":\"2725 تومانی 200 مگابایت 2 روزه\",\"price\":27250,\"days\":2,\"category\":\"day\",\"isCombo\":false},{\"id\":5060,\"name\":\"6540 تومانی 500 مگابایت 1 روزه\",\"price\":65400,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5061,\"name\":\"981 تومانی 50 مگابایت 1 روزه\",\"price\":9810,\"days\":1,\"category\":\"day\",\"isCombo\":false},{\"id\":5062,\"name\":\"1090 تومانی 1 گیگابایت 2 روزه (بدون ساعات اوج)\",\"price\":10900,\"days\":2,\"category\":\"day\",\"isCombo\":false},{\"id\":5063,\"name\":\"8720 تومانی 600+(2485 شبانه) 8 روزه\",\"price\":87200,\"days\":8,\"category\":\"week\",\"isCombo\":false},{\"id\":5064,\"name\":\"4360 تومانی 1 گیگابایت 8روزه(9شب تا 9صبح)\",\"price\":43600,\"days\":8,\"category\":\"week\",\"isCombo\":false},{\"id\":5065,\"name\":\"1635 تومانی 40 مگابایت 7 روزه\",\"price\":16350,\"days\":7,\"category\":\"week\",\"isCombo\":false},{\"id\":5066,\"name\":\"2180 تومانی 60 مگابایت 7 روزه\",\"price\":21800,\"days\":7,\"category\":\"week\",\"isCombo\":false},{\"id\":5067,\"name\":\"7630 تومانی 350 مگابایت 30 روزه\",\"price\":76300,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5068,\"name\":\"8720 تومانی 400 مگابایت 30 روزه\",\"price\":87200,\"days\":30,\"category\":\"month\",\"isCombo\":false},{\"id\":5069,\"name\":\"6 گیگابایت 3 ماهه 27250 تومانی (50% تخفیف)\",\"price\":272500,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5070,\"name\":\"38150 تومانی 9 گیگابایت 6 ماهه\",\"price\":381500,\"days\":180,\"category\":\"month\",\"isCombo\":false},{\"id\":5071,\"name\":\"12.2 گیگابایت 3 ماهه 40875 تومانی (50% تخفیف)\",\"price\":408750,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5072,\"name\":\"15.3 گیگابایت 3 ماهه 49050 تومانی (50% تخفیف)\",\"price\":490500,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5073,\"name\":\"18.4 گیگابایت 3 ماهه 51775 تومانی (50% تخفیف)\",\"price\":517750,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5074,\"name\":\"65400 تومانی 30 گیگابایت 6 ماهه\",\"price\":654000,\"days\":180,\"category\":\"month\",\"isCombo\":false},{\"id\":5075,\"name\":\"51.2 گیگابایت 3 ماهه 81750 تومانی (50% تخفیف)\",\"price\":817500,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5076,\"name\":\"40875 تومانی 12 گیگابایت 3 ماهه\",\"price\":408750,\"days\":90,\"category\":\"month\",\"isCombo\":false},{\"id\":5077,\"name\":\"71.6 گیگابایت 6 ماهه 141700 تومانی (50% تخفیف)\",\"price\":1417000,\"days\":180,\"category\":\"month\",\"isCombo\":false},{\"id\":5078,\"name\":\"190750 تومانی 102 گیگابایت 12 ماهه\",\"price\":1907500,\"days\":360,\"category\":\"month\",\"isCombo\":false},{\"id\":5080,\"name\":\"42000 تومانی 12 گیگابایت 12 ماهه\",\"price\":420000,\"days\":360,\"category\":\"month\",\"isCombo\":false},{\"id\":5100,\"name\":\"(10 پیامک ,10 دقیقه مکالمه ,10 MB اینترنت) 545 تومانی 1 روزه\",\"price\":5450,\"days\":1,\"category\":\"day\",\"isCombo\":true},{\"id\":5101,\"name\":\"(20 پیامک ,20 دقیقه مکالمه ,20 MB اینترنت) 1090 تومانی 7 روزه\",\"price\":10900,\"days\":7,\"category\":\"week\",\"isCombo\":true},{\"id\":5102,\"name\":\"(30 پیامک ,30 دقیقه مکالمه ,30 MB اینترنت) 1635 تومانی 7 روزه\",\"price\":16350,\"days\":7,\"category\":\"week\",\"isCombo\":true},{\"id\":5103,\"name\":\"(50 پیامک ,50 دقیقه مکالمه ,50 MB اینترنت) 2180 تومانی 7 روزه\",\"price\":21800,\"days\":7,\"category\":\"week\",\"isCombo\":true},{\"id\":5104,\"name\":\"(200 پیامک ,200 دقیقه مکالمه ,200 MB اینترنت) 5450 تومانی 7 روزه\",\"price\":54500,\"days\":7,\"category\":\"week\",\"isCombo\":true},{\"id\":5105,\"name\":\"(100 پیامک ,100 دقیقه مکالمه ,100 MB اینترنت) 3270 تومانی 7 روزه\",\"price\":32700,\"days\":7,\"category\":\"week\",\"isCombo\":true},{\"id\":5106,\"name\":\"(300 پیامک ,100 دقیقه مکالمه ,300 MB اینترنت) 10900 تومانی 1 ماهه\",\"price\":109000,\"days\":30,\"category\":\"month\",\"isCombo\":true},{\"id\":5107,\"name\":\"(600 پیامک ,150 دقیقه مکالمه ,600 MB اینترنت) 16350 تومانی 1 ماهه\",\"price\":163500,\"days\":30,\"category\":\"month\",\"isCombo\":true},{\"id\":5108,\"name\":\"(1000 پیامک ,200 دقیقه مکالمه ,1000 MB اینترنت) 21800 تومانی 1 ماهه\",\"price\":218000,\"days\":30,\"category\":\"month\",\"isCombo\":true},{\"id\":5110,\"name\":\"(400 پیامک داخل شبکه,2.5 GB اینترنت) 18421 تومانی 3 ماهه\",\"price\":184210,\"days\":90,\"category\":\"month\",\"isCombo\":true},{\"id\":5111,\"name\":\"(400 پیامک داخل شبکه,4 GB اینترنت) 23871 تومانی 3 ماهه\",\"price\":238710,\"days\":90,\"category\":\"month\",\"isCombo\":true},{\"id\":5112,\"name\":\"(700 پیامک داخل شبکه, 5 GB اینترنت) 27141 تومانی 3 ماهه\",\"price\":271410,\"days\":90,\"category\":\"month\",\"isCombo\":true},{\"id\":5113,\"name\":\"(1000 پیامک داخل شبکه, 7 GB اینترنت) 36951 تومانی 3 ماهه\",\"price\":369510,\"days\":90,\"category\":\"month\",\"isCombo\":true},{\"id\":5114,\"name\":\"(600 پیامک داخل شبکه, 6 GB اینترنت) 33681 تومانی 6 ماهه\",\"price\":336810,\"days\":180,\"category\":\"month\",\"isCombo\":true},{\"id\":5115,\"name\":\"(1000 پیامک داخل شبکه, 8.5 GB اینترنت) 64201 تومانی 6 ماهه\",\"price\":642010,\"days\":180,\"category\":\"month\",\"isCombo\":true},{\"id\":5116,\"name\":\"(2000 پیامک داخل شبکه, 10 GB اینترنت) 79461 تومانی 6 ماهه\",\"price\":794610,\"days\":180,\"category\":\"month\",\"isCombo\":true},{\"id\":5117,\"name\":\"(3000 پیامک داخل شبکه, 15 GB اینترنت) 108891 تومانی 6 ماهه\",\"price\":1088910,\"days\":180,\"category\":\"month\",\"isCombo\":true},{\"id\":5118,\"name\":\"(1000 پیامک داخل شبکه, 5.5 GB اینترنت) 36952 تومانی 1 ساله\",\"price\":369511,\"days\":365,\"category\":\"month\",\"isCombo\":true},{\"id\":5119,\"name\":\"(1500 پیامک داخل شبکه, 13 GB اینترنت) 95451 تومانی 1 ساله\",\"price\":914510,\"days\":365,\"category\":\"month\",\"isCombo\":true},{\"id\":5120,\"name\":\"(2500 پیامک داخل شبکه, 20 GB اینترنت) 116521 تومانی 1 ساله\",\"price\":1165210,\"days\":365,\"category\":\"month\",\"isCombo\":true},{\"id\":5121,\"name\":\"(5000 پیامک داخل شبکه, 30 GB اینترنت) 189551 تومانی 1 ساله\",\"price\":1895510,\"days\":365,\"category\":\"month\",\"isCombo\":true}]}";
            JSONObject jo = new JSONObject(listJson);
            // Only "data" is read; the "error" and "msg" fields of the stored text are ignored.
            JSONArray array = jo.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                // Every field is required. A missing or non-numeric id, price or days throws
                // JSONException, which ends the loop and drops the remaining entries.
                JSONObject o = array.getJSONObject(i);
                InternetPackage pack = new InternetPackage();
                pack.setId(o.getInt("id"));
                pack.setName(o.getString("name"));
                pack.setPrice(o.getInt("price"));
                pack.setDays(o.getInt("days"));
                // The category string, not days, decides which filter returns the entry: in the
                // built-in list, id 5053 has 90 days and category "month".
                pack.setCategory(o.getString("category"));
                // isCombo does not depend on category, so id 5101, with category "week" and
                // isCombo true, is returned by both getWeeklyPackages and getComboPackages.
                pack.setCombo(o.getBoolean("isCombo"));
                list.add(pack);
            }
            // The cache is replaced only after every entry parses. If a JSONException is thrown
            // partway, packs keeps its previous value, or takes the entries read before the failure
            // if it had none, and this call returns just those entries.
            packs = list;
        } catch (JSONException e) {
            // The failure is only logged, and the caller gets the entries parsed before it.
            e.printStackTrace();
            if (packs == null)
                packs = list;
        }
        return list;
    }

    public static List<InternetPackage> getDailyPackages() {
        return filter("day");
    }

    public static List<InternetPackage> getWeeklyPackages() {
        return filter("week");
    }

    public static List<InternetPackage> getMonthlyPackages() {
        return filter("month");
    }

    /**
     * Keeps the entries whose isCombo flag is set, whatever their category.
     */
    public static List<InternetPackage> getComboPackages() {
        // When getAll returns normally, packs is non-null, because both its success path and its
        // catch assign it. That is what lets the loop below read packs.size().
        if (packs == null)
            getAll();
        // The returned list is new, but its elements are the cached objects, so changing one
        // changes what later calls return.
        List<InternetPackage> newList = new ArrayList<>();
        for (int i = 0; i < packs.size(); i++) {
            InternetPackage obj = packs.get(i);
            if (obj.isCombo())
                newList.add(obj);
        }
        return newList;
    }

    /**
     * equalsIgnoreCase lets "Day" match "day"; an unknown category yields an empty list.
     */
    private static List<InternetPackage> filter(String category) {
        if (packs == null)
            getAll();
        List<InternetPackage> newList = new ArrayList<>();
        for (int i = 0; i < packs.size(); i++) {
            InternetPackage obj = packs.get(i);
            if (obj.getCategory().equalsIgnoreCase(category))
                newList.add(obj);
        }
        return newList;
    }

    /**
     * Searches the cache in order. With duplicate ids the first entry wins, and an id that is not
     * found returns null.
     */
    static InternetPackage getPackageById(int id) {
        if (packs == null)
            getAll();
        for (int i = 0; i < packs.size(); i++) {
            InternetPackage obj = packs.get(i);
            if (obj.getId() == id)
                return obj;
        }
        return null;
    }


	/*
	 * Gets available internet packages for the current market, showing a
	 * progress dialog meanwhile.
	 */
	public static void getPackages(Context context, final InternetPackCallback callback) {
		// The dialog is shown before the request starts and dismissed on every outcome below,
		// before the callback runs. The context must be able to host a dialog, such as an
		// Activity.
		final ProgressDialog pd = new ProgressDialog(context);
		pd.setMessage("لطفاً منتظر بمانید...");
		pd.show();
		// The route embeds SayanCharge.marketId and SayanCharge.versionCode; for example, marketId
		// 3 and versionCode 12 give /internet_packages/3/12. Null data means no query string.
		ApiClient.makeRequest(
				"GET",
				"/internet_packages/" + SayanCharge.marketId + "/" + SayanCharge.versionCode,
				null,
				new NetworkCallback() {

					@Override
					public void onSuccess(int responseCode, JSONObject data) {
						try {
							// The body must carry a boolean "error" field. If it is missing,
							// getBoolean throws and the catch below reports onError.
							final boolean error = data.getBoolean(ApiClient.RESPONSE_FIELD_ERROR);
							if (error) {
								pd.dismiss();
								callback.onError();
							} else {

								// A missing or non-array "data" also ends in onError through the
								// catch.
								JSONArray array = data.getJSONArray(ApiClient.RESPONSE_FIELD_DATA);
								List<InternetPackageGroup> list = new ArrayList<InternetPackageGroup>();
								for (int i = 0; i < array.length(); i++)
									try {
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
