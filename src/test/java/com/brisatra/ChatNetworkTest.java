/*
 * Exercises ChatBoxActivity over sockets and the web API: the toolbar and listing header chosen by
 * adsId, paged history, sending and receiving, blocked sends, resume and teardown. Each test opens
 * the screen for a chat with user 42 or 43, often after a peer socket for that party has written,
 * and waits with idleUntil on what the views show, since answers arrive asynchronously.
 */
package com.brisatra;

import android.view.View;
import android.widget.EditText;

import com.github.nkzawa.socketio.client.Socket;
import com.stfalcon.chatkit.messages.MessagesList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The headers, history, sending, receiving and resuming. */
public class ChatNetworkTest extends StandInTest {

    @Test
    public void listingHeaderShowsTheListingAndItsOwner() throws Exception {
        // adsId 1 is a listing owned by Bob, so the header shows its title, price, date and his
        // name.
        open("chatbox_42", "1");
        idleUntil("listing title", () -> text(R.id.title_listing).equals("Mountain bike"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container_detail_listing).getVisibility());
        assertEquals("$250", text(R.id.price_listing));
        assertEquals("2026-12-01", text(R.id.date_listing));
        assertEquals("Bob", text(R.id.display_name));
    }

    @Test
    public void priceMarkersShowFreeAndOnCall() throws Exception {
        // adsId 2 and 3 carry the two price markers; the first screen is fully destroyed before
        // the second opens.
        open("chatbox_43", "2");
        idleUntil("free price", () -> text(R.id.price_listing).equals(activity.getString(R.string.price_free)));
        controller.pause().stop().destroy();
        open("chatbox_42", "3");
        idleUntil("on call price", () -> text(R.id.price_listing).equals(activity.getString(R.string.price_on_call)));
    }

    @Test
    public void shopHeaderHidesTheListing() throws Exception {
        open("chatbox_43", "0");
        idleUntil("shop name", () -> text(R.id.display_name).equals("Carol"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.container_detail_listing).getVisibility());
        // With the listing panel hidden, the message list sits at the very top of its parent.
        assertEquals(0, activity.findViewById(R.id.reyclerview_message_list).getTop());
    }

    @Test
    public void failedHeadersLeaveTheChatWorking() throws Exception {
        open("chatbox_42", "999"); // no such listing: the stand-in answers 404
        // Even with the listing lookup failing, the status still settles on offline and the title
        // stays empty.
        idleUntil("offline", () -> text(R.id.status_online).equals(activity.getString(R.string.status_offline)));
        assertEquals("", text(R.id.title_listing));
        controller.pause().stop().destroy();
        open("chatbox_7", "0"); // user 7 has no shop
        idleUntil("offline", () -> text(R.id.status_online).equals(activity.getString(R.string.status_offline)));
        // With no shop, the name stays empty while the status still settles.
        assertEquals("", text(R.id.display_name));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void historyComesInPagesOldestLast() throws Exception {
        Socket bob = peer("42");
        BlockingQueue<String> echoes = listen(bob, "chatbox_42_add_message");
        List<String> expected = new ArrayList<>();
        // Bob sends twelve messages before the screen opens; waiting for each echo keeps them
        // stored in order.
        for (int i = 1; i <= 12; i++) {
            send(bob, "chatbox_" + me, "0", "m" + i);
            expected.add("in:m" + i);
            assertNotNull(echoes.poll(5, TimeUnit.SECONDS));
        }
        open("chatbox_42", "0");
        // the first page holds m3 to m12; showing its oldest asks for the ids below m3's
        idleUntil("both pages shown", () -> shown().size() == 12);
        // Three more seconds let any extra or repeated page show up before the exact, oldest first
        // comparison.
        idle(3000);
        assertEquals(expected, shown());
    }

    @Test
    public void sentTextShowsAsOutgoingAfterTheEcho() throws Exception {
        Socket bob = peer("42");
        BlockingQueue<String> received = listen(bob, "chatbox_42");
        open("chatbox_42", "0");
        EditText input = activity.findViewById(com.stfalcon.chatkit.R.id.messageInput);
        input.setText("hello");
        activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        // The input is cleared at once on send, before any echo.
        assertEquals("", input.getText().toString());
        idleUntil("echo shown", () -> shown().equals(Arrays.asList("out:hello")));
        // The peer receives the text as the JSON message field.
        assertTrue(received.poll(5, TimeUnit.SECONDS).contains("\"message\":\"hello\""));
    }

    @Test
    public void blankInputStaysAndABlockedSendShowsTheToast() throws Exception {
        Socket bob = peer("42");
        // Bob blocks this user before the chat opens.
        bob.emit("block_contact", new JSONObject().put("target", "chatbox_" + me).put("userId", "42"));
        open("chatbox_42", "0");
        // onSubmit returns false for whitespace only input, so nothing is sent.
        assertFalse(activity.onSubmit("   "));
        EditText input = activity.findViewById(com.stfalcon.chatkit.R.id.messageInput);
        input.setText("hi");
        activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
        idleUntil("blocked toast", () -> activity.getString(R.string.message_blocked).equals(ShadowToast.getTextOfLatestToast()));
        // A blocked send adds no bubble.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void receivesLiveMessagesOfThisConversationOnly() throws Exception {
        Socket bob = peer("42");
        open("chatbox_42", "0");
        idleUntil("online", () -> text(R.id.status_online).equals(activity.getString(R.string.status_online)));
        idle(3000); // the (empty) history is asked for 2 s after the header
        // The adsId 1 message belongs to another conversation and must be dropped; the adsId 0 one
        // matches this screen.
        send(bob, "chatbox_" + me, "1", "about another listing");
        send(bob, "chatbox_" + me, "0", "hi there");
        idleUntil("message shown", () -> !shown().isEmpty());
        // Half a second more lets a wrongly routed message show before the exact check.
        idle(500);
        assertEquals(Arrays.asList("in:hi there"), shown());
    }

    @Test
    public void avatarShowsOnTheLastMessageOfEachRun() throws Exception {
        Socket bob = peer("42");
        open("chatbox_42", "0");
        idleUntil("online", () -> text(R.id.status_online).equals(activity.getString(R.string.status_online)));
        idle(3000);
        send(bob, "chatbox_" + me, "0", "a1");
        idleUntil("a1 shown", () -> shown().size() == 1);
        // onSubmit sends as this user, putting an outgoing bubble between Bob's two.
        activity.onSubmit("o1");
        idleUntil("o1 shown", () -> shown().size() == 2);
        send(bob, "chatbox_" + me, "0", "a2");
        idleUntil("a2 shown", () -> shown().equals(Arrays.asList("in:a1", "out:o1", "in:a2")));
        MessagesList list = activity.findViewById(R.id.reyclerview_message_list);
        // Position 0 is the newest row, so position 2 is a1, which ends its run because an
        // outgoing message follows it.
        View a1 = list.getLayoutManager().findViewByPosition(2);
        assertEquals(View.VISIBLE, a1.findViewById(com.stfalcon.chatkit.R.id.messageUserAvatar).getVisibility());
    }

    @Test
    public void reconnectsOnResume() throws Exception {
        open("chatbox_42", "0");
        // With no peer connected, the status settles on offline first.
        idleUntil("offline", () -> text(R.id.status_online).equals(activity.getString(R.string.status_offline)));
        controller.pause();
        Thread.sleep(500);
        // Bob connects only after resume, so coming online and receiving his message prove the
        // screen reconnected.
        controller.resume();
        Socket bob = peer("42");
        idleUntil("online again", () -> text(R.id.status_online).equals(activity.getString(R.string.status_online)));
        send(bob, "chatbox_" + me, "0", "after resume");
        idleUntil("message shown", () -> shown().equals(Arrays.asList("in:after resume")));
    }

    @Test
    public void leavingTheScreenEndsItsPingTimer() throws Exception {
        // Snapshots the running threads so only timers started by this screen are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open("chatbox_42", "0");
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-") && !before.contains(t)) timers.add(t);
        }
        assertEquals(1, timers.size());
        controller.pause().stop().destroy();
        controller = null;
        // Waits up to 5 s for the timer thread to end after destroy.
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }
}
