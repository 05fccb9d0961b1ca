/*
 * Sends the library's HTTP requests and turns server replies into callbacks. makeRequest checks
 * that SayanCharge.appContext is set and that the network is up, then runs the call on a new
 * thread with token and userId headers read through StorageUtils. A 2xx body whose "error" is
 * true, any other status except 304, and any I/O or parse failure go to sendOnFailure. Other 2xx
 * bodies go to sendOnSuccess after a token, user ID or credit found under "data" is saved, so
 * later requests carry the new session.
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

	/**
	 * Library codes are negative, so they cannot clash with the positive HTTP statuses that
	 * makeRequest also passes on as error codes; 0 marks an error the server sent as plain text.
	 */
	public static final int ERROR_NETWORK_NOT_AVAILABLE = -1; // network
																// problem
	public static final int ERROR_JSON_EXCEPTION = -200; // Json parsing
															// problem
	public static final int ERROR_UNKNOWN = -2; // "خطایی در سیستم رخ داده است،
												// از شما کاربر گرامی پوزش
												// می طلبیم"
	public static final int ERROR_UNSOFFICIENT_INFO = -3; // "اطلاعات به درستی
															// وارد نشده است"
	public static final int ERROR_UNAUTHORIZED_USER = -4; // "کلمه عبور اشتباه است
															// و یا در سیستم ثبت
															// نام نکرده اید"
	public static final int ERROR_PURCHASE_UNSUCCESSFUL_RETURNED = -5; // "عملیات
																		// با
																		// موفقیت
																		// انجام
																		// نشد.
																		// مبلغ
																		// کسر شده
																		// به
																		// اعتبار
																		// شما
																		// افزوده
																		// شد."
	public static final int ERROR_USER_LOGEDOUT = -6;
	public static final int ERROR_CREDENTIALS_INCORRECT = -10; // "نام کاربری یا
																// کلمه عبور
																// اشتباه است"
	public static final int ERROR_UNSOFFICIENT_CREDIT = -11; // "عملیات بدلیل
																// کافی نبودن
																// اعتبار لغو شد"

	public static final int ERROR_MLT_INVALID_PRICE = -50; // "مبلغ وارد شده
															// صحیح نمی باشد"
	public static final int ERROR_INVALID_PHONE_NUMBER = -51;
	public static final int ERROR_INVALID_MARKET = -52;
	public static final int ERROR_INAVLID_MARKET_CALLBACK = -53;
	public static final int ERROR_SERVER_ERROR = -54;
	public static final int ERROR_BANK_ERROR = -55;

	private static final String TAG = "ApiClientDebug";

	/**
	 * Storage keys for the session: makeRequest writes them from replies and sends them as
	 * headers, and SayanUser reads and removes them.
	 */
	static final String SHARJAPP_TOKEN = "SHARJAPP_token";
	static final String SHARJAPP_USER_ID = "SHARJAPP_userId";

	static final String RESPONSE_FIELD_DIRECT_MESSAGE = "message";
	static final String RESPONSE_FIELD_ERROR = "error";
	static final String RESPONSE_FIELD_ERROR_MESSAGE = "msg";
	static final String RESPONSE_FIELD_DATA = "data";
	static final String RESPONSE_FIELD_REQUEST_TYPE = "type";

	/*
	 * Json to a string for using as http GET params.
	 */
	private static String constructGetParams(JSONObject data) {
		// A null object yields an empty string. Keys go in unencoded and values pass through
		// Uri.encode, so {"q":"a b","n":2} gives q=a%20b&n=2, in the object's key order. A key
		// whose value cannot be read is logged and left out.
		if (data != null) {
			List<String> dataList = new ArrayList<String>();
			Iterator<String> iter = data.keys();

			while (iter.hasNext()) {
				String key = iter.next();
				try {
					// Value as object, because it might be nested, e.g.
					// an Array/Object
					dataList.add(key + "=" + Uri.encode(data.get(key).toString()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return TextUtils.join("&", dataList);
		} else
			return "";
	}

	static void makeRequest(final String method, final String route, final JSONObject data,
			final NetworkCallback callback) {

		// This check and the network check run on the caller's thread, so a missing context throws
		// to the caller instead of reaching the callback.
		if (SayanCharge.appContext == null)
			throw new RuntimeException(
					"applicationContext is null. You must call SayanCharge.initialize(Context, int) before using this library.");

		if (!SayanUtils.isNetworkAvailable(SayanCharge.appContext)) {
			CallbackExecutor.sendOnFailure(callback, new Error(ERROR_NETWORK_NOT_AVAILABLE,
					getErrorMessage(ERROR_NETWORK_NOT_AVAILABLE)));
			return;
		}

		Thread httpRequest = new Thread(new Runnable() {

			@Override
			public void run() {

				// A new client is built for each request. A timeout surfaces as an IOException and
				// is reported below as ERROR_JSON_EXCEPTION.
				OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
						.writeTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

				// Values that are not stored become empty header strings, which is what requests
				// made before login send.
				String token = StorageUtils.getString(SHARJAPP_TOKEN, "");
				String userId = StorageUtils.getString(SHARJAPP_USER_ID, "");

				Request request = null;
				// When the system property "sayan.api" is set, it replaces the base address; the
				// route is appended verbatim.
				String url = System.getProperty("sayan.api", API_BASE_ADDRESS) + route;

				Log.i(TAG, url);

				if (method.equalsIgnoreCase("GET")) {
					// An empty object adds no query, so the report calls that pass new
					// JSONObject() request the bare route.
					if (data != null && data.length() >= 1)
						url += "?" + constructGetParams(data);
					Log.i(TAG, url);
					request = new Request.Builder().url(url).addHeader("token", token).addHeader("userId", userId)
							.build();
				} else if (method.equalsIgnoreCase("POST")) {
					RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
							data != null ? data.toString() : "");

					request = new Request.Builder().url(url).addHeader("token", token).addHeader("userId", userId)
							.post(body).build();
				}

				try {
					Response response = client.newCall(request).execute();

					int status = response.code();
					String responseStr = response.body().string();

					if (status >= 200 && status < 300) {
						// Request was accepted by server
						JSONObject json = new JSONObject(responseStr);
						// An "error" key that is absent or false counts as success. A value that
						// is neither a boolean nor its string form throws, and the outer catch
						// reports that as a parse failure.
						if (json.has(RESPONSE_FIELD_ERROR) && json.getBoolean(RESPONSE_FIELD_ERROR)) {
							// Api Error
							int errorCode;
							String errorMessage;
							// getInt coerces a numeric string, so "msg":"-11" still yields
							// ERROR_UNSOFFICIENT_CREDIT's text. Only non-numeric text falls back
							// to code 0 with that text as the message, and a missing "msg" gives
							// ERROR_UNKNOWN.
							try {
								errorCode = json.getInt(RESPONSE_FIELD_ERROR_MESSAGE);
								errorMessage = getErrorMessage(errorCode);
							} catch (JSONException ex) {
								try {
									// error message given as text
									errorCode = 0;
									errorMessage = json.getString(RESPONSE_FIELD_ERROR_MESSAGE);
								} catch (JSONException exx) {
									errorCode = ERROR_UNKNOWN;
									errorMessage = getErrorMessage(errorCode);
								}
							}

							CallbackExecutor.sendOnFailure(callback, new Error(errorCode, errorMessage));
						} else {
							// this is a good response
							if (json.has(RESPONSE_FIELD_DATA)) {
								try {
									// The session fields are saved before sendOnSuccess, so the
									// callback already sees the new token and credit. A "data"
									// that is not an object, such as an array, is skipped here,
									// but the success is still sent.
									JSONObject dataObject = json.getJSONObject(RESPONSE_FIELD_DATA);
									if (dataObject.has("token"))
										StorageUtils.storeString(SHARJAPP_TOKEN, dataObject.getString("token"));
									if (dataObject.has("usrid"))
										StorageUtils.storeString(SHARJAPP_USER_ID, dataObject.getString("usrid"));
									if (dataObject.has("credit"))
										StorageUtils.storeLong(SayanUser.KEY_CREDIT, dataObject.getLong("credit"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							CallbackExecutor.sendOnSuccess(callback, status, json);
							return;
						}
					} else if (status == 304) {
						// Not modified, no callback is made
						return;
					} else {
						// The raw status becomes the code, so a 500 gives Error(500, …) with the
						// default text, because no case matches it.
						CallbackExecutor.sendOnFailure(callback, new Error(status, getErrorMessage(status)));
					}
				} catch (JSONException | IOException httpEx) {
					CallbackExecutor.sendOnFailure(callback,
							new Error(ERROR_JSON_EXCEPTION, getErrorMessage(ERROR_JSON_EXCEPTION)));
				}

			}
		});
		httpRequest.start();
	}

	static String getErrorMessage(int errorCode) {
		// Only seven codes have their own text. Every other code, including
		// ERROR_NETWORK_NOT_AVAILABLE, ERROR_JSON_EXCEPTION and HTTP statuses, falls to the
		// default, which is the same text as ERROR_UNKNOWN.
		switch (errorCode) {
		case ERROR_UNKNOWN:
			return "خطایی در سیستم رخ داده است، از شما کاربر گرامی پوزش می طلبیم";
		case ERROR_UNSOFFICIENT_INFO:
			return "اطلاعات به درستی وارد نشده است";
		case ERROR_UNAUTHORIZED_USER:
			return "کلمه عبور اشتباه است و یا در سیستم ثبت نام نکرده اید";
		case ERROR_CREDENTIALS_INCORRECT:
			return "نام کاربری یا کلمه عبور اشتباه است";
		case ERROR_PURCHASE_UNSUCCESSFUL_RETURNED:
			return "عملیات با موفقیت انجام نشد. مبلغ کسر شده به اعتبار شما افزوده شد.";
		case ERROR_UNSOFFICIENT_CREDIT:
			return "عملیات بدلیل کافی نبودن اعتبار لغو شد";

		case ERROR_MLT_INVALID_PRICE:
			return "مبلغ وارد شده صحیح نمی باشد";
		default:
			return "خطایی در سیستم رخ داده است، از شما کاربر گرامی پوزش می طلبیم";
		}
	}
}
