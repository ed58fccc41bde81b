/*
 * Turns each named analytics call into one info-level log line. Every public method fixes an event
 * name and passes it, with an optional value, to the shared log helper. The Context argument is
 * accepted but never read.
 */
package com.prinetro.style_transfer.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Records the app's analytics events. No analytics service is reachable here, so each event is
 * written to the log under the tag "EventLogger".
 */
public class EventLogger {
    private static final String TAG = "EventLogger";

    private static void log(String event, String value) {
        // A null value logs the bare event name, e.g. "style_click"; any other value gives "event:
        // value", e.g. "page_view: home".
        Log.i(TAG, value == null ? event : event + ": " + value);
    }

    public static void logPageView(Context context, String page) {
        log("page_view", page);
    }

    public static void logEvent(Context context, String event) {
        log(event, null);
    }

    public static void logError(Context context, String message) {
        log("error", message);
    }

    public static void logStyleClick(Context context) {
        log("style_click", null);
    }

    public static void logStyle(Context context, String style) {
        log("style", style);
    }

    public static void logFilterClick(Context context, String filter) {
        log("filter_click", filter);
    }

    public static void logStyleSelected(Context context, String style) {
        log("style_selected", style);
    }
}
