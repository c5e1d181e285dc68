/*
 * Stand-in for Google Cloud Messaging on the device (part of Google Play services, which these
 * machines cannot have): registering issues a registration id for the sender id.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** A new registration id for the senders; an empty sender id is refused as GCM does. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        // Made on the device, unlike GCM, which gets the id from its servers.
        return "gcm-" + String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
