package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId, whose ids come from Google's servers that can't be
 * reached here: it makes a random id and token on this device, and new ones once deleted.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private InstanceIdResult current = generate();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(current);
    }

    public String getId() {
        return current.getId();
    }

    public String getToken() {
        return current.getToken();
    }

    public void deleteInstanceId() throws IOException {
        current = generate();
    }

    private static InstanceIdResult generate() {
        return new InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID() + ":" + UUID.randomUUID());
    }
}
