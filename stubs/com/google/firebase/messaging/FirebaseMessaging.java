// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services on the device
// and Google's servers. It issues a new registration token for the initialized default FirebaseApp.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private FirebaseMessaging() {}

    /** Throws IllegalStateException while no default FirebaseApp is initialized, as the real one does. */
    public static FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
