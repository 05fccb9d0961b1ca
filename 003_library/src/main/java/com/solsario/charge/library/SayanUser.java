package com.solsario.charge.library;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.utils.SayanUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides user authentication and account management features.
 * <p>
 * Supports SignUp, Login, Logout, Password/Email change, Transaction history,
 * and Credit report fetching.
 */
@SuppressWarnings({"UnusedReturnValue", "unused", "WeakerAccess"})
public class SayanUser {
    static final String KEY_ID = "_id";
    static final String KEY_IMEI = "imei";
    static final String KEY_REFERRAL = "mstr";
    static final String KEY_MARKET = "mkt";
    static final String KEY_EMAIL = "eml";
    static final String KEY_PHONE = "phn";
    static final String KEY_PHONE_MODEL = "phnmdl";

    static final String KEY_PRICE = "prc";
    static final String KEY_PRODUCT = "prd";
    static final String KEY_COUNT = "cnt";
    static final String KEY_CHWAY = "chw";
    static final String KEY_BANK = "bnk";
    static final String KEY_CALLBACK = "callback";
    static final String KEY_TID = "tid";
    static final String KEY_OLD_PASS = "opss";
    static final String KEY_NEW_PASS = "npss";
    static final String KEY_PASS = "pass";
    static final String KEY_USER_ID = "usrid";

    static final String KEY_ANDROID_VER = "andvr";
    static final String KEY_APP_VER = "appvr";
    static final String KEY_CREDIT = "credit";
    static final String KEY_TOTAL_CREDIT = "ttlcrdt";
    static final String KEY_TOTAL_CONSUMED = "ttlcnsm";
    static final String KEY_NEWUSER = "newuser";

    static final String KEY_TOKEN = "token";
    static final String KEY_SELLER = "slr";
    static final String KEY_VERIFY = "verifcode";
    static final String RECORDS = "records";
    static final String STATUS = "status";

    // These codes are all negative.
    static final int ERR_UNKNOWN = -2;
    static final int ERR_UNSOFFICIENT_INFO = -3;
    static final int ERR_UNAUTHORIZED_USER = -4;
    static final int ERR_USER_LOGEDOUT = -6;
    static final int ERR_CREDENTIALS_INCORRECT = -10;
    static final int ERR_UNSOFFICIENT_CREDIT = -11;

    // Several ORDER_ and SHARJ_ values are the same strings as KEY_ constants, such as "prc" and
    // "phn". Changing one constant does not change the others.
    static final String ORDER_PRICE = "prc";
    static final String ORDER_CH_WAY = "chw";
    static final String ORDER_STATE = "stt";
    static final String ORDER_COUNT = "cnt";
    static final String ORDER_TIME = "tim";
    static final String ORDER_PHONE = "phn";
    static final String ORDER_PRODUCT = "prd";
    static final String ORDER_TID = "tid";
    static final String ORDER_UUID = "uuid";
    static final String ORDER_BANK = "bnk";

    static final String SHARJ_KEY = "sharj";
    static final String SHARJ_TYPE = "typ";
    static final String SHARJ_PIN = "pin";
    static final String SHARJ_SERIAL = "srl";
    static final String SHARJ_MESSAGE = "msg";
    static final String SHARJ_NAME = "name";
    static final String SHARJ_PRODUCTID = "pid";
    static final String SHARJ_OPERATOR = "opr";
    static final String SHARJ_PRICE = "prc";
    static final String SHARJ_PHONE = "phn";
    static final String SHARJ_STATUS = "stt";

    private static final int REPORT_COUNT = 20;


    /**
     * Registers a new user.
     *
     * @param phn      Phone number
     * @param pss      Password
     * @param email    Email address
     * @param callback Network callback
     */
    public static void signUp(String phn, String pss, String email, final NetworkCallback callback) {
        // The number is normalized before it is checked, so the same normalized form is both
        // validated and sent to "/signup".
        phn = SayanUtils.normalizePhoneNumber(phn);
        //check to see if phone is in a valid format
        if (!SayanUtils.isPhoneNumberValid(phn)) {
            // Reported through the callback without any network call.
            CallbackExecutor.sendOnFailure(callback,
                    new com.solsario.charge.library.models.Error(ApiClient.ERROR_INVALID_PHONE_NUMBER,
                            ApiClient.getErrorMessage(ApiClient.ERROR_INVALID_PHONE_NUMBER)));
            // Returning here means no request is made for a number that fails validation.
            return;
        }

        final JSONObject req = new JSONObject();
        try {
            req.put(KEY_IMEI, SayanUtils.getDeviceId(SayanCharge.appContext));

            req.put(KEY_EMAIL, email);
            req.put(KEY_PHONE, phn);
            req.put(KEY_PASS, pss);
            req.put(KEY_MARKET, SayanCharge.marketId);

            req.put(KEY_PHONE_MODEL, SayanUtils.getDeviceName());
            req.put(KEY_ANDROID_VER, SayanUtils.getAndroidVersion());
            req.put(KEY_APP_VER, SayanUtils.getAppVersion(SayanCharge.appContext));
        } catch (JSONException e) {
            // A JSONException is only logged, and the request below is still sent with whatever
            // fields were put before it.
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/signup", req, callback);
    }


    /**
     * Logs out the current user locally.
     * <p>
     * Clears stored authentication tokens.
     */
    public static void logout() {
        // Logout is local only and makes no server call. Both keys must match the ones read in
        // isLoggedIn and getUserId, so that each of them reports a logged-out state afterwards.
        StorageUtils.remove("SHARJAPP_token");
        StorageUtils.remove("SHARJAPP_userId");
    }

    /**
     * Returns the cached user ID.
     *
     * @return User ID string, or null if not logged in
     */
    public static String getUserId() {
        // This uses the same storage key that logout removes.
        return StorageUtils.getString("SHARJAPP_userId", null);
    }

    /**
     * Checks if the user is currently logged in.
     * <p>
     * Checks only the presence of a token locally, does not validate with server.
     *
     * @return true if a valid-looking token exists, false otherwise
     */
    public static boolean isLoggedIn() {
        String token = StorageUtils.getString("SHARJAPP_token", null);
        // A stored token of 10 characters or fewer counts as logged out. For example, a
        // 10-character token returns false and an 11-character one returns true.
        return (token != null && token.length() > 10);
    }

    /**
     * Logs in a user.
     *
     * @param phone    Phone number
     * @param pss      Password
     * @param callback Network callback
     */
    public static void login(String phone, String pss, final NetworkCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            req.put(KEY_IMEI, SayanUtils.getDeviceId(SayanCharge.appContext));
            // Unlike signUp, the phone number is sent exactly as given, without normalizing or
            // validating it.
            req.put(KEY_PHONE, phone);
            req.put(KEY_PASS, pss);
            req.put(KEY_PHONE_MODEL, SayanUtils.getDeviceName());
            req.put(KEY_ANDROID_VER, SayanUtils.getAndroidVersion());
            req.put(KEY_APP_VER, SayanUtils.getAppVersion(SayanCharge.appContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/login", req, callback);
    }

    /**
     * Fetches purchase history (latest 20 items).
     *
     * @param callback Network callback
     */
    public static void getPurchaseReport(NetworkCallback callback) {
        // With REPORT_COUNT at 20, the path is "/report/20".
        ApiClient.makeRequest("GET", "/report/" + REPORT_COUNT, new JSONObject(), callback);
    }

    /**
     * Fetches purchase history.
     *
     * @param count    Number of items to fetch
     * @param callback Network callback
     */
    public static void getPurchaseReport(int count, NetworkCallback callback) {
        // count is put into the path without a range check. For example, 5 gives "/report/5".
        ApiClient.makeRequest("GET", "/report/" + count, new JSONObject(), callback);
    }

    /**
     * Fetches credit report.
     *
     * @param callback Network callback
     */
    public static void getCreditReport(final NetworkCallback callback) {
        // The defaults are 50 items on page 1, which gives the path "/credit/report/50/1".
        getCreditReport(50, 1, callback);
    }

    /**
     * Fetches paginated credit report.
     *
     * @param count    Items per page
     * @param page     Page number
     * @param callback Network callback
     */
    public static void getCreditReport(int count, int page, NetworkCallback callback) {
        // The count comes before the page in the path. For example, (10, 3) gives
        // "/credit/report/10/3".
        ApiClient.makeRequest("GET", "/credit/report/" + count + "/" + page, new JSONObject(), callback);
    }

    /**
     * Changes user password.
     *
     * @param old      Current password
     * @param newPss   New password
     * @param callback Network callback
     */
    public static void changePassword(String old, String newPss, final NetworkCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            // The update endpoints receive spelled-out field names, not the short KEY_OLD_PASS and
            // KEY_NEW_PASS constants.
            req.put("password_current", old);
            req.put("password_new", newPss);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/user/update/password", req, callback);
    }

    /**
     * Changes user email.
     *
     * @param pss      Current password
     * @param email    New email address
     * @param callback Network callback
     */
    public static void changeEmail(String pss, String email, final NetworkCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            req.put("password", pss);
            req.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/user/update/email", req, callback);
    }

    /**
     * Triggers a password reset.
     *
     * @param phn      Phone number
     * @param callback Network callback
     */
    public static void resetPassword(String phn, final NetworkCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            req.put(KEY_IMEI, SayanUtils.getDeviceId(SayanCharge.appContext));
            // This phone number is also sent as given, under the spelled-out key "phoneNumber"
            // rather than KEY_PHONE.
            req.put("phoneNumber", phn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.makeRequest("POST", "/user/reset/password", req, callback);
    }

    /**
     * Fetches details of a specific transaction.
     *
     * @param transactionId ID of the transaction
     * @param callback      Network callback
     */
    public static void getTransactionDetails(String transactionId, final NetworkCallback callback) {
        // The id is concatenated as is, so a null id builds the path "/transaction/null".
        ApiClient.makeRequest("GET", "/transaction/" + transactionId, new JSONObject(), callback);
    }

    // Returns the credit cached under KEY_CREDIT, or 0 when nothing is stored. It makes no network
    // request.
    public static long getUserCredit() {
        return StorageUtils.getLong(KEY_CREDIT, 0L);
    }
}
