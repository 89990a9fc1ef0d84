// Stand-in for the TapDB analytics SDK: no analytics service is reached from here. It keeps
// what init and the user calls set and logs each event and property update with them.
package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class TapDB {
    private static final String TAG = "TapDB";
    private static String clientId, channel, version, user, name, server;
    private static int level;

    /**
     * This stub ignores context and isCN, while the TapDB SDK uses isCN to choose between its
     * mainland China and overseas service.
     */
    public static void init(Context context, String clientId, String channel, String version, boolean isCN) {
        TapDB.clientId = clientId;
        TapDB.channel = channel;
        TapDB.version = version;
        Log.i(TAG, "init " + state());
    }

    public static void setUser(String userId, JSONObject properties) {
        if (ready("setUser")) user = userId;
    }

    public static void clearUser() {
        if (ready("clearUser")) user = null;
    }

    public static void setName(String name) {
        if (ready("setName")) TapDB.name = name;
    }

    public static void setLevel(int level) {
        if (ready("setLevel")) TapDB.level = level;
    }

    public static void setServer(String server) {
        if (ready("setServer")) TapDB.server = server;
    }

    public static void trackEvent(String eventName, JSONObject properties) {
        if (ready("trackEvent")) Log.i(TAG, "event " + eventName + " " + properties + " " + state());
    }

    public static void userInitialize(JSONObject properties) {
        if (ready("userInitialize")) Log.i(TAG, "userInitialize " + properties + " " + state());
    }

    public static void userUpdate(JSONObject properties) {
        if (ready("userUpdate")) Log.i(TAG, "userUpdate " + properties + " " + state());
    }

    public static void deviceUpdate(JSONObject properties) {
        if (ready("deviceUpdate")) Log.i(TAG, "deviceUpdate " + properties + " " + state());
    }

    private static boolean ready(String call) {
        if (clientId == null) Log.w(TAG, call + " before init, dropped");
        return clientId != null;
    }

    private static String state() {
        return "{clientId=" + clientId + ", channel=" + channel + ", version=" + version + ", user=" + user
                + ", name=" + name + ", level=" + level + ", server=" + server + "}";
    }
}
