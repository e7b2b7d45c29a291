// Stand-in for Firebase Messaging, which is not served here: keeps what is sent, in order,
// and hands out one token made at random.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();
    private final List<RemoteMessage> sent = new CopyOnWriteArrayList<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Only records the message; the real method queues it for FCM.
     */
    public void send(RemoteMessage message) {
        sent.add(message);
    }

    /** What reached this stand-in through send, oldest first. */
    public List<RemoteMessage> getSentMessages() {
        return sent;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
