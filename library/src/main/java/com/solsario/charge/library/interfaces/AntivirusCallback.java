/*
 * Receives the result of AntivirusUtils.getPackages: either the parsed group list or a bare error
 * signal.
 */
package com.solsario.charge.library.interfaces;

import com.solsario.charge.library.models.AntivirusGroup;

import java.util.ArrayList;

public interface AntivirusCallback {
    void onSuccess(ArrayList<AntivirusGroup> list);
    void onError();
}
