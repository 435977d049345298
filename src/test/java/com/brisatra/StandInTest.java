/*
 * Base for Robolectric tests that start ChatBoxActivity for a random user id `me` and drive it
 * against a Socket.IO chat server at Config.HOME_CHAT. open() sets the session cookie and builds
 * the activity through setup(). tap() runs OneSignal's notification-open handling and returns the
 * intent it started, which can then go to open(). peer() connects extra clients for other users,
 * and closeAll tears down the activity and disconnects every peer after each test. idleUntil and
 * idle advance the main looper in 100 ms steps with short real sleeps, and shown() reads the rows
 * on screen.
 */
package com.brisatra;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.onesignal.OneSignal;
import com.stfalcon.chatkit.messages.MessagesList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens ChatBoxActivity as a notification would, against the stand-in servers (stubs/start.sh),
 * for a user of its own; other parties are played by plain Socket.IO clients.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * 1000 + nextInt(1000000) gives an id from 1000 to 1000999, so separate runs rarely share a
     * user.
     */
    protected final String me = String.valueOf(1000 + new Random().nextInt(1000000));
    protected ActivityController<ChatBoxActivity> controller;
    protected ChatBoxActivity activity;
    /**
     * Sockets opened by peer(), disconnected in closeAll; JUnit makes a new instance per test, so
     * the list starts empty each time.
     */
    private final List<Socket> peers = new ArrayList<>();

    protected ChatBoxActivity open(String target, String adsId) {
        // The username takes the same "chatbox_" + id form that peer() registers with "add user".
        return open(new Intent().putExtra("userId", me).putExtra("username", "chatbox_" + me)
                .putExtra("target", target).putExtra("adsId", adsId)
                .putExtra("displayName", "Me").putExtra("language", "en"));
    }

    protected ChatBoxActivity open(Intent intent) {
        // the web login of the full app leaves this session cookie
        CookieManager.getInstance().setCookie(Config.HOME_CHAT, "PHPSESSID=" + intent.getStringExtra("userId"));
        controller = Robolectric.buildActivity(ChatBoxActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Taps a notification as OneSignal hands it over, and returns the activity it started. */
    protected static Intent tap(JSONObject additionalData) throws Exception {
        // "i" is a fresh random id, passed again below as the opened notification's id; "custom"
        // goes in as JSON text, not as a nested object.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString());
        // With null additionalData the "a" key is left out entirely.
        if (additionalData != null) custom.put("a", additionalData);
        JSONObject notification = new JSONObject().put("custom", custom.toString()).put("alert", "New message")
                .put("actionId", "reply");
        OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new JSONArray().put(notification), false,
                custom.getString("i"));
        // peek does not consume the started intent; if none shows up within idleUntil's 200 steps,
        // the test fails.
        idleUntil("chat started", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // get removes the intent from the shadow's queue, so a later tap only sees the activity it
        // started itself.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A connected chat client speaking for chatbox_userId, online. */
    protected Socket peer(String userId) throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives each peer its own connection instead of sharing one manager with other
        // sockets to the same URL.
        options.forceNew = true;
        Socket peer = IO.socket(Config.HOME_CHAT, options);
        BlockingQueue<Object> connected = new LinkedBlockingQueue<>();
        // Registered before connect() so the event cannot be missed; the queue hands it from the
        // socket's thread to the test thread.
        peer.once(Socket.EVENT_CONNECT, args -> connected.add(true));
        peer.connect();
        // poll returns null after 10 s without a connect, which fails the assertion.
        assertNotNull("the stand-in chat server answers", connected.poll(10, TimeUnit.SECONDS));
        peer.emit("add user", "chatbox_" + userId);
        peer.emit("ping online", new JSONObject().put("userId", userId));
        peers.add(peer);
        return peer;
    }

    /** Queues what arrives on the event, as JSON text. */
    protected static BlockingQueue<String> listen(Socket socket, String event) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // Only the first argument is kept; String.valueOf turns a JSONObject into its JSON text,
        // and an event with no arguments queues "". The cast picks the Emitter.Listener overload
        // of on.
        socket.on(event, (Emitter.Listener) args -> queue.add(String.valueOf(args.length > 0 ? args[0] : "")));
        return queue;
    }

    protected static void send(Socket from, String target, String adsId, String text) throws Exception {
        from.emit("new message", new JSONObject().put("message", text).put("target", target).put("adsId", adsId)
                .put("displayName", "").put("adsTitle", ""));
    }

    /** Runs the main looper in steps of 100 ms while the network answers, until done. */
    protected static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // At most 200 steps: 20 s of looper time and about 6 s of real sleep; the sleep lets
        // network threads post their results before the next step.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // Checks once more after the loop, so a condition met on the last step still passes.
        assertTrue(what, done.getAsBoolean());
    }

    protected static void idle(long millis) throws InterruptedException {
        // Rounds up to whole steps: idle(250) runs three steps, at t = 0, 100 and 200.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The messages on screen, oldest first, as "in:" or "out:" and the text, or the image URL. */
    protected List<String> shown() {
        MessagesList list = activity.findViewById(R.id.reyclerview_message_list);
        // Descending by adapter position: position 0 is the newest message, so the highest
        // position comes first and the result reads oldest first.
        Map<Integer, String> rows = new TreeMap<>((a, b) -> b - a);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // Rows are told apart by layout: a row holding an onlineIndicator counts as incoming.
            String side = item.findViewById(R.id.onlineIndicator) != null ? "in:" : "out:";
            TextView text = item.findViewById(com.stfalcon.chatkit.R.id.messageText);
            View image = item.findViewById(com.stfalcon.chatkit.R.id.image);
            // Only laid-out children are read, so rows scrolled out of view are absent; a row
            // without messageText falls back to its image's Glide model.
            rows.put(list.getChildAdapterPosition(item), side + (text != null ? text.getText() : glideModel(image)));
        }
        return new ArrayList<>(rows.values());
    }

    /** What Glide was asked to load into the view: its request, kept as the view's tag. */
    protected static Object glideModel(View view) {
        try {
            // getDeclaredField looks only in the tag's own class, not its superclasses; a missing
            // tag throws NullPointerException, and like a missing field it yields null.
            Field model = view.getTag().getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(view.getTag());
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    @After
    public void closeAll() {
        // Runs the lifecycle back down in order; skipped when the test never called open().
        if (controller != null) controller.pause().stop().destroy();
        for (Socket peer : peers) peer.disconnect();
    }
}
