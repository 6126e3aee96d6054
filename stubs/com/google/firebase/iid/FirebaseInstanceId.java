// Stand-in for Firebase Instance ID (needs Google Play services and Firebase's servers, not served
// here): makes a random instance token of realistic length.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** A new token: an 11-character id, ":" and 140 base64url characters (152 in all). */
    public Task<InstanceIdResult> getInstanceId() {
        String token = randomBase64Url(8).substring(0, 11) + ":" + randomBase64Url(105);
        return Tasks.forResult(new InstanceIdResult(token));
    }

    private String randomBase64Url(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
}
