/*
 * Runs the charge library end to end in one Robolectric test against ChargeApiStub, printing each
 * result. run calls initialize, signUp, login, getPackages, purchase and makeBill in that order,
 * and each asynchronous step waits for its answer before the next one starts. Replies reach
 * callbacks only when the main looper is idled, which waitFor does. answered is the one flag those
 * steps share.
 */
package com.solsario.charge.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solsario.charge.library.InternetPackUtils;
import com.solsario.charge.library.SayanCharge;
import com.solsario.charge.library.SayanUser;
import com.solsario.charge.library.interfaces.InternetPackCallback;
import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;
import com.solsario.charge.library.models.InternetPackage;
import com.solsario.charge.library.models.InternetPackageGroup;
import com.solsario.charge.library.utils.Bill;
import com.solsario.charge.library.utils.BillUtils;
import com.solsario.charge.stub.ChargeApiStub;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app for the charge library, played under Robolectric against the charge API stand-in
 * from stubs/: it makes the calls an app makes, in order, and prints what each returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit status tells a calling script whether the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Set false before each request and true by whichever of its callbacks runs; because it is one
     * field, only one request can be in flight at a time.
     */
    private boolean answered;

    @Test
    public void run() throws Exception {
        ChargeApiStub stub = new ChargeApiStub();
        System.setProperty("sayan.api", stub.address());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As the OS grants an app that declares them, and a phone with an Irancell SIM.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("43235");

        SayanCharge.initialize(activity, 1);
        String callCenter = SayanCharge.getCallCenterNumber();
        // Waits until a reply changes the number that was read before any reply arrived; if none
        // does, waitFor gives up after 10 s and the old value is printed.
        waitFor(() -> !SayanCharge.getCallCenterNumber().equals(callCenter));
        print("initialize", "call centre " + SayanCharge.getCallCenterNumber() + ", support "
                + SayanCharge.getSupportEmail());

        // Has the form of 09 plus nine digits, which SayanUtils.isPhoneNumberValid accepts.
        String phone = "09121234567";
        // A failure is printed, not thrown, so the run goes on; login reuses the phone and
        // password that signUp has just sent.
        call("signUp", callback -> SayanUser.signUp(phone, "secret", "user@mail.example", callback));
        call("login", callback -> SayanUser.login(phone, "secret", callback));

        // getPackages takes an InternetPackCallback, so it cannot go through call and repeats
        // call's reset-and-wait here; the activity is needed because getPackages shows a
        // ProgressDialog.
        answered = false;
        InternetPackUtils.getPackages(activity, new InternetPackCallback() {
            @Override
            public void onSuccess(List<InternetPackageGroup> packageGroups) {
                for (InternetPackageGroup group : packageGroups)
                    for (InternetPackage pack : group.getPackages())
                        print("getPackages", group.getTitle() + ": " + pack.getId() + " " + pack.getName() + ", "
                                + pack.getPrice() + " rials");
                answered = true;
            }

            @Override
            public void onError() {
                print("getPackages", "onError");
                answered = true;
            }
        });
        waitFor(() -> answered);

        // The user id is read only after login has answered; parseInt throws NumberFormatException
        // if it is null or not a decimal int.
        SayanCharge.purchase(activity, 10000, SayanCharge.TYPE_PIN, SayanCharge.OPERATOR_IRANCELL, false,
                Integer.parseInt(SayanUser.getUserId()), phone, "user@mail.example");
        // Robolectric records started activities instead of launching them, so the Intent that
        // purchase sent is read back here.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        print("purchase", "started " + started.getAction() + " " + started.getData());

        // The 13-digit bill id, six padding zeros and the 7-digit pay id, which is the pair the
        // tests check as a 45000-rial bill.
        Bill bill = BillUtils.makeBill("12345678901250000004550329");
        print("makeBill", bill.getTitle() + ", bill " + bill.getBillId() + ", pay " + bill.getPayId() + ", "
                + bill.getPrice() + " rials, valid " + bill.isValid());
        stub.stop();
    }

    /**
     * Resets answered and hands request a callback that prints either outcome under name, then
     * drives the looper until that callback runs.
     */
    private void call(String name, Consumer<NetworkCallback> request) throws InterruptedException {
        answered = false;
        request.accept(new NetworkCallback() {
            @Override
            public void onSuccess(int status, JSONObject response) {
                print(name, "onSuccess " + response);
                answered = true;
            }

            @Override
            public void onFailure(Error error) {
                print(name, "onFailure " + error.getCode() + " " + error.getMessage());
                answered = true;
            }
        });
        waitFor(() -> answered);
    }

    /** Runs what the library posts to the main looper until the condition holds, for 10 s at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s limit; a condition that is already true returns at
        // once, and a timeout returns without error.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs what CallbackExecutor posted to the main looper, which is the thread where
            // callbacks run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String call, String result) {
        System.out.println(call + ": " + result);
    }
}
