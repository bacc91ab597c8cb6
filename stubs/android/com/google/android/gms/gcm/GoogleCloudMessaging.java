package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push delivery service, which can't be had here. register gives a new
 * registration id for the sender; a push is an intent with the message's extras, sent to the
 * app's receiver as the service would.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging mInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new GoogleCloudMessaging();
        }
        return mInstance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    /**
     * A push without a message_type extra is a plain data message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
