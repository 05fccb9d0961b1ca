package com.solsario.charge.library.interfaces;

import com.solsario.charge.library.models.Error;

import org.json.JSONObject;

/**
 * Success delivers the HTTP status together with the raw JSON response; failure delivers only an
 * Error.
 */
public interface NetworkCallback {
    void onSuccess(int status, JSONObject response);

    void onFailure(Error error);
}
