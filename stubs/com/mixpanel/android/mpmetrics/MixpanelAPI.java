/*
 * Stand-in for the Mixpanel analytics SDK (served only as an Android .aar with resources of its own,
 * which this plain Maven build cannot use). It records each tracked event as the service would,
 * with the super properties and the distinct id merged in, and logs it; nothing leaves the device.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
    private static final String TAG = "MixpanelAPI";
    private static final Map<String, MixpanelAPI> instances = new HashMap<String, MixpanelAPI>();

    private final String token;
    private final JSONObject superProperties = new JSONObject();
    private final List<JSONObject> trackedEvents = new ArrayList<JSONObject>();
    private String distinctId;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    /** One instance per project token. */
    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        copy(properties, superProperties);
    }

    /** Records the event: its own properties win over the super properties. */
    public synchronized void track(String eventName, JSONObject properties) {
        JSONObject merged = new JSONObject();
        try {
            copy(superProperties, merged);
            if (properties != null) {
                copy(properties, merged);
            }
            // Before identify the key is removed, since org.json drops nulls; Mixpanel sends a
            // generated anonymous id.
            merged.put("distinct_id", distinctId);
            merged.put("token", token);
            JSONObject event = new JSONObject().put("event", eventName).put("properties", merged);
            // Kept in memory only; the SDK queues events for upload.
            trackedEvents.add(event);
            Log.i(TAG, "track " + event);
        } catch (JSONException e) {
            Log.w(TAG, "track " + eventName, e);
        }
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<JSONObject> getTrackedEvents() {
        return new ArrayList<JSONObject>(trackedEvents);
    }

    private static void copy(JSONObject from, JSONObject to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext();) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException e) {
                Log.w(TAG, "copy " + key, e);
            }
        }
    }
}
