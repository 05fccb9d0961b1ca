package com.solsario.charge.library;

import android.os.Handler;
import android.os.Looper;

import com.solsario.charge.library.interfaces.NetworkCallback;
import com.solsario.charge.library.models.Error;

import org.json.JSONObject;

/**
 * Hands a result to its NetworkCallback on the main thread, since callbacks dismiss dialogs and
 * touch views. ApiClient calls it from its worker thread.
 */
class CallbackExecutor {

	static void sendOnSuccess(final NetworkCallback callback, final int status, final JSONObject json) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(status, json);
			}
		});
	}

	static void sendOnFailure(final NetworkCallback callback, final Error error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onFailure(error);
			}
		});
	}
}
