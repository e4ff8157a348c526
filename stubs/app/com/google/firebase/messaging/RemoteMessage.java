// Stand-in for com.google.firebase:firebase-messaging's RemoteMessage (see FirebaseMessagingService):
// a push message carrying a map of data, built by whoever delivers it.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's data payload. */
    public Map<String, String> getData() {
        return data;
    }
}
