/*
 * Checks SayanUser's session and account calls against the ChargeApiStub. Sign-up and login store
 * the user id, session and credit from the stub's answer, and logout clears them. Password, email
 * and reset changes are then checked through later logins or the stub's replies. Report calls are
 * checked by the exact path the stub received last, which carries the count and page as numeric
 * segments.
 */
package com.solsario.charge.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsario.charge.library.interfaces.NetworkCallback;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SayanUserTest extends HostAppTestBase {

    @Test
    public void signUpLoginAndLogoutKeepTheSession() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        String userId = signUp(phone, "pw123");
        assertTrue(SayanUser.isLoggedIn());
        assertNotNull(userId);

        SayanUser.logout();
        assertFalse(SayanUser.isLoggedIn());
        assertNull(SayanUser.getUserId());

        // Credit is set on the stub while logged out; the login that follows reads it from the
        // session answer, so the stored credit becomes 700.
        stub.setCredit(userId, 700);
        Answer login = login(phone, "pw123");
        assertNotNull(login.json);
        assertTrue(SayanUser.isLoggedIn());
        assertEquals(userId, SayanUser.getUserId());
        assertEquals(700L, SayanUser.getUserCredit());

        // The stub answers -10, and the library maps it to ERROR_CREDENTIALS_INCORRECT with its
        // own message for that code.
        Answer wrong = login(phone, "other");
        assertEquals(ApiClient.ERROR_CREDENTIALS_INCORRECT, wrong.error.getCode());
        assertEquals("نام کاربری یا کلمه عبور اشتباه است", wrong.error.getMessage());
    }

    @Test
    public void signUpRefusesABadPhoneWithoutARequest() throws Exception {
        SayanCharge.initialize(activity, 1);
        int sent = stub.requests().size();
        Answer answer = new Answer();
        // "0912345" is too short for a phone number, so the library answers
        // ERROR_INVALID_PHONE_NUMBER itself, and assertNotSent confirms no POST /signup reached
        // the stub.
        SayanUser.signUp("0912345", "pw123", "user@mail.example", answer);
        assertEquals(ApiClient.ERROR_INVALID_PHONE_NUMBER, answer.await().error.getCode());
        assertNotSent(sent, "POST /signup");
    }

    @Test
    public void accountChangesTakeEffect() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        signUp(phone, "old");

        Answer changed = new Answer();
        SayanUser.changePassword("old", "new", changed);
        assertNotNull(changed.await().json);
        // After the change, the stub rejects the old password, and the new one logs in and renews
        // the session token used by the calls below.
        Answer oldLogin = login(phone, "old");
        assertEquals(ApiClient.ERROR_CREDENTIALS_INCORRECT, oldLogin.error.getCode());
        Answer newLogin = login(phone, "new");
        assertNotNull(newLogin.json);

        Answer email = new Answer();
        // The stub requires the current password, now "new", before it changes the email, and
        // echoes the new email back.
        SayanUser.changeEmail("new", "next@mail.example", email);
        assertEquals("next@mail.example", email.await().json.getJSONObject("data").getString("email"));

        Answer reset = new Answer();
        SayanUser.resetPassword(phone, reset);
        assertEquals(phone, reset.await().json.getJSONObject("data").getString("phoneNumber"));
        Answer unknown = new Answer();
        // No user has this phone, so the stub answers UNAUTHORIZED_USER.
        SayanUser.resetPassword("09000000000", unknown);
        assertEquals(ApiClient.ERROR_UNAUTHORIZED_USER, unknown.await().error.getCode());
    }

    @Test
    public void reportsAndTransactionDetailsReachTheirRoutes() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        String userId = signUp(phone, "pw123");
        stub.setCredit(userId, 10000);
        login(phone, "pw123");
        Answer paid = new Answer();
        // The price equals the credit of 10000, which the stub accepts because its check is credit
        // < price; the result is exactly one transaction, made by way "credit".
        SayanCharge.purchaseByCredit(10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false,
                Integer.parseInt(userId), phone, "user@mail.example", "pw123", paid);
        String tid = paid.await().json.getJSONObject("data").getString("tid");

        Answer details = new Answer();
        SayanUser.getTransactionDetails(tid, details);
        JSONObject transaction = details.await().json.getJSONObject("data");
        assertEquals(tid, transaction.getString("tid"));
        assertEquals(10000, transaction.getInt("prc"));

        // The only transaction is a credit purchase, so it appears in the purchase report, which
        // takes every way, for both counts.
        assertEquals(1, report("GET /report/20", SayanUser::getPurchaseReport).length());
        assertEquals(1, report("GET /report/5", callback -> SayanUser.getPurchaseReport(5, callback)).length());
        assertEquals(1, report("GET /credit/report/50/1", SayanUser::getCreditReport).length());
        // Page 2 of size 10 starts at index 10, past the single record, so it is empty.
        assertEquals(0, report("GET /credit/report/10/2", callback -> SayanUser.getCreditReport(10, 2, callback))
                .length());
    }

    /** Runs a report request, checks the route it reached and returns its records. */
    private static JSONArray report(String route, Consumer<NetworkCallback> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        JSONObject data = answer.await().json.getJSONObject("data");
        // The stub logs each request before answering it, and the test waits for the answer first,
        // so the last logged path belongs to this report call.
        assertEquals(route, stub.requests().get(stub.requests().size() - 1));
        return data.getJSONArray("records");
    }
}
