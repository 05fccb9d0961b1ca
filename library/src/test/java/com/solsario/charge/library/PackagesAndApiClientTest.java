/*
 * Drives the library's internet-package and antivirus catalog fetches, and ApiClient's mapping of
 * server answers into Error objects, against the ChargeApiStub server. Both catalog callbacks
 * write into the shared groups and failed fields, and awaitResult polls those two fields. Each
 * catalog test asks first for a market the stub serves and then for UNKNOWN_MARKET, which the stub
 * answers with an INVALID_MARKET error. The last test triggers one failure of each kind in turn: a
 * numeric code, a text message, a 404, and no network.
 */
package com.solsario.charge.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.solsario.charge.library.interfaces.AntivirusCallback;
import com.solsario.charge.library.interfaces.InternetPackCallback;
import com.solsario.charge.library.models.AntivirusGroup;
import com.solsario.charge.library.models.InternetPackageGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PackagesAndApiClientTest extends HostAppTestBase {

    /**
     * Typed List<?> so that both callbacks can store into it; the tests cast the elements back to
     * their group type.
     */
    private List<?> groups;
    private boolean failed;

    private final InternetPackCallback packCallback = new InternetPackCallback() {
        @Override
        public void onSuccess(List<InternetPackageGroup> packageGroups) {
            groups = packageGroups;
        }

        @Override
        public void onError() {
            failed = true;
        }
    };

    private final AntivirusCallback antivirusCallback = new AntivirusCallback() {
        @Override
        public void onSuccess(ArrayList<AntivirusGroup> list) {
            groups = list;
        }

        @Override
        public void onError() {
            failed = true;
        }
    };

    /**
     * Returns once either callback has run, or when waitFor's time limit is reached; it never
     * fails by itself, so a timeout shows up as a failing assertion afterwards.
     */
    private void awaitResult() throws InterruptedException {
        waitFor(() -> groups != null || failed);
    }

    @Test
    public void internetPackagesComeInGroupsOrFail() throws Exception {
        SayanCharge.initialize(activity, 1);
        InternetPackUtils.getPackages(activity, packCallback);
        awaitResult();
        assertEquals(2, groups.size());
        InternetPackageGroup daily = (InternetPackageGroup) groups.get(0);
        assertEquals("روزانه", daily.getTitle());
        assertEquals(1, daily.getOperatorId());
        assertEquals(2, daily.getPackages().size());
        assertEquals(5038, daily.getPackages().get(0).getId());
        assertTrue(daily.getPackages().get(1).isCombo());

        // Cleared so that awaitResult waits for the second call and does not return at once on the
        // first call's groups; failed is still false after the first call's success.
        groups = null;
        // The stub's markets do not include 9, so its internet_packages route answers
        // {"error":true}, and the library reports that through onError.
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        InternetPackUtils.getPackages(activity, packCallback);
        awaitResult();
        assertTrue(failed);
    }

    @Test
    public void antivirusPackagesComeInGroupsOrFail() throws Exception {
        SayanCharge.initialize(activity, 1);
        AntivirusUtils.getPackages(activity, antivirusCallback);
        awaitResult();
        assertEquals(1, groups.size());
        AntivirusGroup group = (AntivirusGroup) groups.get(0);
        assertEquals("/logos/av.png", group.getLogoUrl());
        assertEquals(2, group.getList().size());
        assertEquals(150000, group.getList().get(0).getPrice());

        groups = null;
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        AntivirusUtils.getPackages(activity, antivirusCallback);
        awaitResult();
        assertTrue(failed);
    }

    @Test
    public void apiClientTurnsEachKindOfFailureIntoAnError() throws Exception {
        SayanCharge.initialize(activity, 1);
        String phone = newPhone();
        signUp(phone, "pw123");

        // A wrong password makes the stub answer with the number -10 in msg, so the Error carries
        // that code and ApiClient's message for it.
        Answer numeric = login(phone, "other");
        assertEquals(-10, numeric.error.getCode());
        assertEquals(ApiClient.getErrorMessage(-10), numeric.error.getMessage());

        // The phone is already registered, so the stub answers with a text msg; such a text comes
        // back as code 0, with the text itself as the message.
        Answer text = new Answer();
        SayanUser.signUp(phone, "pw123", "user@mail.example", text);
        assertEquals(0, text.await().error.getCode());
        assertEquals("This phone number is already registered", text.error.getMessage());

        // The user from signUp is still signed in, so the request passes the stub's token check;
        // an unknown tid makes the stub answer HTTP 404, which the library reports as code 404
        // with the ERROR_UNKNOWN message.
        Answer notFound = new Answer();
        SayanUser.getTransactionDetails("999999", notFound);
        assertEquals(404, notFound.await().error.getCode());
        assertEquals(ApiClient.getErrorMessage(ApiClient.ERROR_UNKNOWN), notFound.error.getMessage());

        // With no active network, the library fails before sending anything; the request count is
        // taken first so that assertNotSent only looks at requests made after this point.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int sent = stub.requests().size();
        Answer offline = new Answer();
        SayanUser.getPurchaseReport(offline);
        assertEquals(ApiClient.ERROR_NETWORK_NOT_AVAILABLE, offline.await().error.getCode());
        assertNotSent(sent, "GET /report/20");
    }
}
