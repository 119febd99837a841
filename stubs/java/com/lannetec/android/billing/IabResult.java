/*
 * Stand-in for the result of the app store's in-app billing (Google Play billing), which can't be
 * had here. IabHelper always answers unpaid (a failure), except for a purchase a test has set.
 */
package com.lannetec.android.billing;

public class IabResult {

    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
