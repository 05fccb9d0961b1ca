/*
 * Exercises SayanCharge's entry points against the ChargeApiStub: the permission check in
 * initialize, storing the gateways the stub serves, USSD purchases started as call or dial
 * intents, bank-page redirects, credit purchases, parsing of bank-return intents, and MPL submit
 * and verify. Tests that initialize with UNKNOWN_MARKET get an error back for the gateways, so
 * their dial codes come from the library's built-in gateways. Tests with market 1 use the gateways
 * the stub serves instead. Intents that the library starts are taken one at a time, in order, from
 * the shadow application by dialled and assertBankPage.
 */
package com.solsario.charge.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.net.Uri;

import com.solsario.charge.library.models.CallbackData;

import org.json.JSONObject;
import org.junit.Test;

public class SayanChargeTest extends HostAppTestBase {

    private static final String EMAIL = "user@mail.example";

    @Test
    public void initializeRefusesWithoutThePermissions() {
        // The base class granted all three permissions, so only the network-state permission is
        // missing here; the thrown message must name it.
        app.denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        try {
            SayanCharge.initialize(activity, 1);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains(Manifest.permission.ACCESS_NETWORK_STATE));
        }
    }

    @Test
    public void initializeStoresTheServedContactsAndGateways() throws Exception {
        SayanCharge.initialize(activity, 1);
        // The gateways arrive asynchronously, so the test waits until the stub's call_center value
        // has been stored before it checks it and dials.
        waitFor(() -> SayanCharge.getCallCenterNumber().equals("02188776655"));
        assertEquals("02188776655", SayanCharge.getCallCenterNumber());
        assertEquals("help@charge-stub.example", SayanCharge.getSupportEmail());

        setSim("43235");
        SayanCharge.purchase(activity, 10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, 42,
                "09121234567", EMAIL);
        // Same SIM and inputs as the dial test further down, but this code differs in its gateway
        // number and its last field. That shows the gateways the stub served, not the built-in
        // ones, were used.
        assertEquals("*724*20176061*10000*42*0*1*09121234567*1#", dialled());
    }

    @Test
    public void purchaseDialsTheGatewayOfTheSimOperatorOrTheDefault() {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        setSim("43211");
        // The phone is given as "+98 912 123 4567", and both expected codes contain it as
        // "09121234567".
        SayanCharge.purchase(activity, 20000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_HAMRAH_AVAL, false, 42,
                "+98 912 123 4567", EMAIL);
        // type 2, reseller product 100, user, market, product, zeros to 19 digits, phone, price
        assertEquals("*788*97*124494" + "2" + "100" + "0000042" + "0009" + "0008" + "0000" + "09121234567" + "*20000#",
                dialled());

        // A SIM operator that no gateway lists, so the purchase falls back to the default gateway
        // and its *724* format.
        setSim("310260");
        SayanCharge.purchase(activity, 20000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_HAMRAH_AVAL, false, 42,
                "+98 912 123 4567", EMAIL);
        assertEquals("*724*10176061*20000*42*8*1*09121234567*9#", dialled());
    }

    @Test
    public void purchaseOfAPriceWithNoProductDialsNothing() {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        setSim("43235");
        // Neither purchase of 15000 matches a product, so no intent is started; the single
        // assertNull covers both calls.
        SayanCharge.purchase(activity, 15000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, 42,
                "09121234567", EMAIL);
        SayanCharge.purchase(activity, 15000, SayanCharge.TYPE_AUTOCHARGE, SayanCharge.OPERATOR_HAMRAH_AVAL, false,
                42, "09121234567", EMAIL);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void purchaseWithoutTheCallPermissionOpensTheDialer() {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        // Without CALL_PHONE, the same code that would be called goes into an ACTION_DIAL intent,
        // so the user places the call.
        app.denyPermissions(Manifest.permission.CALL_PHONE);
        setSim("43235");
        SayanCharge.purchase(activity, 10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, 42,
                "09121234567", EMAIL);
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("*724*10176061*10000*42*0*1*09121234567*9#", intent.getData().getSchemeSpecificPart());
    }

    @Test
    public void purchaseInternetPackageDialsItsPackageId() {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        setSim("43235");
        // A package from the built-in daily list: its id 5038 takes the field that holds 0 in a
        // plain pin purchase, and 5450 takes the price field; the phone "9121234567" is dialled
        // with a leading 0.
        SayanCharge.purchaseInternetPackage(activity, InternetPackUtils.getDailyPackages().get(0), 42, "9121234567",
                EMAIL);
        assertEquals("*724*10176061*5450*42*5038*1*09121234567*9#", dialled());
    }

    /**
     * Takes the next started intent, requires it to be a direct call, and returns the dialled text
     * as the URI's scheme-specific part.
     */
    private String dialled() {
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void parseCallbackDataReadsTheBankReturnAndStoresCredit() throws Exception {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        // An intent with no data parses to null.
        assertNull(SayanCharge.parseCallbackData(new Intent()));

        JSONObject data = new JSONObject().put("status", true).put("message", "done").put("transactionId", "77")
                .put("price", "10000").put("phoneNumber", "09121234567").put("type", 1).put("productName", "pin")
                .put("pin", "1234").put("serial", "99").put("credit", 5000);
        // The bank return arrives as the encoded JSON in the data query parameter; parsing it also
        // stores its credit, 5000, as the user's credit.
        CallbackData read = SayanCharge.parseCallbackData(
                new Intent(Intent.ACTION_VIEW, Uri.parse("hostapp://charge?data=" + Uri.encode(data.toString()))));
        assertTrue(read.isSuccessful());
        assertEquals("done", read.getMessage());
        assertEquals("77", read.getTransactionId());
        assertEquals("10000", read.getPrice());
        assertEquals("09121234567", read.getPhoneNumber());
        assertEquals(1, read.getType());
        assertEquals("pin", read.getProductName());
        assertEquals("1234", read.getPinCode());
        assertEquals("99", read.getSerial());
        assertEquals(5000, read.getCredit());
        assertEquals(5000L, SayanUser.getUserCredit());
    }

    @Test
    public void creditPurchasesRefuseWhenLoggedOut() throws Exception {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        Answer answer = new Answer();
        // When logged out, the credit purchase fails through the callback with
        // ERROR_USER_LOGEDOUT, whereas increaseCredit throws AuthenticatorException right away.
        SayanCharge.purchaseByCredit(activity, 10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, 42,
                "09121234567", EMAIL, "pw", answer);
        assertEquals(ApiClient.ERROR_USER_LOGEDOUT, answer.await().error.getCode());
        try {
            SayanCharge.increaseCredit(activity, 10000);
            fail();
        } catch (AuthenticatorException expected) {
        }
    }

    @Test
    public void purchaseByCreditChecksAndTakesTheCredit() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        int userId = Integer.parseInt(signUp(phone, "pw123"));
        int sent = stub.requests().size();
        Answer shortOf = new Answer();
        // A new user's credit is 0, so the library refuses the 10000 purchase with
        // ERROR_UNSOFFICIENT_CREDIT without posting to /credit/purchase at all.
        SayanCharge.purchaseByCredit(activity, 10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false,
                userId, phone, EMAIL, "pw123", shortOf);
        assertEquals(ApiClient.ERROR_UNSOFFICIENT_CREDIT, shortOf.await().error.getCode());
        assertNotSent(sent, "POST /credit/purchase");

        stub.setCredit(String.valueOf(userId), 25000);
        // Logging in again is what loads the 25000 set on the stub into the library's stored
        // credit.
        Answer login = login(phone, "pw123");
        assertEquals(25000L, login.json.getJSONObject("data").getLong("credit"));
        Answer paid = new Answer();
        // The stub deducts 10000 from 25000 and answers credit 15000, which the library stores.
        SayanCharge.purchaseByCredit(10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, userId, phone,
                EMAIL, "pw123", paid);
        assertNotNull(paid.await().json);
        assertEquals(15000L, SayanUser.getUserCredit());
    }

    @Test
    public void bankPaymentsOpenTheBankPage() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        int userId = Integer.parseInt(signUp(phone, "pw123"));
        // The comment at the end of this line is the test's own; together with OPERATOR_TALIYA, it
        // leads to the bank page instead of a dial.
        setSim("43232"); // Taliya: every charge goes online
        SayanCharge.purchase(activity, 20000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_TALIYA, false, userId, phone,
                EMAIL);
        assertBankPage(20000);
        // All three payments post to the stub, which keeps them pending and answers a bank url and
        // form; no payment completes, so credit stays 0.
        SayanCharge.payBill(activity, 45000, "1234567890125", "4550329", userId, phone, EMAIL);
        assertBankPage(45000);
        SayanCharge.increaseCredit(activity, 30000);
        assertBankPage(30000);
        assertEquals(0L, SayanUser.getUserCredit());
    }

    private void assertBankPage(int amount) throws Exception {
        // The page opens only after the stub's answer arrives, so the test waits for an intent to
        // start.
        waitFor(() -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri page = intent.getData();
        assertEquals("https", page.getScheme());
        assertEquals("www.payments.example", page.getHost());
        assertEquals("/postdata.php", page.getPath());
        // The stub builds the url from the request's Host header, so it equals its own address
        // plus /bank/pay.
        assertEquals(stub.address() + "/bank/pay", page.getQueryParameter("url"));
        assertEquals(amount, new JSONObject(page.getQueryParameter("data")).getInt("amount"));
    }

    @Test
    public void mplTransactionIsSubmittedAndNotVerifiedUnpaid() throws Exception {
        SayanCharge.initialize(activity, 1);
        Answer submitted = new Answer();
        // The stub records an MPL transaction and answers its tid and price.
        SayanCharge.submitMPLTransaction(10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false, 42,
                "09121234567", EMAIL, submitted);
        String tid = submitted.await().json.getJSONObject("data").getString("tid");
        assertTrue(stub.requests().contains("POST /mpl/purchase"));

        Answer verified = new Answer();
        SayanCharge.verifyMPLTransaction(tid, "{\"refId\":\"r1\"}", verified);
        // The stub completes no payment, so it answers BANK_ERROR for any tid it knows, this one
        // included.
        assertEquals(ApiClient.ERROR_BANK_ERROR, verified.await().error.getCode());
        assertTrue(stub.requests().contains("POST /mpl/verify"));
    }
}
