/*
 * Handles a tapped push notification from the OneSignal SDK and opens ChatBoxActivity with the
 * notification's extra data. notificationOpened reads the payload's additional data, saves any url
 * value, and logs when a button was pressed. It then passes the data to startApp, or an empty
 * object if there is none. startApp copies seven known keys into string extras. The activity is
 * started from the Application context, not from an Activity.
 */
package com.brisatra;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    /**
     * Set again on each opened notification that carries additional data. A notification without
     * data leaves the earlier value in place.
     */
    String url = null;

    private Application application;

    public MyNotificationOpenedHandler(Application application) {
        this.application = application;
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        if (data != null) {
            try {
                // optString with a null fallback leaves url null when the payload has no "url"
                // key.
                url = data.optString("url", null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result.action.type == OSNotificationAction.ActionType.ActionTaken)
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        // The empty JSONObject fallback lets startApp read every key with optString, so a
        // notification without data still opens the chat with blank extras.
        startApp(data != null ? data : new JSONObject());
    }

    private void startApp(JSONObject data) {
        // open the chat box in a fresh task
        Intent intent = new Intent(application, ChatBoxActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each extra is always a String. A missing key becomes "" rather than null.
        intent.putExtra("userId", data.optString("userId", ""));
        intent.putExtra("username", data.optString("username", ""));
        intent.putExtra("adsId", data.optString("adsId", ""));
        intent.putExtra("target", data.optString("target", ""));
        intent.putExtra("senderId", data.optString("senderId", ""));
        intent.putExtra("displayName", data.optString("displayName", ""));
        intent.putExtra("language", data.optString("language", ""));
        application.startActivity(intent);
    }
}
