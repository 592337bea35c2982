/*
 * Stand-in for the Firebase Instance ID SDK, which no registry here serves: the outcome of
 * FirebaseInstanceId.getInstanceId().
 */
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    public InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
