/*
 * Stand-in for the messaging SDK's RemoteMessage (stubs/; the SDK comes only as an AAR): carries
 * the message id and the data map it is given.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data;

    public RemoteMessage(String messageId, @NonNull Map<String, String> data) {
        this.messageId = messageId;
        this.data = data;
    }

    @NonNull
    public Map<String, String> getData() {
        return data;
    }

    public String getMessageId() {
        return messageId;
    }
}
