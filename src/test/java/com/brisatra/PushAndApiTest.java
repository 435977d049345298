/*
 * Covers what surrounds the chat: a tapped notification's data turned into a ChatBoxActivity
 * intent, the push token reaching the chat server, and direct Retrofit calls through
 * ApiClient.shared. tokens() fetches the server's record of registered tokens as text, so each
 * test can check what was stored.
 */
package com.brisatra;

import android.content.Intent;

import com.brisatra.api_client.AuthenService;
import com.brisatra.api_client.UsersAPI;
import com.brisatra.modal.ServerResponse;
import com.brisatra.utils.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A tapped notification opens the chat, the push token, the web API calls. */
public class PushAndApiTest extends StandInTest {

    @Test
    public void tappedNotificationOpensTheChat() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent intent = tap(new JSONObject().put("userId", me).put("username", "chatbox_" + me).put("adsId", "0")
                .put("target", "chatbox_43").put("senderId", "43").put("displayName", "Carol").put("language", "en"));
        assertEquals(ChatBoxActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // drops any screens already in that task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertEquals("chatbox_43", intent.getStringExtra("target"));
        open(intent);
        idleUntil("shop name", () -> text(R.id.display_name).equals("Carol"));
    }

    @Test
    public void notificationWithoutDataGivesEmptyExtras() throws Exception {
        // A notification without additional data still yields every extra as an empty string, not
        // null.
        Intent intent = tap(null);
        for (String extra : new String[]{"userId", "username", "adsId", "target", "senderId", "displayName", "language"}) {
            assertEquals(extra, "", intent.getStringExtra(extra));
        }
    }

    private static String tokens() throws Exception {
        try (InputStream in = new URL(Config.HOME_URL + "/stand-in/tokens").openStream()) {
            // The \A delimiter makes the scanner return the whole body as one token.
            return new Scanner(in).useDelimiter("\\A").next();
        }
    }

    @Test
    public void knownPushTokenReachesTheChatServer() throws Exception {
        // Config.token is static and shared by all tests, so it is reset in finally.
        Config.token = "push-" + me;
        try {
            open("chatbox_42", "0");
            idleUntil("token kept", () -> {
                try {
                    // The record maps each token to its user id; until this pair appears, and on
                    // any failed fetch, the wait goes on.
                    return tokens().contains("\"push-" + me + "\":\"" + me + "\"");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            Config.token = "";
        }
    }

    @Test
    public void emptyPushTokenIsNotSent() throws Exception {
        peer("42");
        open("chatbox_42", "0");
        // "ping direct", answered by online, follows where "add token" would go
        idleUntil("online", () -> text(R.id.status_online).equals(activity.getString(R.string.status_online)));
        // With Config.token empty, no token is recorded for this user.
        assertFalse(tokens().contains(":\"" + me + "\""));
    }

    @Test
    public void socialSignInAndTokenRegistration() throws Exception {
        AuthenService auth = ApiClient.shared.getClient().create(AuthenService.class);
        // A social sign-in with a provider id answers response 1.
        ServerResponse known = auth.social("google", "id-" + me, "Ann", "ann@mail.example", "", "push-" + me).execute().body();
        assertEquals(1, known.getResponse());
        // An empty provider id answers 0 along with an error.
        ServerResponse missing = auth.social("google", "", "Ann", "ann@mail.example", "", "").execute().body();
        assertEquals(0, missing.getResponse());
        assertNotNull(missing.getError());

        UsersAPI users = ApiClient.shared.getClient().create(UsersAPI.class);
        // addToken with the add_token action stores the web token on the server.
        assertTrue(users.addToken("add_token", "web-" + me).execute().isSuccessful());
        assertTrue(tokens().contains("\"web-" + me + "\""));
    }
}
