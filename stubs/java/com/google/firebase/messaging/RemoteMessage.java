/*
 * A stand-in for a Firebase Cloud Messaging message. Real messages arrive only through Google Play
 * services and a Firebase project; this one is read from the extras of the intent that started
 * FirebaseMessagingService:
 *   "from", "message_id", "message_type", "collapse_key"  strings;
 *   "title", "body"                                       the notification's title and body;
 *   "priority", "ttl" (int), "sent_time" (long)           numbers, given as numbers or as decimal
 *                                                         strings; missing or unparseable is 0;
 *   every other String extra                              an entry of getData().
 * getNotification returns null for a data-only message, one with neither "title" nor "body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RemoteMessage {

    private static final List<String> NAMED_EXTRAS = Arrays.asList("from", "message_id",
            "message_type", "title", "body", "priority", "ttl", "sent_time", "collapse_key");

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageId() {
        return extras.getString("message_id");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public String getCollapseKey() {
        return extras.getString("collapse_key");
    }

    /**
     * The String extras other than the named ones, sorted by key.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new TreeMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !NAMED_EXTRAS.contains(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.getString("title") == null && extras.getString("body") == null) {
            return null;
        }
        return new Notification(extras.getString("title"), extras.getString("body"));
    }

    public int getPriority() {
        // Any number is returned as given, whereas the real getPriority returns only its PRIORITY_
        // constants, read from a string such as "high".
        return (int) getNumber("priority");
    }

    public int getTtl() {
        return (int) getNumber("ttl");
    }

    public long getSentTime() {
        return getNumber("sent_time");
    }

    private long getNumber(String key) {
        Object value = extras.get(key);
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }
}
