/*
 * Keeps one JSON event per request id in a static concurrent map. getEvent creates or returns the
 * event, the chained setters add fields, and report removes it and uploads it on a new thread. A
 * null id is treated as an empty one. Once report has taken an entry, a later getEvent with that
 * id starts a fresh event holding only reqId.
 */
package cn.com.chinatelecom.account.lib.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.lib.app.http.HttpHelper;
import cn.com.chinatelecom.account.lib.app.storage.SharedPrefs;
import cn.com.chinatelecom.account.lib.app.utils.NetworkUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * One event per request id, filled through its setters; report posts it to the account server's
 * log endpoint and forgets it.
 */
public class EventReporter {

    /**
     * Entries stay until report removes them.
     */
    private static final ConcurrentHashMap<String, EventReporter> EVENTS = new ConcurrentHashMap<>();

    private final JSONObject event = new JSONObject();

    public static EventReporter getEvent(String reqId) {
        String key = reqId == null ? "" : reqId;
        EventReporter reporter = EVENTS.get(key);
        if (reporter == null) {
            reporter = new EventReporter();
            // Each new event starts with its reqId field set to the key, so a null id is sent as
            // an empty string.
            reporter.put("reqId", key);
            EVENTS.put(key, reporter);
        }
        return reporter;
    }

    /** Keeps the log level a response asked for. */
    public static void setLogLevel(Context context, String logLevel) {
        SharedPrefs.putString(context, "key_log_level", logLevel);
    }

    public static void report(final Context context, String reqId) {
        // Removing first means a second report for the same id finds nothing and returns.
        final EventReporter reporter = EVENTS.remove(reqId == null ? "" : reqId);
        // The entry has already been removed here, so with a null context the event is dropped.
        if (reporter == null || context == null) {
            return;
        }
        // The upload runs on its own thread, so report returns at once and nothing waits for the
        // reply.
        new Thread() {
            @Override
            public void run() {
                // Read at upload time, so the level last saved by setLogLevel applies. It is empty
                // when none was ever saved.
                String level = SharedPrefs.getString(context, "key_log_level", "");
                reporter.put("logLevel", level);
                HttpHelper.postForm(context, NetworkUtil.getHost(context) + "/api/logUpload", null,
                        reporter.event.toString(), null);
            }
        }.start();
    }

    private EventReporter put(String key, Object value) {
        try {
            // Errors from JSONObject.put are printed and swallowed, and this is still returned, so
            // setter chains keep going.
            event.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public EventReporter setEventType(String value) { return put("eventType", value); }

    public EventReporter setAction(String value) { return put("action", value); }

    public EventReporter setResult(int value) { return put("result", value); }

    public EventReporter setCode(int value) { return put("code", value); }

    public EventReporter setMessage(String value) { return put("message", value); }

    public EventReporter setDescription(String value) { return put("description", value); }

    public EventReporter setExtra(String value) { return put("extra", value); }

    public EventReporter setApi(String value) { return put("api", value); }

    public EventReporter setTime(long value) { return put("time", value); }

    public EventReporter setRequestParam(String value) { return put("requestParam", value); }

    /**
     * A null or empty trace is skipped, which leaves any earlier traceInfo in place.
     */
    public EventReporter setTraceInfo(String value) { return TextUtils.isEmpty(value) ? this : put("traceInfo", value); }

    public EventReporter setDeviceId(String value) { return put("deviceId", value); }

    public EventReporter setNetState(String value) { return put("netState", value); }

    public EventReporter setNetworkType(String value) { return put("networkType", value); }
}
