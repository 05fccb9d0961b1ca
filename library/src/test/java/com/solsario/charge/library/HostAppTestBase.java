package com.solsario.charge.library;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.stub.ChargeApiStub;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host app as a test plays it: an Activity with its three permissions granted, and the library
 * pointed at the charge API stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestBase {

    /** A market the stand-in doesn't serve: it answers an error, so the built-in gateways stay. */
    static final int UNKNOWN_MARKET = 9;

    static ChargeApiStub stub;
    private static int lastPhone = 1000000;

    Activity activity;
    ShadowApplication app;

    @Before
    public void startHostApp() throws Exception {
        if (stub == null)
            stub = new ChargeApiStub();
        System.setProperty("sayan.api", stub.address());
        // Each test has a new Application, so the preferences kept from an earlier one go.
        Field prefs = StorageUtils.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        app.grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CALL_PHONE);
    }

    void setSim(String mccMnc) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(mccMnc);
    }

    /** Checks that no request to route came in since the stand-in had answered sent requests. */
    static void assertNotSent(int sent, String route) {
        List<String> requests = stub.requests();
        assertFalse(requests.subList(sent, requests.size()).contains(route));
    }

    static String newPhone() {
        return "0912" + (++lastPhone);
    }

    /** Signs a new user up with this phone and password, and returns the stored user id. */
    static String signUp(String phone, String password) throws InterruptedException {
        Answer answer = new Answer();
        SayanUser.signUp(phone, password, "user@mail.example", answer);
        answer.await();
        return SayanUser.getUserId();
    }

    /** Logs in through the library and waits for the answer. */
    static Answer login(String phone, String password) throws InterruptedException {
        Answer answer = new Answer();
        SayanUser.login(phone, password, answer);
        return answer.await();
    }

    /** Runs what the library posts to the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps what the library hands a NetworkCallback. */
    static class Answer implements NetworkCallback {
        JSONObject json;
        Error error;

        @Override
        public void onSuccess(int status, JSONObject response) {
            json = response;
        }

        @Override
        public void onFailure(Error failure) {
            error = failure;
        }

        Answer await() throws InterruptedException {
            waitFor(() -> json != null || error != null);
            return this;
        }
    }
}
