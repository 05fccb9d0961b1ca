/*
 * Sells mobile top-ups, internet packages and bill payments from an Android app, either by dialing
 * a code built from a template or by posting an order to the API and opening the returned payment
 * form in a browser. initialize must run first: it stores the application context and market id in
 * static fields that the purchase paths read, and caches a gateway table, call-center number and
 * support email from the server. A purchase maps operator, price and type to a product id;
 * generatePurchase then picks a template for the device's current operator and prepareGateway
 * fills it in, while the result "online" switches to the API flow. Credit and MPL flows post
 * straight to the API and report through the caller's NetworkCallback, and parseCallbackData reads
 * the outcome back from the return intent.
 */
package com.solsario.charge.library;

import android.Manifest;
import android.accounts.AuthenticatorException;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.CallbackData;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.models.InternetPackage;
import com.solsario.charge.library.utils.SayanUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayanCharge {

    /**
     * Short JSON field names used in every request body posted to the API; the server expects
     * exactly these keys.
     */
    private static final String KEY_MARKET = "mkt";
    private static final String KEY_EMAIL = "eml";
    private static final String KEY_PHONE = "phn";
    private static final String KEY_PRICE = "prc";
    private static final String KEY_PRODUCT = "prd";
    private static final String KEY_COUNT = "cnt";
    private static final String KEY_PASS = "pass";
    private static final String KEY_USER_ID = "usrid";
    private static final String KEY_URL = "url";
    /**
     * Key of the form-field object inside a payment response; it is JSON-encoded into the data
     * parameter of the POSTDATA_URL link.
     */
    private static final String FORM_VALUES = "values";

    /**
     * Operator codes are added to the price to build the lookup key in getProductId, so they must
     * stay small single-digit values.
     */
    public static final int OPERATOR_IRANCELL = 1;
    public static final int OPERATOR_HAMRAH_AVAL = 2;
    public static final int OPERATOR_RIGHTEL = 3;
    public static final int OPERATOR_TALIYA = 4;

    /**
     * Product types accepted by getProductId; types 5 and 7 map to fixed product ids regardless of
     * price or operator.
     */
    public static final int TYPE_PIN = 1;
    public static final int TYPE_AUTOCHARGE = 2;
    public static final int TYPE_IRANCELL_WIMAX = 5;
    public static final int TYPE_IRANCELL_BILL = 7;

    /**
     * Page that receives the gateway url and form values as query parameters when the browser is
     * opened after an online order.
     */
    private static final String POSTDATA_URL = "https://www.payments.example/postdata.php";

    /**
     * Shared state set only by initialize; purchase, purchaseByCredit, purchaseOnline and
     * purchaseInternetPackage throw while appContext is null or marketId is below 1.
     */
    static Context appContext;
    static int marketId;
    private static final String versionName = "2.8";
    /**
     * Sent as the last path segment of the gateway request, so the server can return a gateway
     * table for this library build.
     */
    static final int versionCode = 25;

    public static String getLibraryVersion() {
        return versionName;
    }

    /**
     * Must be called before any purchase. Keeping the application context rather than the caller
     * avoids holding an Activity in a static field. Missing INTERNET or ACCESS_NETWORK_STATE
     * permissions throw IllegalStateException before any request is sent.
     */
    public static void initialize(Context context, int userMarketId) {
        appContext = context.getApplicationContext();
        marketId = userMarketId;
        requirePermission(Manifest.permission.INTERNET);
        requirePermission(Manifest.permission.ACCESS_NETWORK_STATE);
        NetworkCallback gatewayCallback = new NetworkCallback() {
            @Override
            public void onSuccess(int status, JSONObject json) {
                // Only a reply with error false is cached; a JSONException from a missing field is
                // printed and leaves earlier cached values in place.
                try {
                    boolean error = json.getBoolean("error");
                    if (!error) {
                        JSONObject data = json.getJSONObject("data");
                        // This cached gateway table is what generatePurchase reads; until it is
                        // stored there, the built-in default table is used.
                        StorageUtils.storeString("sayan_gateways", data.getJSONObject("gateways").toString());
                        StorageUtils.storeString("sayan_call_center", data.getString("call_center"));
                        StorageUtils.storeString("sayan_support_email", data.getString("support_email"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failure is ignored, so getCallCenterNumber, getSupportEmail and generatePurchase
            // keep their stored or default values.
            @Override
            public void onFailure(Error error) {

            }
        };
        // For example marketId 12 requests "/gateways/12/25".
        ApiClient.makeRequest("GET", "/gateways/" + marketId + "/" + versionCode, null, gatewayCallback);
    }

    /**
     * Relies on appContext, so it can only be used after initialize has stored it.
     */
    static boolean hasPermission(String permission) {
        return appContext.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Throws rather than returns false so a missing manifest entry shows up at initialize time
     * with the exact line to add.
     */
    static void requirePermission(String permission) {
        if (!SayanCharge.hasPermission(permission)) {
            throw new IllegalStateException("To use this functionality, add this to your AndroidManifest.xml:\n"
                    + "<uses-permission android:name=\"" + permission + "\" />");
        }
    }

    /**
     * Chooses between dialing and the online API flow based on the gateway template matched for
     * the product. An unknown operator, price or type gives product id -1, so generatePurchase
     * returns null and only an error is logged.
     */
    public static void purchase(final Context caller, final int price, final int type, final int operator, boolean isAmazing, final int userId, final String phoneNumber, final String email) {
        if (appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        if (marketId < 1)
            throw new RuntimeException("MarketID is not set. You must call SayanCharge.initialize(Context, int) before using this library.");

        int productId = getProductId(operator, price, type, isAmazing);
        String purchaseStructure = generatePurchase(price, productId, 1, userId, phoneNumber, marketId);
        if (purchaseStructure != null) {
            Log.i("Sayan", "Purchase Structure: " + purchaseStructure);
            // The gateway key "online" is returned unchanged by generatePurchase, so a
            // case-insensitive comparison separates it from a filled dial string.
            if (purchaseStructure.toLowerCase(Locale.US).equals("online")) {
                // purchaseOnline recomputes the same product id before posting the order.
                purchaseOnline(caller, price, type, operator, isAmazing, userId, phoneNumber, email);
            } else {
                // ACTION_CALL dials at once when CALL_PHONE is granted; otherwise ACTION_DIAL only
                // fills the dialer. Uri.encode escapes '#' and '*', which would otherwise be lost
                // or misread in a tel: URI.
                Intent intent = new Intent(hasPermission(Manifest.permission.CALL_PHONE) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(purchaseStructure)));
                // Needed because the activity is started from the application context, not from an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        } else {
            Log.e("Sayan", "failed to prepare purchase structure");
        }
    }

    /**
     * Wraps the caller's callback so the wait dialog is dismissed before the result is passed on,
     * on both success and failure.
     */
    public static void purchaseByCredit(Context caller, int price, int type, int operator, boolean isAmazing, final int userId, final String phoneNumber, final String email, final String password, final NetworkCallback callback) {

        final ProgressDialog pd = new ProgressDialog(caller);
        pd.setMessage("لطفاً منتظر بمانید...");
        NetworkCallback internalCallback = new NetworkCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject json) {
                pd.dismiss();
                callback.onSuccess(statusCode, json);
            }

            @Override
            public void onFailure(Error error) {
                pd.dismiss();
                callback.onFailure(error);
            }
        };
        // Shown before the request starts; the overload can call back synchronously (logged out or
        // low credit), and the wrapper then dismisses it at once.
        pd.show();
        purchaseByCredit(price, type, operator, isAmazing, userId, phoneNumber, email, password, internalCallback);
    }

    /**
     * Throws before any request if no user is logged in. On success the server's payment url and
     * form values are opened in a browser through POSTDATA_URL; on failure the dialog is only
     * dismissed.
     */
    public static void increaseCredit(Context caller, int amount) throws AuthenticatorException {
        if (!SayanUser.isLoggedIn())
            throw new AuthenticatorException("User is not logged in");

        try {
            JSONObject data = new JSONObject();
            data.put(KEY_MARKET, marketId);
            data.put(KEY_PRICE, amount);
            final ProgressDialog pd = new ProgressDialog(caller);
            pd.setMessage("لطفاً منتظر بمانید...");
            NetworkCallback callback = new NetworkCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    pd.dismiss();
                    try {
                        boolean error = json.getBoolean("error");
                        if (!error) {
                            JSONObject data = json.getJSONObject("data");
                            String url = data.getString(KEY_URL);
                            JSONObject values = data.getJSONObject(FORM_VALUES);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Both parts are URL-encoded because the url and the JSON form values
                            // contain characters such as '&', '=' and quotes that would break the
                            // query string.
                            String newUrl = POSTDATA_URL + "?" + KEY_URL + "=" + URLEncoder.encode(url, "UTF-8") + "&data=" + URLEncoder.encode(values.toString(), "UTF-8");
                            Uri uri = Uri.parse(newUrl);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Error error) {
                    pd.dismiss();
                }
            };
            pd.show();
            ApiClient.makeRequest("POST", "/credit/increase", data, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks login and compares SayanUser.getUserCredit() with price locally, reporting either
     * problem through callback.onFailure with no network call. For example credit 15000 and price
     * 20000 fails with ERROR_UNSOFFICIENT_CREDIT.
     */
    public static void purchaseByCredit(int price, int type, int operator, boolean isAmazing, int userId, String phoneNumber, String email, String password, NetworkCallback callback) {
        if (appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        if (marketId < 1)
            throw new RuntimeException("MarketID is not set. You must call SayanCharge.initialize(Context, int) before using this library.");

        if (!SayanUser.isLoggedIn()) {
            callback.onFailure(new Error(ApiClient.ERROR_USER_LOGEDOUT, ApiClient.getErrorMessage(ApiClient.ERROR_USER_LOGEDOUT)));
            return;
        }
        if (SayanUser.getUserCredit() < price) {
            callback.onFailure(new Error(ApiClient.ERROR_UNSOFFICIENT_CREDIT, ApiClient.getErrorMessage(ApiClient.ERROR_UNSOFFICIENT_CREDIT)));
            return;
        }
        int productId = getProductId(operator, price, type, isAmazing);
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_MARKET, marketId);
            data.put(KEY_PRICE, price);
            data.put(KEY_USER_ID, userId);
            data.put(KEY_PRODUCT, productId);
            data.put(KEY_COUNT, 1);
            // The phone number is normalized through SayanUtils before it is sent.
            data.put(KEY_PHONE, SayanUtils.normalizePhoneNumber(phoneNumber));
            data.put(KEY_EMAIL, email);
            data.put(KEY_PASS, password);

            ApiClient.makeRequest("POST", "/credit/purchase", data, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips the gateway table and always takes the API route, posting the order to /purchase.
     */
    public static void purchaseOnline(Context caller, int price, int type, int operator, boolean isAmazing, int userId, String phoneNumber, String email) {
        if (appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        if (marketId < 1)
            throw new RuntimeException("MarketID is not set. You must call SayanCharge.initialize(Context, int) before using this library.");

        int productId = getProductId(operator, price, type, isAmazing);
        onlinePurchase(caller, price, userId, phoneNumber, email, productId);
    }

    /**
     * Posts the bill and payment ids to /bill, then opens the returned payment form in a browser
     * as the other online flows do. No initialization check runs here, so marketId is sent as it
     * stands.
     */
    public static void payBill(final Context caller, int price, String billId, String payId, int userId, String phoneNumber,
                               String email) {
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_MARKET, marketId);
            data.put(KEY_PRICE, price);
            data.put(KEY_USER_ID, userId);
            data.put("bill_id", billId);
            data.put("pay_id", payId);
            data.put(KEY_PHONE, SayanUtils.normalizePhoneNumber(phoneNumber));
            data.put(KEY_EMAIL, email);
            final ProgressDialog pd = new ProgressDialog(caller);
            pd.setMessage("لطفاً منتظر بمانید...");

            NetworkCallback callback = new NetworkCallback() {
                @Override
                public void onSuccess(int status, JSONObject json) {
                    pd.dismiss();
                    try {
                        boolean error = json.getBoolean("error");
                        if (!error) {
                            JSONObject data = json.getJSONObject("data");
                            String url = data.getString(KEY_URL);
                            JSONObject values = data.getJSONObject(FORM_VALUES);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String newUrl = POSTDATA_URL + "?" + KEY_URL + "=" + URLEncoder.encode(url, "UTF-8") + "&data=" + URLEncoder.encode(values.toString(), "UTF-8");
                            Uri uri = Uri.parse(newUrl);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Error error) {
                    pd.dismiss();
                }
            };
            pd.show();
            ApiClient.makeRequest("POST", "/bill", data, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by purchaseOnline and purchaseInternetPackage; count is always 1. A JSON error in the
     * reply is only printed, and the dialog is dismissed in every callback path.
     */
    private static void onlinePurchase(final Context caller, int price, int userId, String phoneNumber,
                                       String email, int productId) {
        try {
            JSONObject data = new JSONObject();
            data.put(KEY_MARKET, marketId);
            data.put(KEY_PRICE, price);
            data.put(KEY_USER_ID, userId);
            data.put(KEY_PRODUCT, productId);
            data.put(KEY_COUNT, 1);
            data.put(KEY_PHONE, SayanUtils.normalizePhoneNumber(phoneNumber));
            data.put(KEY_EMAIL, email);
            final ProgressDialog pd = new ProgressDialog(caller);
            pd.setMessage("لطفاً منتظر بمانید...");

            NetworkCallback callback = new NetworkCallback() {
                @Override
                public void onSuccess(int statusCode, JSONObject json) {
                    pd.dismiss();
                    try {
                        boolean error = json.getBoolean("error");
                        if (!error) {
                            JSONObject data = json.getJSONObject("data");
                            String url = data.getString(KEY_URL);
                            JSONObject values = data.getJSONObject(FORM_VALUES);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String newUrl = POSTDATA_URL + "?" + KEY_URL + "=" + URLEncoder.encode(url, "UTF-8") + "&data=" + URLEncoder.encode(values.toString(), "UTF-8");
                            Uri uri = Uri.parse(newUrl);
                            intent.setData(uri);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Error error) {
                    pd.dismiss();
                }
            };
            pd.show();
            ApiClient.makeRequest("POST", "/purchase", data, callback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null package returns quietly before the initialization checks. The package's own id is
     * used as product id, skipping getProductId.
     */
    public static void purchaseInternetPackage(Context caller, InternetPackage pack, int userId, String phoneNumber, String email) {
        if (pack == null) {
            return;
        }
        if (appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        if (marketId < 1)
            throw new RuntimeException("MarketID is not set. You must call SayanCharge.initialize(Context, int) before using this library.");

        int price = pack.getPrice();
        String purchaseStructure = generatePurchase(price, pack.getId(), 1, userId, phoneNumber, marketId);
        if (purchaseStructure == null) {
            Log.e("Sayan", "failed to prepare purchase structure");
            return;
        }
        // Logs the filled structure, which contains the user id and phone number.
        Log.i("STRCR", purchaseStructure);
        if (purchaseStructure.toLowerCase(Locale.US).equals("online")) {
            onlinePurchase(caller, price, userId, phoneNumber, email, pack.getId());
        } else {
            Intent intent = new Intent(hasPermission(Manifest.permission.CALL_PHONE) ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(purchaseStructure)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        }
    }

    /**
     * Returns the number cached by initialize, or the built-in default if no gateway reply has
     * been stored yet.
     */
    public static String getCallCenterNumber() {
        return StorageUtils.getString("sayan_call_center", "02100000000");
    }

    public static String getSupportEmail() {
        return StorageUtils.getString("sayan_support_email", "support@payments.example");
    }

    /**
     * Does not check initialization or login and sends the phone number as given, without
     * normalizing. A JSONException while building the body is only printed, and the request is
     * still sent.
     */
    public static void submitMPLTransaction(int price, int type, int operator, boolean isAmazing, int userId, String phoneNumber, String email, NetworkCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PRICE, price);
            json.put(KEY_USER_ID, userId);
            json.put(KEY_PRODUCT, getProductId(operator, price, type, isAmazing));
            json.put(KEY_COUNT, 1);
            json.put(KEY_PHONE, phoneNumber);
            json.put(KEY_EMAIL, email);
            json.put(KEY_MARKET, marketId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/mpl/purchase", json, callback);
    }

    /**
     * mplData must be a JSON object string; the transaction id is added to it under "tid". If
     * parsing fails, callback gets ERROR_JSON_EXCEPTION and no request is made.
     */
    public static void verifyMPLTransaction(String transactionId, String mplData, NetworkCallback callback) {
        JSONObject json = null;
        try {
            json = new JSONObject(mplData);
            json.put("tid", transactionId);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(new Error(ApiClient.ERROR_JSON_EXCEPTION, ApiClient.getErrorMessage(ApiClient.ERROR_JSON_EXCEPTION)));
            return;
        }
        ApiClient.makeRequest("POST", "/mpl/verify", json, callback);
    }

    /**
     * Reads the JSON held in the "data" query parameter of the return intent's URI. Returns null
     * if the intent, its URI, the query or the parameter is missing, or if the JSON cannot be
     * parsed.
     */
    public static CallbackData parseCallbackData(Intent intent) {
        if (intent == null || intent.getData() == null || intent.getData().getQuery() == null || intent.getData().getQueryParameter("data") == null) {
            return null;
        }
        try {
            JSONObject query = new JSONObject(intent.getData().getQueryParameter("data"));
            boolean status = false;
            // Defaults for absent fields: status false with a failure message, type -1 and credit
            // 0, so a sparse reply reads as a failed operation.
            String message = "عملیات ناموفق بوده است";
            String transactionId = null, price = null, phoneNumber = null;
            int type = -1;
            String productName = null, pinCode = null, serial = null;
            int credit = 0;
            if (query.has("status")) {
                status = query.getBoolean("status");
            }
            if (query.has("message")) {
                message = query.getString("message");
            }
            if (query.has("transactionId")) {
                transactionId = query.getString("transactionId");
            }
            if (query.has("price")) {
                price = query.getString("price");
            }
            if (query.has("phoneNumber")) {
                phoneNumber = query.getString("phoneNumber");
            }
            if (query.has("type")) {
                type = query.getInt("type");
            }
            if (query.has("productName")) {
                productName = query.getString("productName");
            }
            if (query.has("pin")) {
                pinCode = query.getString("pin");
            }
            if (query.has("serial")) {
                serial = query.getString("serial");
            }
            if (query.has("credit")) {
                credit = query.getInt("credit");
                // A returned credit is also stored locally, so a later credit check can use it.
                StorageUtils.storeLong("credit", credit);
            }
            return new CallbackData(status, message, transactionId, price, phoneNumber, type, productName, pinCode, serial, credit);
        } catch (JSONException ignored) {
            return null;
        }
    }

    // Products are looked up by the sum of price and operator
    private static int getProductId(int operator, int price, int type, boolean isAmazing) {
        // Built fresh on each call. For example type TYPE_PIN, price 20000 and operator 3 give key
        // 20003 and product id 15; a pair not in the table gives -1.
        SparseArray<Integer> map = new SparseArray<>();
        if (type == TYPE_PIN) {
            map.put(10001, 0);
            map.put(20001, 1);
            map.put(50001, 2);
            map.put(100001, 3);
            map.put(200001, 12);
            map.put(10002, 13);
            map.put(20002, 8);
            map.put(50002, 9);
            map.put(100002, 10);
            map.put(200002, 11);
            map.put(20003, 15);
            map.put(50003, 16);
            map.put(100003, 17);
            map.put(200003, 18);
            map.put(500003, 20);
            map.put(20004, 4);
            map.put(50004, 5);
            map.put(100004, 6);
            map.put(200004, 7);
            return map.get(price + operator, -1);
        } else if (type == TYPE_AUTOCHARGE) {
            int pid = -1;
            switch (operator) {
                case OPERATOR_IRANCELL:
                    // For operator 1 and 3 the price is not used, only isAmazing: operator 1 gives
                    // 40 or 41 and operator 3 gives 60 or 61.
                    pid = (!isAmazing) ? 40 : 41;
                    break;
                case OPERATOR_HAMRAH_AVAL:
                    map.put(10002, 51);
                    map.put(20002, 52);
                    map.put(50002, 53);
                    map.put(100002, 54);
                    map.put(200002, 55);
                    // For example price 50000 with operator 2 gives key 50002 and product 53.
                    // Operator 4 and unknown operators keep pid -1.
                    pid = map.get(price + operator, -1);
                    break;
                case OPERATOR_RIGHTEL:
                    pid = (!isAmazing) ? 60 : 61;
                    break;
                default:
                    break;
            }
            return pid;
        } else if (type == TYPE_IRANCELL_WIMAX) {
            return 43;
        } else if (type == TYPE_IRANCELL_BILL) {
            return 44;
        }

        return -1;
    }

    /**
     * Returns null for a negative product id. Otherwise it returns either the literal key "online"
     * or a filled dial string.
     */
    private static String generatePurchase(int price, int productId, int count, int userId,
                                           String phoneNumber, int marketId) {
        if (productId < 0)
            return null;
        // Fallback template used when the stored table cannot be read or no entry matches the
        // product.
        String defaultGateway = "*724*10176061*@@PRICE@@*@@USERID@@*@@PID@@*@@COUNT@@*@@PHONE@@*@@MARKET@@#";

        try {
            // Stored or default table: keys are operator numbers as strings, each holding template
            // strings mapped to the product ids they serve. In the default table operator "4" has
            // only an "online" entry.
            String structure = StorageUtils.getString("sayan_gateways", "{\"1\":{\"*724*10176061*@@PRICE@@*@@USERID@@*@@PID@@*@@COUNT@@*@@PHONE@@*@@MARKET@@#\":[0,1,2,3,4,5,6,7,12,15,16,17,18,20,40,41,43,44,45,60,300],\"*788*97*124494@@CR_TYPE@@@@CR_PID@@@@USERID@@@@MARKET@@@@PID@@@@TZ@@@@PHONE@@*@@PRICE@@#\":[8,9,10,11,13,51,52,53,54,55],\"online\":[999]},\"2\":{\"*724*10176061*@@PRICE@@*@@USERID@@*@@PID@@*@@COUNT@@*@@PHONE@@*@@MARKET@@#\":[0,1,2,3,4,5,6,7,12,15,16,17,18,20,40,41,43,44,45,60,300],\"*788*97*124494@@CR_TYPE@@@@CR_PID@@@@USERID@@@@MARKET@@@@PID@@@@TZ@@@@PHONE@@*@@PRICE@@#\":[8,9,10,11,13,51,52,53,54,55],\"online\":[999]},\"3\":{\"*724*10176061*@@PRICE@@*@@USERID@@*@@PID@@*@@COUNT@@*@@PHONE@@*@@MARKET@@#\":[0,1,2,3,4,5,6,7,12,15,16,17,18,20,40,41,43,44,45,60,300],\"*788*97*124494@@CR_TYPE@@@@CR_PID@@@@USERID@@@@MARKET@@@@PID@@@@TZ@@@@PHONE@@*@@PRICE@@#\":[8,9,10,11,13,51,52,53,54,55],\"online\":[999]},\"4\":{\"online\":[0,1,2,3,4,5,6,7,12,15,16,17,18,20,40,41,43,44,45,60,300,999,8,9,10,11,13,51,52,53,54,55]}}");
            Log.i("Sayan:GATEWAYS", structure);
            JSONObject data = new JSONObject(structure);
            // The gateway is chosen by the SIM operator SayanUtils reports, not by the operator
            // the caller asked for.
            final int operator = SayanUtils.getOperator(appContext);

            // If the table has no entry for this operator, getJSONObject throws, the exception is
            // caught, and the default template is used.
            JSONObject gateways = data.getJSONObject(operator + "");
            final Iterator<String> iter = gateways.keys();
            while (iter.hasNext()) {
                final String key = iter.next();
                JSONArray pIds = gateways.getJSONArray(key);
                for (int i = 0; i < pIds.length(); i++) {
                    final int pId = pIds.getInt(i);
                    // The first template listing the product id wins, so the key iteration order
                    // decides between templates that list the same id. Any product id above 5000
                    // matches the first template that lists any id above 5000.
                    if (pId == productId || (productId > 5000 && pId > 5000)) {
                        if (key.toLowerCase(Locale.US).equals("online")) {
                            return key;
                        } else {
                            return prepareGateway(key, price, productId, count, userId, phoneNumber, marketId);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prepareGateway(defaultGateway, price, productId, count, userId, phoneNumber, marketId);
    }

    /**
     * Fills a template according to its prefix. The two reseller prefixes return null when the
     * product has no reseller type or id. Each result ends with a filter that keeps only digits,
     * '*' and '#', dropping any placeholder left unreplaced.
     */
    private static String prepareGateway(String gateway, int price, int productId, int count, int userId,
                                         String phoneNumber, int marketId) {
        if (gateway.startsWith("*720*97") || gateway.startsWith("*788*97")) {
            // Product 0 has no reseller type, so this branch returns null for it even though 0 has
            // a reseller id.
            String type = getChargeResellerProductType(productId);
            String pId = getChargeResellerProductId(productId);
            if (type != null && pId != null) {
                String tmpUserId = SayanUtils.leadingZeros(userId + "", 7);
                String tmpMarketId = SayanUtils.leadingZeros(marketId + "", 4);
                String tmpProductId = SayanUtils.leadingZeros(productId + "", 4);
                // Builds a run of '0' characters so that user, market and product fields plus
                // filler total 19 characters. For example if the three strings are 7, 4 and 4 long
                // the filler is 4 zeros; if they total more than 19 the array size is negative and
                // NegativeArraySizeException is thrown.
                String trailingZeroes = new String(new char[19 - (tmpUserId.length() + tmpMarketId.length() + tmpProductId.length())]).replace("\0", "0");
                return gateway.replace("@@CR_TYPE@@", type)
                        .replace("@@CR_PID@@", pId)
                        .replace("@@USERID@@", tmpUserId)
                        .replace("@@MARKET@@", tmpMarketId)
                        .replace("@@PID@@", tmpProductId)
                        .replace("@@TZ@@", trailingZeroes)
                        .replace("@@PHONE@@", (phoneNumber.length() >= 10) ? SayanUtils.normalizePhoneNumber(phoneNumber) : SayanUtils.trailingZeros("0", 11))
                        .replace("@@PRICE@@", price + "").replaceAll("[^\\d*#]", "");
            }
        } else if (gateway.startsWith("*733*4*97")) {
            String type = getChargeResellerProductType(productId);
            String pId = getChargeResellerNewProductId(productId);
            // This template takes the price divided by 10 with integer division before padding;
            // for example price 20000 gives "2000" before padding.
            String paddedPrice = SayanUtils.leadingZeros((price / 10) + "", 6);
            if (type != null && pId != null) {
                String tmpUserId = SayanUtils.leadingZeros(userId + "", 7);
                String tmpMarketId = SayanUtils.leadingZeros(marketId + "", 6);
                // Same filler idea with a 13-character total for user and market fields only; the
                // product is carried by the four-character reseller id instead.
                String trailingZeroes = new String(new char[13 - (tmpUserId.length() + tmpMarketId.length())]).replace("\0", "0");
                String phone = (phoneNumber.length() >= 10) ? SayanUtils.normalizePhoneNumber(phoneNumber) : SayanUtils.trailingZeros("0", 10);
                return gateway.replace("@@CR_TYPE@@", type)
                        .replace("@@CR_PID@@", pId)
                        .replace("@@USERID@@", tmpUserId)
                        .replace("@@MARKET@@", tmpMarketId)
                        .replace("@@TZ@@", trailingZeroes)
                        .replace("@@PHONE@@", phone.substring(phone.length() - 10, phone.length()))
                        .replace("@@PRICE@@", paddedPrice).replaceAll("[^\\d*#]", "");
            }
        } else {
            // Generic template: every value is inserted as plain decimal with no padding, and a
            // phone number shorter than 10 characters becomes "0".
            return gateway.replace("@@PRICE@@", price + "")
                    .replace("@@PID@@", productId + "")
                    .replace("@@COUNT@@", count + "")
                    .replace("@@USERID@@", userId + "")
                    .replace("@@PHONE@@", (phoneNumber.length() >= 10) ? SayanUtils.normalizePhoneNumber(phoneNumber) : "0")
                    .replace("@@MARKET@@", marketId + "").replaceAll("[^\\d*#]", "");
        }
        // Reached only from the reseller branches when the type or reseller id is null.
        return null;
    }

    /**
     * The order of checks matters: 700 is tested before the ranges, and ids 1 to 39 give "2"
     * before the list is consulted. For example 15 gives "2", 44 gives "1", 6000 gives "4", and 0
     * or 45 give null.
     */
    private static String getChargeResellerProductType(int productId) {
        if (productId == 700) {
            return "3";
        } else if (productId > 0 && productId < 40) {
            return "2";
        } else if (SayanUtils.containsInt(new int[]{40, 41, 43, 44, 51, 52, 53, 54, 55, 60, 61}, productId)) {
            return "1";
        } else if (productId > 5000) {
            return "4";
        } else {
            return null;
        }
    }

    /**
     * Three-character reseller ids for the *720*97 and *788*97 templates; unknown ids give null,
     * which makes prepareGateway return null.
     */
    private static String getChargeResellerProductId(int productId) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(0, "200");
        map.put(1, "200");
        map.put(2, "200");
        map.put(3, "200");
        map.put(12, "200");
        map.put(13, "100");
        map.put(8, "100");
        map.put(9, "100");
        map.put(10, "100");
        map.put(11, "100");
        map.put(15, "300");
        map.put(16, "300");
        map.put(17, "300");
        map.put(18, "300");
        map.put(20, "300");
        map.put(4, "400");
        map.put(5, "400");
        map.put(6, "400");
        map.put(7, "400");
        map.put(40, "200");
        map.put(41, "210");
        map.put(43, "230");
        map.put(44, "220");
        map.put(51, "100");
        map.put(52, "100");
        map.put(53, "100");
        map.put(54, "100");
        map.put(55, "100");
        map.put(60, "300");
        map.put(61, "310");
        map.put(700, "000");
        return map.containsKey(productId) ? map.get(productId) : null;
    }

    /**
     * Four-character ids for the *733*4*97 template, mapped from the same product ids as the
     * three-character table; unknown ids give null.
     */
    private static String getChargeResellerNewProductId(int productId) {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(0, "2000");
        map.put(1, "2000");
        map.put(2, "2000");
        map.put(3, "2000");
        map.put(12, "2000");
        map.put(13, "1000");
        map.put(8, "1000");
        map.put(9, "1000");
        map.put(10, "1000");
        map.put(11, "1000");
        map.put(15, "3000");
        map.put(16, "3000");
        map.put(17, "3000");
        map.put(18, "3000");
        map.put(20, "3000");
        map.put(4, "4000");
        map.put(5, "4000");
        map.put(6, "4000");
        map.put(7, "4000");
        map.put(40, "2000");
        map.put(41, "2100");
        map.put(43, "2300");
        map.put(44, "2200");
        map.put(51, "1000");
        map.put(52, "1000");
        map.put(53, "1000");
        map.put(54, "1000");
        map.put(55, "1000");
        map.put(60, "3000");
        map.put(61, "3100");
        map.put(700, "0000");
        return map.containsKey(productId) ? map.get(productId) : null;
    }


}
