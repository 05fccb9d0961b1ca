/*
 * Sends HTTP requests to one fixed API base address on a background thread and reports each
 * outcome to a NetworkCallback through CallbackExecutor. makeRequest first checks that SayanCharge
 * has been initialized and that the network is up. It then builds either a GET with a query string
 * made from the JSON fields, or a POST whose body is the JSON text, and attaches the stored token
 * and user id through SayanNetworkInterceptor. A 2xx reply is parsed as JSON: an error flag turns
 * it into a failure, and otherwise any token or usrid inside "data" is saved for later requests.
 * getErrorMessage turns numeric codes into user-facing text.
 */
package com.solsario.charge.library;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.utils.SayanUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

class ApiClient {
    private static final String TAG = "ApiClientDebug";
    private static final String API_BASE_ADDRESS = "https://api.topup-service.example";

    /**
     * These negative codes mark conditions found on the client side, so they cannot clash with the
     * HTTP status codes that are passed through unchanged as error codes for non-2xx replies.
     */
    public static final int ERROR_NETWORK_NOT_AVAILABLE = -1;
    /**
     * Also used when the request fails with an IOException, not only when JSON parsing fails.
     */
    public static final int ERROR_JSON_EXCEPTION = -200;

    public static final int ERROR_UNKNOWN = -2;
    public static final int ERROR_UNSOFFICIENT_INFO = -3;
    public static final int ERROR_UNAUTHORIZED_USER = -4;
    public static final int ERROR_PURCHASE_UNSUCCESSFUL_RETURNED = -5;
    public static final int ERROR_USER_LOGEDOUT = -6;

    //User Specific Errors
    public static final int ERROR_CREDENTIALS_INCORRECT = -10;
    public static final int ERROR_UNSOFFICIENT_CREDIT = -11;

    //SayanCharge Specific Errors
    public static final int ERROR_MLT_INVALID_PRICE = -50;
    public static final int ERROR_INVALID_PHONE_NUMBER = -51;
    public static final int ERROR_INVALID_MARKET = -52;
    public static final int ERROR_INAVLID_MARKET_CALLBACK = -53;
    public static final int ERROR_SERVER_ERROR = -54;
    public static final int ERROR_BANK_ERROR = -55;

    //Storage keys and response fields
    static final String SHARJAPP_TOKEN = "SHARJAPP_token";
    static final String SHARJAPP_USER_ID = "SHARJAPP_userId";
    static final String RESPONSE_FIELD_REQUEST_TYPE = "type";
    static final String RESPONSE_FIELD_ERROR = "error";
    static final String RESPONSE_FIELD_ERROR_MESSAGE = "msg";
    static final String RESPONSE_FIELD_DIRECT_MESSAGE = "message";
    static final String RESPONSE_FIELD_DATA = "data";

    /**
     * Builds "key=value" pairs joined by "&". Only the values are passed through Uri.encode, so
     * keys go out as they are. For example, {"a":"x y"} gives "a=x%20y", and pair order follows
     * the keys iterator. A null object gives "", and a key whose value cannot be read is logged
     * and skipped.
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
        }
        return "";
    }

    /**
     * Returns at once, and the callback fires later from the worker thread through
     * CallbackExecutor. Calling this before SayanCharge.initialize throws.
     */
    static void makeRequest(final String method, final String route,
                            final JSONObject data,
                            final NetworkCallback callback) {
        if (SayanCharge.appContext == null) {
            throw new RuntimeException("applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");
        }

        // This check runs on the caller's thread, so an offline device gets its failure without a
        // thread being started.
        if (!SayanUtils.isNetworkAvailable(SayanCharge.appContext)) {
            CallbackExecutor.sendOnFailure(callback, new Error(ERROR_NETWORK_NOT_AVAILABLE, getErrorMessage(ERROR_NETWORK_NOT_AVAILABLE)));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each request gets its own client with a 15-second connect timeout.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(15, TimeUnit.SECONDS);

                // Before any token or user id has been stored, both default to empty strings.
                String token = StorageUtils.getString(SHARJAPP_TOKEN, "");
                String userId = StorageUtils.getString(SHARJAPP_USER_ID, "");
                client.networkInterceptors().add(new SayanNetworkInterceptor(token, userId));

                String url = API_BASE_ADDRESS + route;
                Log.i(TAG, url);
                Request request = null;

                if (method.equalsIgnoreCase("GET")) {
                    String requestStr;
                    requestStr = constructGetParams(data);
                    // "?" is added only when there is at least one field, so a null or empty
                    // object gives the bare route URL.
                    if (data != null && data.length() >= 1) {
                        url = url + "?" + requestStr;
                    }
                    Log.i(TAG, url);
                    request = new Request.Builder().url(url).build();
                } else if (method.equalsIgnoreCase("POST")) {
                    // The body is the JSON text, or an empty string when data is null.
                    RequestBody body = RequestBody.create(
                            MediaType.parse("plain/text; charset=utf-8"),
                            data != null ? data.toString() : "");

                    request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();
                }

                try {
                    Response response = client.newCall(request).execute();
                    int status = response.code();
                    String responseStr = response.body().string();
                    Log.i(TAG, responseStr);
                    // Only a 2xx reply is parsed, and a body that is not valid JSON ends up in the
                    // catch below.
                    if (status >= 200 && status < 300) {
                        JSONObject json = new JSONObject(responseStr);

                        // The "msg" field is read first as an int and mapped through
                        // getErrorMessage. For example, {"error":true,"msg":-11} gives code -11
                        // with the insufficient-credit message. If msg is not an int, the code is
                        // 0 and the server's own text is used. If msg is missing, ERROR_UNKNOWN is
                        // used.
                        if (json.has(RESPONSE_FIELD_ERROR) && json.getBoolean(RESPONSE_FIELD_ERROR)) {
                            int errorCode;
                            String errorMessage;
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

                        // The token and user id are stored before the success callback runs, so
                        // anything the callback starts already sends the new values.
                        if (json.optJSONObject(RESPONSE_FIELD_DATA) != null) {
                            JSONObject data = json.getJSONObject(RESPONSE_FIELD_DATA);
                            if (data.has("token")) {
                                StorageUtils.storeString(SHARJAPP_TOKEN, data.getString("token"));
                            }
                            if (data.has("usrid")) {
                                StorageUtils.storeString(SHARJAPP_USER_ID, data.getString("usrid"));
                            }
                        }

                        CallbackExecutor.sendOnSuccess(callback, status, json);
                    } else if (status == 304) {
                        //Not Modified
                    } else {
                        // The HTTP status becomes the error code. A 500, for instance, has no case
                        // of its own and so gets the default generic message.
                        CallbackExecutor.sendOnFailure(callback, new Error(status, getErrorMessage(status)));
                    }
                } catch (JSONException | IOException e) {
                    CallbackExecutor.sendOnFailure(callback, new Error(ERROR_JSON_EXCEPTION, getErrorMessage(ERROR_JSON_EXCEPTION)));
                }
            }
        });
        thread.start();
    }

    /**
     * Every code without its own case falls to the default message, including ERROR_UNKNOWN,
     * ERROR_NETWORK_NOT_AVAILABLE, ERROR_JSON_EXCEPTION, the code 0 and HTTP statuses.
     */
    static String getErrorMessage(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case ERROR_UNKNOWN:
            default:
                errorMessage = "خطایی در سیستم رخ داده است، از شما کاربر گرامی پوزش می طلبیم";
                break;
            case ERROR_UNAUTHORIZED_USER:
                errorMessage = "کلمه عبور اشتباه است و یا در سیستم ثبت نام نکرده اید";
                break;
            case ERROR_CREDENTIALS_INCORRECT:
                errorMessage = "نام کاربری یا کلمه عبور اشتباه است";
                break;
            case ERROR_MLT_INVALID_PRICE:
                errorMessage = "مبلغ وارد شده صحیح نمی باشد";
                break;
            case ERROR_PURCHASE_UNSUCCESSFUL_RETURNED:
                errorMessage = "عملیات با موفقیت انجام نشد. مبلغ کسر شده به اعتبار شما افزوده شد.";
                break;
            case ERROR_UNSOFFICIENT_CREDIT:
                errorMessage = "عملیات بدلیل کافی نبودن اعتبار لغو شد";
                break;
            case ERROR_UNSOFFICIENT_INFO:
                errorMessage = "اطلاعات به درستی وارد نشده است";
                break;
        }
        return errorMessage;
    }
}
