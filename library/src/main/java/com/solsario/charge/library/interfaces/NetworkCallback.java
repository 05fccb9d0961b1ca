package com.solsario.charge.library.interfaces;

import com.solsario.charge.library.models.Error;

import org.json.JSONObject;

/**
 * Success delivers an int id together with the raw JSON response; failure delivers only an Error.
 */
public interface NetworkCallback {
    void onSuccess(int id, JSONObject response);

    void onFailure(Error error);
}
