package com.brisatra;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ChatBoxActivityTest {
    private ActivityController<ChatBoxActivity> controller;

    private ChatBoxActivity open(String language) {
        Intent intent = new Intent().putExtra("userId", "7").putExtra("username", "chatbox_7")
                .putExtra("target", "chatbox_42").putExtra("adsId", "0")
                .putExtra("displayName", "Bob").putExtra("language", language);
        controller = Robolectric.buildActivity(ChatBoxActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void opensConversationLeftToRight() {
        ChatBoxActivity activity = open("en");
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.LAYOUT_DIRECTION_LTR, decor.getLayoutDirection());
        assertEquals("updating", ((TextView) activity.findViewById(R.id.status_online)).getText().toString());
        assertNotNull(activity.findViewById(R.id.reyclerview_message_list));
        assertNotNull(activity.findViewById(R.id.input_chatbox));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.container_detail_listing).getVisibility());
    }

    @Test
    public void arabicOpensRightToLeft() {
        ChatBoxActivity activity = open("ar");
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }
}
