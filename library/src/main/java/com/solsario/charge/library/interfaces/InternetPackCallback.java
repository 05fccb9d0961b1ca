/*
 * Receives the result of a package-group lookup: a list of groups, or an error signal with no
 * detail.
 */
package com.solsario.charge.library.interfaces;

import com.solsario.charge.library.models.InternetPackageGroup;

import java.util.List;

public interface InternetPackCallback {
    void onSuccess(List<InternetPackageGroup> packageGroups);

    void onError();
}
