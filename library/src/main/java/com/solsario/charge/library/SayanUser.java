/*
 * Account operations for the current user. Each request method builds a JSON body or route and
 * hands it to ApiClient.makeRequest with the caller's callback. The session (token, user ID and
 * credit) lives in StorageUtils: ApiClient saves it from successful replies, and logout,
 * getUserId, isLoggedIn and getUserCredit read or clear it locally without any request.
 * SayanCharge must be initialized first, because makeRequest and storage access throw otherwise.
 */
package com.solsario.charge.library;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.utils.SayanUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SayanUser {

	/**
	 * Field names for request bodies and replies. KEY_CREDIT is also the storage key under which
	 * ApiClient keeps the credit, and KEY_USER_ID matches the "usrid" reply field it saves.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_REFERRAL = "mstr";
	public static final String KEY_MARKET = "mkt";
	public static final String KEY_EMAIL = "eml";
	public static final String KEY_PHONE = "phn";
	public static final String KEY_PHONE_MODEL = "phnmdl";
	public static final String KEY_PRICE = "prc";
	public static final String KEY_PRODUCT = "prd";
	public static final String KEY_COUNT = "cnt";
	public static final String KEY_CHWAY = "chw";
	public static final String KEY_BANK = "bnk";
	public static final String KEY_CALLBACK = "callback";
	public static final String KEY_TID = "tid";
	public static final String KEY_OLD_PASS = "opss";
	public static final String KEY_NEW_PASS = "npss";
	public static final String KEY_PASS = "pass";
	public static final String KEY_USER_ID = "usrid";
	public static final String KEY_ANDROID_VER = "andvr";
	public static final String KEY_APP_VER = "appvr";
	public static final String KEY_CREDIT = "credit";
	public static final String KEY_TOTAL_CREDIT = "ttlcrdt";
	public static final String KEY_TOTAL_CONSUMED = "ttlcnsm";
	public static final String KEY_NEWUSER = "newuser";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_SELLER = "slr";
	public static final String KEY_VERIFY = "verifcode";
	public static final String RECORDS = "records";
	public static final String STATUS = "status";

	/**
	 * These hold the same values as ApiClient's ERROR_ codes, so ApiClient.getErrorMessage returns
	 * the matching text for either name.
	 */
	public static final int ERR_NETWORK_NOT_AVAILABLE = -1; // network
															// problem
	public static final int ERR_JSON_EXCEPTION = -200; // Json parsing
														// problem
	public static final int ERR_UNKNOWN = -2; // "خطایی در سیستم رخ داده است،
												// از شما کاربر گرامی پوزش
												// می طلبیم"
	public static final int ERR_UNSOFFICIENT_INFO = -3; // "اطلاعات به درستی
														// وارد نشده است"
	public static final int ERR_UNAUTHORIZED_USER = -4; // "کلمه عبور اشتباه است
														// و یا در سیستم ثبت
														// نام نکرده اید"
	public static final int ERR_PURCHASE_UNSUCCESSFUL_RETURNED = -5; // "عملیات با
																		// موفقیت
																		// انجام
																		// نشد.
																		// مبلغ
																		// کسر
																		// شده به
																		// اعتبار
																		// شما
																		// افزوده
																		// شد."
	public static final int ERR_USER_LOGEDOUT = -6;
	public static final int ERR_CREDENTIALS_INCORRECT = -10; // "نام کاربری یا
																// کلمه عبور
																// اشتباه است"
	public static final int ERR_UNSOFFICIENT_CREDIT = -11; // "عملیات بدلیل کافی
															// نبودن اعتبار لغو
															// شد"

	public static final int ERR_MLT_INVALID_PRICE = -50; // "مبلغ وارد شده
															// صحیح نمی باشد"
	public static final int ERR_INVALID_PHONE_NUMBER = -51;
	public static final int ERR_INVALID_MARKET = -52;
	public static final int ERR_INAVLID_MARKET_CALLBACK = -53;
	public static final int ERR_SERVER_ERROR = -54;
	public static final int ERR_BANK_ERROR = -55;

	public static final String ORDER_PRICE = "prc";
	public static final String ORDER_CH_WAY = "chw";
	public static final String ORDER_STATE = "stt";
	public static final String ORDER_COUNT = "cnt";
	public static final String ORDER_TIME = "tim";
	public static final String ORDER_PHONE = "phn";
	public static final String ORDER_PRODUCT = "prd";
	public static final String ORDER_TID = "tid";
	public static final String ORDER_UUID = "uuid";
	public static final String ORDER_BANK = "bnk";
	public static final String SHARJ_KEY = "sharj";
	public static final String SHARJ_TYPE = "typ";
	public static final String SHARJ_PIN = "pin";
	public static final String SHARJ_SERIAL = "srl";
	public static final String SHARJ_MESSAGE = "msg";
	public static final String SHARJ_NAME = "name";
	public static final String SHARJ_PRODUCTID = "pid";
	public static final String SHARJ_OPERATOR = "opr";
	public static final String SHARJ_PRICE = "prc";
	public static final String SHARJ_PHONE = "phn";
	public static final String SHARJ_STATUS = "stt";

	/**
	 * The record count used by the one-argument getPurchaseReport.
	 */
	private static final int REPORT_COUNT = 20;

	public static void signUp(String phoneNumber, String password, String email,
			NetworkCallback callback) {

		// The number is normalized before it is validated and is sent in normalized form. An
		// invalid number fails here with no request, and its message is the default text because
		// getErrorMessage has no case for it.
		phoneNumber = SayanUtils.normalizePhoneNumber(phoneNumber);
		if (!SayanUtils.isPhoneNumberValid(phoneNumber)) {
			// Invalid phone number
			CallbackExecutor.sendOnFailure(
					callback,
					new Error(ERR_INVALID_PHONE_NUMBER, ApiClient
							.getErrorMessage(ERR_INVALID_PHONE_NUMBER)));
			return;
		}
		JSONObject data = new JSONObject();
		// A JSONException stops filling the body but is only logged; the request still goes out
		// with the fields added so far.
		try {
			data.put(KEY_IMEI, SayanUtils.getDeviceId(SayanCharge.appContext));
			data.put(KEY_EMAIL, email);
			data.put(KEY_PHONE, phoneNumber);
			data.put(KEY_PASS, password);
			data.put(KEY_MARKET, SayanCharge.marketId);
			data.put(KEY_PHONE_MODEL, SayanUtils.getDeviceName());
			data.put(KEY_ANDROID_VER, SayanUtils.getAndroidVersion());
			data.put(KEY_APP_VER,
					SayanUtils.getAppVersion(SayanCharge.appContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ApiClient.makeRequest("POST", "/signup", data, callback);
	}

	/*
	 * Logs out on this device by removing the stored token and user ID.
	 */
	public static void logout() {
		// Clears only local state and sends no request. The credit under KEY_CREDIT is kept, so
		// getUserCredit still returns it.
		StorageUtils.remove(ApiClient.SHARJAPP_TOKEN);
		StorageUtils.remove(ApiClient.SHARJAPP_USER_ID);
	}

	/*
	 * Returns current user's ID ("usrid").
	 */
	public static String getUserId() {
		// Returns null when no user ID is stored, as before login or after logout.
		return StorageUtils.getString(ApiClient.SHARJAPP_USER_ID, null);
	}

	public static boolean isLoggedIn() {
		String token = StorageUtils.getString(ApiClient.SHARJAPP_TOKEN, null);
		// Checks only the stored token's length, not its validity with the server. A 10-character
		// token such as "0123456789" gives false; 11 or more characters give true.
		if (token != null && token.length() > 10)
			return true;
		else
			return false;
	}

	public static void login(String phoneNumber, String password,
			NetworkCallback callback) {
		// Unlike signUp, this sends the phone number as given, without normalizing or validating
		// it.
		JSONObject data = new JSONObject();
		try {
			data.put(KEY_IMEI, SayanUtils.getDeviceId(SayanCharge.appContext));
			data.put(KEY_PHONE, phoneNumber);
			data.put(KEY_PASS, password);
			data.put(KEY_PHONE_MODEL, SayanUtils.getDeviceName());
			data.put(KEY_ANDROID_VER, SayanUtils.getAndroidVersion());
			data.put(KEY_APP_VER,
					SayanUtils.getAppVersion(SayanCharge.appContext));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiClient.makeRequest("POST", "/login", data, callback);
	}

	/*
	 * Gets Last REPORT_COUNT (Constant) purchase reports.
	 */
	public static void getPurchaseReport(NetworkCallback callback) {
		// The empty object adds no query, so this requests GET /report/20 with only the session
		// headers.
		JSONObject data = new JSONObject();

		ApiClient.makeRequest("GET", "/report/" + REPORT_COUNT, data, callback);
	}

	/*
	 * Gets purchase report.
	 */
	public static void getPurchaseReport(int count, NetworkCallback callback) {
		JSONObject data = new JSONObject();

		ApiClient.makeRequest("GET", "/report/" + count, data, callback);
	}

	/*
	 * Gets the first page of the credit usage report, 50 records per page.
	 */
	public static void getCreditReport(NetworkCallback callback) {
		// The same as getCreditReport(50, 1, callback), which requests GET /credit/report/50/1.
		getCreditReport(50, 1, callback);
	}
	
	/*
	 * Gets credit usage report with the given record count and page.
	 */
	public static void getCreditReport(int count, int page, NetworkCallback callback) {
		JSONObject data = new JSONObject();

		// count and page go into the path unchecked; for example, 10 and 3 give
		// /credit/report/10/3.
		ApiClient.makeRequest("GET", "/credit/report/"+ count + "/" + page, data, callback);
	}
	

	/*
	 * Sends a request to change the password from currentPassword to
	 * newPassword.
	 */
	public static void changePassword(String currentPassword,
			String newPassword, NetworkCallback callback) {
		// These field names are written inline rather than taken from KEY_OLD_PASS and
		// KEY_NEW_PASS.
		JSONObject data = new JSONObject();
		try {
			data.put("password_current", currentPassword);
			data.put("password_new", newPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The request is identified only by the token and userId headers that ApiClient adds from
		// storage, which are empty strings when no one is logged in.
		ApiClient.makeRequest("POST", "/user/update/password", data, callback);
	}

	/*
	 * Sends a request to change the email, along with the current password.
	 */
	public static void changeEmail(String password, String email,
			NetworkCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("password", password);
			data.put("email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiClient.makeRequest("POST", "/user/update/email", data, callback);
	}

	/*
	 * Requests a password reset for a phone number.
	 */
	public static void resetPassword(String phoneNumber, NetworkCallback callback) {
		JSONObject data = new JSONObject();
		try {
			data.put("imei", SayanUtils.getDeviceId(SayanCharge.appContext));
			data.put("phoneNumber", phoneNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ApiClient.makeRequest("POST", "/user/reset/password", data, callback);
	}

	/*
	 * Gets transaction details for specific transaction id.
	 */
	public static void getTransactionDetails(String transactionId,
			NetworkCallback callback) {
		JSONObject data = new JSONObject();
		// transactionId is appended to the path as is, without encoding.
		ApiClient.makeRequest("GET", "/transaction/" + transactionId, data, callback);
	}

	public static long getUserCredit() {
		// Returns the credit ApiClient last saved from a reply, or 0 if none was ever saved; no
		// request is made.
		return StorageUtils.getLong(KEY_CREDIT, 0L);
	}
}
