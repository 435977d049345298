package com.brisatra;

import android.app.Application;

import com.onesignal.OneSignal;

/**
 * Starts push: taps on notifications go to MyNotificationOpenedHandler, and OneSignal's user id
 * becomes Config.token, which the chat sends to the server.
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Config.PUSH_ENABLED) {
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(new MyNotificationOpenedHandler(this))
                    .init();
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    Config.token = userId;
                }
            });
        }
    }
}
