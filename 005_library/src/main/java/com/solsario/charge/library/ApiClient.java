/*
 * Sends GET or POST requests to a fixed service base address on a background thread and reports
 * each outcome to a NetworkCallback through CallbackExecutor. makeRequest needs
 * SayanCharge.appContext to be set first, and it checks connectivity before starting any thread.
 * The stored token and user id are read from StorageUtils and sent as headers on every request. A
 * successful response can overwrite the stored token, user id and credit, so later requests carry
 * the new values. Failures, from server error flags, non-2xx statuses or parse and I/O errors,
 * become Error objects whose text comes from getErrorMessage.
 */
package com.solsario.charge.library;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.utils.SayanUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    private static final String API_BASE_ADDRESS = "https://api.charge-service.example/v2";

    private static final String TAG = "ApiClientDebug";

    /**
     * Library error codes are all negative, so they never collide with the positive HTTP statuses
     * that makeRequest passes through as codes.
     */
    public static final int ERROR_NETWORK_NOT_AVAILABLE = -1;
    public static final int ERROR_JSON_EXCEPTION = -200;


    public static final int ERROR_UNKNOWN = -2;
    public static final int ERROR_UNSOFFICIENT_INFO = -3;
    public static final int ERROR_UNAUTHORIZED_USER = -4;
    public static final int ERROR_PURCHASE_UNSUCCESSFUL_RETURNED = -5;
    public static final int ERROR_USER_LOGEDOUT = -6;
    public static final int ERROR_CREDENTIALS_INCORRECT = -10;
    public static final int ERROR_UNSOFFICIENT_CREDIT = -11;
    public static final int ERROR_MLT_INVALID_PRICE = -50;
    public static final int ERROR_INVALID_PHONE_NUMBER = -51;
    public static final int ERROR_INVALID_MARKET = -52;
    public static final int ERROR_INAVLID_MARKET_CALLBACK = -53;
    public static final int ERROR_SERVER_ERROR = -54;
    public static final int ERROR_BANK_ERROR = -55;


    /**
     * These are StorageUtils keys. The token and user id saved under them after a success are read
     * back as headers on each later request.
     */
    static final String SHARJAPP_TOKEN = "SHARJAPP_token";
    static final String SHARJAPP_USER_ID = "SHARJAPP_userId";
    static final String RESPONSE_FIELD_DATA = "data";
    static final String RESPONSE_FIELD_DIRECT_MESSAGE = "message";
    static final String RESPONSE_FIELD_ERROR = "error";
    static final String RESPONSE_FIELD_ERROR_MESSAGE = "msg";
    static final String RESPONSE_FIELD_REQUEST_TYPE = "type";


    /**
     * Builds a query string by URL-encoding each value and joining pairs with "&", in the
     * JSONObject's key order. For example, {"a":"x y","b":2} gives "a=x%20y&b=2". A null object
     * gives "", and a key whose value can't be read is logged and skipped.
     */
    private static String constructGetParams(JSONObject data) {
        if (data != null) {
            List<String> dataList = new ArrayList<>();
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    dataList.add(key + "=" + Uri.encode(data.get(key).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return TextUtils.join("&", dataList);
        } else {
            return "";
        }


    }

    static void makeRequest(String method, String route, JSONObject data, final NetworkCallback callback) {

        // This is a programming error rather than a callback failure, so it is thrown on the
        // caller's thread.
        if (SayanCharge.appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        // When offline, the failure is delivered right away and no thread or client is created.
        if (!SayanUtils.isNetworkAvailable(SayanCharge.appContext)) {
            CallbackExecutor.sendOnFailure(callback, new Error(ERROR_NETWORK_NOT_AVAILABLE, ApiClient.getErrorMessage(ERROR_NETWORK_NOT_AVAILABLE)));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new client with these timeouts is built for every call.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                String token = StorageUtils.getString(SHARJAPP_TOKEN, "");
                String userId = StorageUtils.getString(SHARJAPP_USER_ID, "");

                String address = API_BASE_ADDRESS + route;
                Log.i(TAG, address);

                Request request = null;

                if (method.equalsIgnoreCase("GET")) {
                    String requestStr = constructGetParams(data);
                    // The "?" is added only when there is at least one key, so an empty object
                    // leaves the route untouched.
                    if (data != null && data.length() >= 1)
                        address += "?" + requestStr;

                    Log.i(TAG, address);

                    request = new Request.Builder()
                            .url(address)
                            .addHeader("token", token)
                            .addHeader("userId", userId)
                            .build();
                } else if (method.equalsIgnoreCase("POST")) {
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    // A null data object is sent as an empty JSON-typed body.
                    RequestBody body = RequestBody.create(JSON, data != null ? data.toString() : "");


                    request = new Request.Builder()
                            .url(address)
                            .addHeader("token", token)
                            .addHeader("userId", userId)
                            .post(body)
                            .build();
                }

                try {
                    Response response = client.newCall(request).execute();
                    int status = response.code();
                    // The body is read in full before the status is checked, because the 2xx
                    // branch parses it as JSON.
                    String responseStr = response.body().string();

                    //If response is in success range
                    if (status >= 200 && status < 300) {
                        JSONObject json = new JSONObject(responseStr);
                        // A 2xx response can still carry an error flag. In that case the request
                        // is reported as a failure, and the stored values are left unchanged.
                        if (json.has(RESPONSE_FIELD_ERROR) && json.getBoolean(RESPONSE_FIELD_ERROR)) {
                            int errorCode;
                            String errorMessage;
                            try {
                                // A numeric "msg" is treated as a library code and mapped to its
                                // text. For example, -11 gives the insufficient-credit message.
                                errorCode = json.getInt(RESPONSE_FIELD_ERROR_MESSAGE);
                                errorMessage = ApiClient.getErrorMessage(errorCode);
                            } catch (JSONException e) {
                                try {
                                    // A non-numeric "msg" is shown to the user as is, with code 0.
                                    errorCode = 0;
                                    errorMessage = json.getString(RESPONSE_FIELD_ERROR_MESSAGE);
                                } catch (JSONException e1) {
                                    // If "msg" is missing or unreadable, the generic code -2 and
                                    // the fallback text are used.
                                    errorCode = ApiClient.ERROR_UNKNOWN;
                                    errorMessage = ApiClient.getErrorMessage(ApiClient.ERROR_UNKNOWN);
                                }
                            }
                            CallbackExecutor.sendOnFailure(callback, new Error(errorCode, errorMessage));
                        } else {

                            // Only an object-valued "data" field updates storage. Each of its
                            // three keys is stored independently when present, and the full JSON
                            // is still passed to onSuccess.
                            if (json.optJSONObject(RESPONSE_FIELD_DATA) != null) {
                                JSONObject data = json.getJSONObject(RESPONSE_FIELD_DATA);
                                if (data.has("token"))
                                    StorageUtils.storeString(SHARJAPP_TOKEN, data.getString("token"));
                                if (data.has("usrid"))
                                    StorageUtils.storeString(SHARJAPP_USER_ID, data.getString("usrid"));
                                if (data.has("credit"))
                                    StorageUtils.storeLong("credit", data.getLong("credit"));
                            }

                            CallbackExecutor.sendOnSuccess(callback, status, json);
                        }
                        //if response status is not modified yet
                    } else if (status == 304) {
                        // nothing to report
                    } else {//if any other code is returned
                        // The HTTP status becomes the error code. Because getErrorMessage matches
                        // only negative codes, a status such as 500 always yields the generic
                        // fallback text.
                        CallbackExecutor.sendOnFailure(callback, new Error(status, ApiClient.getErrorMessage(status)));
                    }

                } catch (JSONException | IOException e) {
                    // Both unparseable JSON and network I/O failures are reported under the same
                    // JSON error code.
                    CallbackExecutor.sendOnFailure(callback, new Error(ERROR_JSON_EXCEPTION, ApiClient.getErrorMessage(ApiClient.ERROR_JSON_EXCEPTION)));
                }
            }
        }).start();
    }

    /**
     * Maps the listed negative codes to fixed user-facing texts. Any other code, including 0,
     * positive HTTP statuses and unlisted library codes such as -1 or -200, returns the generic
     * fallback text.
     */
    static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case ERROR_UNSOFFICIENT_INFO:
                return "اطلاعات به درستی وارد نشده است";
            case ERROR_UNAUTHORIZED_USER:
                return "کلمه عبور اشتباه است و یا در سیستم ثبت نام نکرده اید";
            case ERROR_PURCHASE_UNSUCCESSFUL_RETURNED:
                return "عملیات با موفقیت انجام نشد. مبلغ کسر شده به اعتبار شما افزوده شد.";
            case ERROR_CREDENTIALS_INCORRECT:
                return "نام کاربری یا کلمه عبور اشتباه است";
            case ERROR_UNSOFFICIENT_CREDIT:
                return "عملیات بدلیل کافی نبودن اعتبار لغو شد";
            case ERROR_MLT_INVALID_PRICE:
                return "مبلغ وارد شده صحیح نمی باشد";
            default:
                return "خطایی در سیستم رخ داده است، از شما کاربر گرامی پوزش می طلبیم";
        }
    }
}
