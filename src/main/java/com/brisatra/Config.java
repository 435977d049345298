/*
 * Holds the app's shared settings: the server and resource base addresses, feature switches,
 * thresholds for the rating prompts, and ad settings. Every member is static. All of them are
 * final except token, so token is the only value code can change at run time, and any change is
 * seen by every reader in the process.
 */
package com.brisatra;

public class Config {
    public static final String HOST = "m.marketplace.example";
    public static final String HOME_URL = "https://" + HOST;
    /**
     * Same host as HOME_URL, but on port 3000.
     */
    public static final String HOME_CHAT = "https://" + HOST + ":3000";
    public static final String RESOURCE_PATH = "https://cdn.marketplace.example/";
    public static final String GOOGLE_AUTHEN_SCOPES = "https://www.googleapis.com/auth/plus.login";

    public static final boolean PUSH_ENABLED = true;
    public static final boolean PUSH_ENHANCE_WEBVIEW_URL = false;
    public static final boolean PUSH_RELOAD_ON_USERID = false;

    public static final boolean USE_LOCAL_HTML_FOLDER = false;

    public static final boolean IS_DEEP_LINKING_ENABLED = true;

    public static final boolean OPEN_EXTERNAL_URLS_IN_ANOTHER_BROWSER = false;

    public static final String USER_AGENT = "";

    public static final boolean CLEAR_CACHE_ON_STARTUP = false;
    // rating config
    public static final String FACEBOOK_URL = "https://www.facebook.com/ExamplePage/";
    public static final int RATE_LAUNCHES_UNTIL_PROMPT = 3;
    public static final int FACEBOOK_LAUNCHES_UNTIL_PROMPT = 4;
    public static final int RATE_DAYS_UNTIL_PROMPT = 3;
    public static final int FACEBOOK_DAYS_UNTIL_PROMPT = 2;

    // GoogleAds
    public static final boolean showFullScreenAd = false;
    public static final boolean showBannerAd = false;
    public static final int showadAfterX = 5;
    /**
     * Not final, so any class can write it. It is a single static value, shared by every reader.
     */
    public static String token = "";
}
