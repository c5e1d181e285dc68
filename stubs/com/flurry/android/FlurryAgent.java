/*
 * Stand-in for the Flurry analytics SDK (no served package has this API). It keeps and logs the
 * events logged while a session is open; nothing leaves the device.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final List<String> events = new ArrayList<String>();
    private static boolean sessionOpen;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionOpen = true;
        Log.i(TAG, "session started for " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        sessionOpen = false;
        Log.i(TAG, "session ended");
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, Collections.<String, String>emptyMap());
    }

    /** Kept as "name {params}"; an event outside a session is dropped, as the service would. */
    public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
        if (!sessionOpen) {
            Log.w(TAG, "no session, event dropped: " + eventId);
            return;
        }
        String event = eventId + " " + new TreeMap<String, String>(parameters);
        // The list is never cleared or sent, unlike the SDK, which uploads events.
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    /** The events of the sessions so far, oldest first. */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
