/*
 * Checks the presence signals of the chat screen over sockets: typing dots in both directions, the
 * online status and its dot, the fallback to offline, and the block button's tint and effect. Peer
 * sockets play the other party, listen queues record what they receive, and the helpers read the
 * typing container, the status text and the block icon's tint.
 */
package com.brisatra;

import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Typing, online status, block and unblock. */
public class ChatPresenceTest extends StandInTest {

    private boolean typingShows() {
        // The dots count as shown only while their container is VISIBLE.
        return activity.findViewById(R.id.container_group_channel_list_typing_indicator).getVisibility() == View.VISIBLE;
    }

    private String status() {
        return text(R.id.status_online);
    }

    private int blockTint() {
        // Reads the block icon's tint colour; a tint list that is not yet set would fail here, so
        // one test waits for it first.
        return ImageViewCompat.getImageTintList((ImageView) activity.findViewById(R.id.blocked_icon)).getDefaultColor();
    }

    @Test
    public void typingGoesBothWays() throws Exception {
        Socket bob = peer("42");
        BlockingQueue<String> typing = listen(bob, "typing");
        BlockingQueue<String> stopTyping = listen(bob, "stop typing");
        open("chatbox_42", "0");
        idleUntil("online", () -> status().equals(activity.getString(R.string.status_online)));

        // Bob's typing event targets this user, so the dots appear; his stop typing hides them.
        bob.emit("typing", new JSONObject().put("target", "chatbox_" + me));
        idleUntil("dots shown", this::typingShows);
        bob.emit("stop typing", new JSONObject().put("target", "chatbox_" + me));
        idleUntil("dots hidden", () -> !typingShows());

        ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText("h");
        // One keystroke emits typing with the target and sender usernames as this exact JSON.
        assertEquals("{\"target\":\"chatbox_42\",\"sender\":\"chatbox_" + me + "\"}", typing.poll(5, TimeUnit.SECONDS));
        // After typing stops, two idle seconds let stop typing go out with only this user's name.
        idle(2000);
        assertEquals("{\"username\":\"chatbox_" + me + "\"}", stopTyping.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void typingOfOtherConversationsChangesNothing() throws Exception {
        Socket carol = peer("43");
        Socket bob = peer("42");
        open("chatbox_42", "0");
        idleUntil("online", () -> status().equals(activity.getString(R.string.status_online)));
        // Carol is not the open conversation and chatbox_99 is not this user, so neither event may
        // show the dots.
        carol.emit("typing", new JSONObject().put("target", "chatbox_" + me));
        bob.emit("typing", new JSONObject().put("target", "chatbox_99"));
        // One idle second gives a wrongly handled event time to show.
        idle(1000);
        assertTrue(!typingShows());
    }

    @Test
    public void statusFollowsTheOtherParty() throws Exception {
        Socket bob = peer("42");
        // Bob's message is sent before the screen opens, so it comes back through history.
        send(bob, "chatbox_" + me, "0", "hi");
        open("chatbox_42", "0");
        idleUntil("online", () -> status().equals(activity.getString(R.string.status_online)));
        idleUntil("history", () -> shown().equals(Arrays.asList("in:hi")));
        View dot = activity.findViewById(R.id.onlineIndicator);
        // Checks the drawable resource behind the dot, the online shape first.
        assertEquals(R.drawable.shape_bubble_online, shadowOf(dot.getBackground()).getCreatedFromResId());
        // Disconnecting Bob must turn both the status and the dot to offline.
        bob.disconnect();
        idleUntil("offline", () -> status().equals(activity.getString(R.string.status_offline)));
        idle(300);
        dot = activity.findViewById(R.id.onlineIndicator);
        assertEquals(R.drawable.shape_bubble_offline, shadowOf(dot.getBackground()).getCreatedFromResId());
    }

    @Test
    public void statusFallsBackToOfflineAfterFiveSeconds() throws Exception {
        open("chatbox_42", "0");
        // Before any answer the status reads updating; with no peer online it falls back to
        // offline after 5 s.
        assertEquals(activity.getString(R.string.status_updating), status());
        idle(5000);
        assertEquals(activity.getString(R.string.status_offline), status());
    }

    @Test
    public void blockToggleStopsAndRestoresDelivery() throws Exception {
        Socket bob = peer("42");
        BlockingQueue<String> bobEchoes = listen(bob, "chatbox_42_add_message");
        open("chatbox_42", "0");
        idleUntil("online", () -> status().equals(activity.getString(R.string.status_online)));
        idle(3000);

        // The first tap blocks, and the icon takes the highlight tint at once.
        activity.findViewById(R.id.blocked_icon).performClick();
        assertEquals(activity.getResources().getColor(R.color.highlight_action_block), blockTint());
        // A real sleep lets the block reach the server before Bob writes.
        Thread.sleep(300);
        send(bob, "chatbox_" + me, "0", "blocked?");
        // Bob's echo becomes a message_blocked notice instead of a delivery.
        assertEquals("{\"type\":\"message_blocked\"}", bobEchoes.poll(5, TimeUnit.SECONDS));

        // A second tap unblocks, restoring the normal tint, after which Bob's message is delivered
        // again.
        activity.findViewById(R.id.blocked_icon).performClick();
        assertEquals(activity.getResources().getColor(R.color.normal_action_block), blockTint());
        Thread.sleep(300);
        send(bob, "chatbox_" + me, "0", "unblocked");
        idleUntil("delivered", () -> shown().equals(Arrays.asList("in:unblocked")));
    }

    @Test
    public void earlierBlockComesBackFromTheContactList() throws Exception {
        // A second socket as this same user blocks Bob before the screen opens.
        Socket myOtherScreen = peer(me);
        myOtherScreen.emit("block_contact", new JSONObject().put("target", "chatbox_42").put("userId", me));
        Socket bob = peer("42");
        BlockingQueue<String> typing = listen(bob, "typing");
        open("chatbox_42", "0");
        // The tint comes with the server's answer about earlier blocks, so the test waits for it
        // before reading the colour.
        idleUntil("tinted", () -> ImageViewCompat.getImageTintList((ImageView) activity.findViewById(R.id.blocked_icon)) != null);
        assertEquals(activity.getResources().getColor(R.color.highlight_action_block), blockTint());
        ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText("h");
        // While blocked no typing event goes out; a one second poll returning null shows that.
        assertNull("no typing while blocked", typing.poll(1, TimeUnit.SECONDS));
        // Sending while blocked shows the blocked toast instead.
        activity.onSubmit("still there?");
        idleUntil("blocked toast", () -> activity.getString(R.string.message_blocked).equals(ShadowToast.getTextOfLatestToast()));
    }
}
