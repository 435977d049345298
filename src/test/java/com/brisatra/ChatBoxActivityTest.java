/*
 * Opens ChatBoxActivity from an intent carrying the same extras a tapped notification supplies,
 * and checks the first frame: the window's layout direction follows the language extra, the status
 * reads updating, the message list and input exist, and the listing panel starts invisible.
 */
package com.brisatra;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The chat screen opens from a notification's extras. */
public class ChatBoxActivityTest extends StandInTest {

    /**
     * User 7 chatting with chatbox_42 about adsId 0; only the language extra varies between the
     * tests.
     */
    private ChatBoxActivity open(String language) {
        return open(new Intent().putExtra("userId", "7").putExtra("username", "chatbox_7")
                .putExtra("target", "chatbox_42").putExtra("adsId", "0")
                .putExtra("displayName", "Bob").putExtra("language", language));
    }

    @Test
    public void opensConversationLeftToRight() {
        open("en");
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
        assertEquals("updating", text(R.id.status_online));
        assertNotNull(activity.findViewById(R.id.reyclerview_message_list));
        assertNotNull(activity.findViewById(R.id.input_chatbox));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.container_detail_listing).getVisibility());
    }

    @Test
    public void arabicOpensRightToLeft() {
        open("ar");
        // The "ar" language extra alone flips the whole window to right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }
}
