// Stand-in for Firebase's RemoteMessage: the data payload of one message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) return;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Every key is copied here, while the library's getData leaves out its reserved
            // google. and gcm. keys.
            if (value != null) data.put(key, String.valueOf(value));
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
