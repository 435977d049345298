/*
 * Drives the chat screen's attach flow and its avatars end to end. pick taps the attach button,
 * expects a chooser started for a result and answers it with a file URI as a gallery would; the
 * upload tests then watch the progress dialog, the outgoing bubble and what the other party's
 * socket receives. The avatar tests open a chat, let the peer write once, and read the avatar view
 * of that incoming bubble.
 */
package com.brisatra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending an image, and the avatars. */
public class ChatImageTest extends StandInTest {

    /** Taps attach and answers the chooser as the gallery would, with the given file. */
    private void pick(File file) {
        activity.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
        // receiveResult needs this same chooser intent to route the answer back to the request
        // that started it.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private File png() throws Exception {
        File file = File.createTempFile("gallery", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 4 by 4 PNG, whose bytes are later compared with what the server serves back.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void pickedImageIsUploadedAndShownFromTheCdn() throws Exception {
        Socket bob = peer("42");
        // Collects what the peer receives on the chatbox_42 event, which carries the sent message
        // as JSON.
        BlockingQueue<String> received = listen(bob, "chatbox_42");
        open("chatbox_42", "0");
        File picked = png();
        pick(picked);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is already up right after the pick, before the upload has answered.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idleUntil("image bubble", () -> shown().size() == 1 && shown().get(0).startsWith("out:" + Config.RESOURCE_PATH));
        assertFalse(progress.isShowing());
        // The peer gets the bare stored path as message, while the bubble shows that path with
        // RESOURCE_PATH in front.
        String path = new JSONObject(received.poll(5, TimeUnit.SECONDS)).getString("message");
        assertEquals("out:" + Config.RESOURCE_PATH + path, shown().get(0));
        // Fetching the URL back proves the served file equals the picked one byte for byte.
        try (InputStream served = new URL(Config.RESOURCE_PATH + path).openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), readAll(served));
        }
    }

    @Test
    public void refusedUploadSendsNothing() throws Exception {
        open("chatbox_42", "0");
        // An empty text file: the upload is refused, yet the dialog must still close.
        File notAnImage = File.createTempFile("notes", ".txt");
        pick(notAnImage);
        idleUntil("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        // A further second lets any late bubble appear before checking that none was added.
        idle(1000);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void cancelledCameraLeavesNoFile() throws Exception {
        open("chatbox_42", "0");
        activity.findViewById(com.stfalcon.chatkit.R.id.attachmentButton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's first initial intent is the camera capture, whose EXTRA_OUTPUT names the
        // file a photo would be written to.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The test creates that file as a camera app would, so cancelling must delete it.
        assertTrue(photo.createNewFile());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());
    }

    /** Opens the chat with the given party, who then writes; returns the avatar of that bubble. */
    private ImageView avatarOfMessageFrom(String userId, String adsId, String name) throws Exception {
        Socket other = peer(userId);
        open("chatbox_" + userId, adsId);
        // Waits for the header, then 3 s more so the history load is over before the live message
        // arrives.
        idleUntil("header", () -> text(R.id.display_name).equals(name));
        idle(3000);
        // The peer writes to this user's channel with the same adsId; messages about other
        // listings are not shown here.
        send(other, "chatbox_" + me, adsId, "hello from " + name);
        idleUntil("shown", () -> shown().equals(Arrays.asList("in:hello from " + name)));
        // With a single bubble on screen, findViewById finds its avatar.
        return activity.findViewById(com.stfalcon.chatkit.R.id.messageUserAvatar);
    }

    @Test
    public void avatarlessSenderGetsTheDrawnInitial() throws Exception {
        ImageView avatar = avatarOfMessageFrom("43", "0", "Carol");
        // Carol has no avatar, so a circle is drawn 20 dp wide in pixels: 20 px at density 1, 40
        // px at density 2.
        int size = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void avatarAndListingImageLoadFromTheCdn() throws Exception {
        // Bob (user 42) has an uploaded avatar and listing 1 has an image, both served from
        // RESOURCE_PATH.
        ImageView avatar = avatarOfMessageFrom("42", "1", "Bob");
        ImageView listingImage = activity.findViewById(R.id.avatar_listing);
        // u42.png is 32 pixels wide, the listing's 1.png 48
        idleUntil("avatar loaded by Glide", () -> avatar.getDrawable() != null);
        // Matching the served file's width shows the downloaded image, not a drawn initial, is
        // displayed.
        assertEquals(32, avatar.getDrawable().getIntrinsicWidth());
        idleUntil("listing image loaded by Picasso", () -> listingImage.getDrawable() != null);
        assertEquals(48, listingImage.getDrawable().getIntrinsicWidth());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4 KB at a time until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
