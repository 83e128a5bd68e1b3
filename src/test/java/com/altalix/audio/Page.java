/*
 * Callback ids are sequential numbers starting at "1", and each message the bridge sends back is
 * filed by its id: listener ids append to events, and all others fill answers. Everything runs on
 * the test thread. until() pumps the main looper, the player's playback looper once it is set, and
 * the bridge's plugin thread, so asynchronous plugin work advances between checks. listen must
 * come before the calls whose events it should catch, and player only becomes useful after the
 * service has created it.
 */
package com.altalix.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The page's side of the bridge: posts DojoAudio calls as the page's script does, and records the
 * answers and the events that the page's listeners get.
 */
class Page extends MessageHandler {
    /** Every event a listener got: its data, with the event's name under "event". */
    final List<JSObject> events = new CopyOnWriteArrayList<>();
    /** Set once the service has built it, so that its playback looper is driven too. */
    ExoPlayer player;
    /**
     * The looper of the Bridge's private handlerThread, where plugin calls run, reached by
     * reflection.
     */
    private final Looper plugins;
    private final Map<String, JSObject> answers = new ConcurrentHashMap<>();
    private final Map<String, String> listeners = new ConcurrentHashMap<>();
    /**
     * Only touched from the test thread.
     */
    private int lastId;

    Page(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        try {
            Field thread = Bridge.class.getDeclaredField("handlerThread");
            thread.setAccessible(true);
            plugins = ((HandlerThread) thread.get(bridge)).getLooper();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        try {
            // An error takes precedence over a success; with neither, an empty PluginResult is
            // recorded as an empty object.
            JSObject data = new JSObject((error != null ? error : ok != null ? ok : new PluginResult()).toString());
            // Every message on a listener's id is an event, so an addListener call is never filed
            // as an answer.
            String event = listeners.get(call.getCallbackId());
            if (event != null) {
                events.add(data.put("event", event));
            } else {
                // "error" true lets tests tell a rejection from a resolution.
                answers.put(call.getCallbackId(), error != null ? data.put("error", true) : data);
            }
        } catch (Exception e) {
            // A result that is not valid JSON fails the test.
            throw new AssertionError(e);
        }
    }

    /** Posts a call and waits for its answer: the resolved data, or the error with "error" true. */
    JSObject call(String method, JSObject options) {
        return answer(post(method, options));
    }

    /** Waits for the answer to a posted call. */
    JSObject answer(String id) {
        // Subject to until's 10-second limit.
        until(() -> answers.containsKey(id));
        return answers.get(id);
    }

    void listen(String... eventNames) {
        for (String name : eventNames) {
            // The id is predicted as lastId + 1 because post increments before use, so the
            // listener entry exists before its first message; with lastId at 0, it is "1".
            listeners.put(String.valueOf(lastId + 1), name);
            post("addListener", new JSObject().put("eventName", name));
        }
    }

    JSObject lastEvent(String name) {
        // Scans backwards so the latest matching event wins; returns null if there is none.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (name.equals(events.get(i).getString("event"))) return events.get(i);
        }
        return null;
    }

    boolean hasState(String state) {
        // Looks at every recorded event, not just the last one.
        return events.stream().anyMatch(e -> state.equals(e.getString("state")));
    }

    /**
     * Runs the main looper, and the player's, until done; then lets the plugins' thread finish its
     * call and runs what is due on the main looper.
     */
    void until(BooleanSupplier done) {
        // A wall-clock limit, while each pass advances the main looper's clock by 10 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (player != null) shadowOf(player.getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the condition holds, pending plugin-thread work finishes and the main looper runs
        // whatever it posted.
        shadowOf(plugins).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a call without waiting; returns its callback id. */
    String post(String method, JSObject options) {
        String id = String.valueOf(++lastId);
        // The shape the bridge parses: callbackId, pluginId, methodName and options.
        postMessage(new JSObject().put("callbackId", id).put("pluginId", "DojoAudio")
                .put("methodName", method).put("options", options).toString());
        return id;
    }
}
