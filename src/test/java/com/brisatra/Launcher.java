package com.brisatra;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.support.v4.widget.ImageViewCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: runs the app in its host, Robolectric, as a phone would on a notification tap
 * (OneSignal → MyNotificationOpenedHandler → ChatBoxActivity), against the stand-in servers, and
 * prints what the screen shows. Left out of the plain test run; see README "Run".
 * Properties: payload (the notification's additional data as JSON) or payload.file, idle.seconds,
 * message (typed and sent), image (a file picked through attach, as the gallery would).
 */
@Config(qualifiers = "h2000dp") // tall enough for every message to be laid out
public class Launcher extends StandInTest {

    @Test
    public void run() throws Exception {
        String payload = System.getProperty("payload");
        if (payload == null) payload = new String(Files.readAllBytes(Paths.get(System.getProperty("payload.file"))), "UTF-8");
        open(tap(new JSONObject(payload)));
        long idleMillis = (long) (1000 * Double.parseDouble(System.getProperty("idle.seconds", "6")));
        idle(idleMillis);
        String message = System.getProperty("message");
        if (message != null) {
            ((EditText) activity.findViewById(com.stfalcon.chatkit.R.id.messageInput)).setText(message);
            activity.findViewById(com.stfalcon.chatkit.R.id.messageSendButton).performClick();
            idle(2000);
        }
        String image = System.getProperty("image");
        if (image != null) {
            activity.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image))));
            idle(3000);
        }
        print();
    }

    private void print() {
        Intent intent = activity.getIntent();
        String userId = intent.getStringExtra("userId");
        String otherId = intent.getStringExtra("target").replace("chatbox_", "");
        System.out.println("chat of " + userId + " with " + otherId + " about listing " + intent.getStringExtra("adsId"));
        System.out.println("toolbar: " + text(R.id.display_name) + " (" + text(R.id.status_online) + ")");
        if (activity.findViewById(R.id.container_detail_listing).getVisibility() == View.VISIBLE) {
            System.out.println("listing: " + text(R.id.title_listing) + " | " + text(R.id.price_listing) + " | " + text(R.id.date_listing));
        } else {
            System.out.println("listing: hidden");
        }
        ColorStateList tint = ImageViewCompat.getImageTintList((ImageView) activity.findViewById(R.id.blocked_icon));
        boolean blocked = tint != null && tint.getDefaultColor() == activity.getResources().getColor(R.color.highlight_action_block);
        System.out.println("blocked: " + blocked);
        boolean typing = activity.findViewById(R.id.container_group_channel_list_typing_indicator).getVisibility() == View.VISIBLE;
        System.out.println("typing indicator: " + (typing ? "shown" : "hidden"));
        System.out.println("messages, oldest first:");
        for (String row : shown()) {
            boolean in = row.startsWith("in:");
            System.out.println("  " + (in ? "in  from " + otherId : "out from " + userId) + ": " + row.substring(row.indexOf(':') + 1));
        }
    }
}
