/*
 * Stand-in for the Firebase Instance ID SDK, which no registry here serves (a sign-in service,
 * not rebuilt). It does not contact Firebase: the token is a random UUID made on this device,
 * once per process, and no push service knows it.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // This task never fails, unlike Firebase's, which fails when no token can be fetched.
        return new Task<InstanceIdResult>(new InstanceIdResult(mToken), null);
    }
}
