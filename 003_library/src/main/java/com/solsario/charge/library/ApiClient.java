/*
 * Sends HTTP requests to the charge service backend and turns the replies into callbacks.
 * makeRequest checks that the library context is set and the network is up. It then builds, on a
 * new thread, a GET with a query string or a POST with a JSON text body, each carrying the stored
 * token and user id as headers. A 2xx JSON reply whose error flag is true becomes a failure.
 * Otherwise the session values in its data object are saved before success is reported, so later
 * requests send the refreshed token and id. Other statuses and parse or I/O failures go to
 * CallbackExecutor as codes that getErrorMessage maps to messages.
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

    private static final String TAG = "ApiClientDebug";

    private static final String API_BASE_ADDRESS = "https://api.topup-service.example";

    /**
     * Library-side error codes are negative, while failures from non-2xx replies carry the
     * positive HTTP status as their code.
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
     * Storage keys for the session values that successful replies write and every request reads
     * back into its headers.
     */
    static final String SHARJAPP_TOKEN = "SHARJAPP_token";
    static final String SHARJAPP_USER_ID = "SHARJAPP_userId";

    static final String RESPONSE_FIELD_DATA = "data";
    static final String RESPONSE_FIELD_ERROR = "error";
    static final String RESPONSE_FIELD_REQUEST_TYPE = "type";
    static final String RESPONSE_FIELD_ERROR_MESSAGE = "msg";
    static final String RESPONSE_FIELD_DIRECT_MESSAGE = "message";

    /**
     * Joins each key with its URI-encoded value as key=value, separated by "&", in the order the
     * JSON object yields its keys; keys are not encoded. For example, {"a":"x y","b":2} gives
     * "a=x%20y&b=2", and null data gives an empty string. A key whose value cannot be read is left
     * out.
     */
    private static String constructGetParams(JSONObject data) {
        if (data != null) {
            List<String> dataList = new ArrayList<>();
            for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                String key = iter.next();
                try {
                    dataList.add(key + "=" + Uri.encode(data.get(key).toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return TextUtils.join("&", dataList);
        } else
            return "";
    }

    static void makeRequest(final String method, final String route, final JSONObject data, final NetworkCallback callback) {
        // Precondition: SayanCharge.initialize must have run first, because both the network check
        // and storage depend on the application context.
        if (SayanCharge.appContext == null)
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

        // With no connection, the failure is reported right away and no thread is started.
        if (!SayanUtils.isNetworkAvailable(SayanCharge.appContext)) {
            CallbackExecutor.sendOnFailure(callback, new Error(ERROR_NETWORK_NOT_AVAILABLE, getErrorMessage(ERROR_NETWORK_NOT_AVAILABLE)));
            return;
        }

        // Each call starts its own thread and builds its own OkHttpClient, so the caller returns
        // at once and learns the outcome only through the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();


                // When nothing has been stored yet, both values fall back to empty strings, so the
                // headers are still sent.
                String token = StorageUtils.getString(SHARJAPP_TOKEN, "");
                String userId = StorageUtils.getString(SHARJAPP_USER_ID, "");

                String url = API_BASE_ADDRESS + route;
                Log.i(TAG, url);

                Request request = null;
                if (method.equalsIgnoreCase("GET")) {
                    String requestStr = constructGetParams(data);
                    // The query string is appended only when data has at least one key, which
                    // keeps an empty object from leaving a bare "?".
                    if (data != null && data.length() >= 1)
                        url = url + "?" + requestStr;

                    Log.i(TAG, url);

                    request = new Request.Builder()
                            .url(url)
                            .addHeader("token", token)
                            .addHeader("userId", userId)
                            .build();
                } else if (method.equalsIgnoreCase("POST")) {
                    // The POST body is the JSON object's text form, or empty when data is null.
                    RequestBody body = RequestBody.create(MediaType.parse("plain/text; charset=utf-8"), (data != null ? data.toString() : ""));
                    request = new Request.Builder()
                            .url(url)
                            .addHeader("token", token)
                            .addHeader("userId", userId)
                            .post(body)
                            .build();
                }

                try {
                    Response response = client.newCall(request).execute();
                    int status = response.code();
                    // The body is read in full before the status is checked, so error replies are
                    // consumed as well.
                    String responseStr = response.body().string();

                    if (status >= 200 && status < 300) {
                        JSONObject json = new JSONObject(responseStr);
                        // The error flag must be present and true. The code or text of the error
                        // then comes from the "msg" field.
                        if (json.has(RESPONSE_FIELD_ERROR) && json.getBoolean(RESPONSE_FIELD_ERROR)) {
                            int errorCode;
                            String errorMessage;
                            // "msg" may be an int or a string. An int such as -11 maps to the
                            // ERROR_UNSOFFICIENT_CREDIT message; a string is passed through with
                            // code 0; anything else becomes ERROR_UNKNOWN.
                            try {
                                errorCode = json.getInt(RESPONSE_FIELD_ERROR_MESSAGE);
                                errorMessage = getErrorMessage(errorCode);
                            } catch (JSONException e) {
                                try {
                                    errorCode = 0;
                                    errorMessage = json.getString(RESPONSE_FIELD_ERROR_MESSAGE);
                                } catch (JSONException e1) {
                                    errorCode = ERROR_UNKNOWN;
                                    errorMessage = getErrorMessage(errorCode);
                                }
                            }
                            CallbackExecutor.sendOnFailure(callback, new Error(errorCode, errorMessage));
                            return;
                        }

                        // Persist session values returned by the server
                        if (json.optJSONObject(RESPONSE_FIELD_DATA) != null) {
                            JSONObject data = json.getJSONObject(RESPONSE_FIELD_DATA);

                            // Token, user id ("usrid") and credit are each stored only if present,
                            // and before the success callback runs, so the callback already sees
                            // the new values.
                            if (data.has("token"))
                                StorageUtils.storeString(SHARJAPP_TOKEN, data.getString("token"));

                            if (data.has("usrid"))
                                StorageUtils.storeString(SHARJAPP_USER_ID, data.getString("usrid"));

                            if (data.has("credit"))
                                StorageUtils.storeLong("credit", data.getLong("credit"));
                        }

                        CallbackExecutor.sendOnSuccess(callback, status, json);
                    } else {
                        if (status != 304)
                            CallbackExecutor.sendOnFailure(callback, new Error(status, getErrorMessage(status)));
                    }
                } catch (JSONException | IOException e) {
                    // Both malformed JSON and I/O failures, such as passing the 15-second connect
                    // or 30-second read timeout, are reported as ERROR_JSON_EXCEPTION.
                    CallbackExecutor.sendOnFailure(callback, new Error(ERROR_JSON_EXCEPTION, getErrorMessage(ERROR_JSON_EXCEPTION)));
                }
            }
        }).start();
    }

    /**
     * The default label shares the ERROR_UNKNOWN branch, so any code without its own case, such as
     * -1, -200 or an HTTP status like 500, gets the generic message.
     */
    static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            default:
            case ERROR_UNKNOWN:
                return "خطایی در سیستم رخ داده است، از شما کاربر گرامی پوزش می طلبیم";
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
        }
    }
}
