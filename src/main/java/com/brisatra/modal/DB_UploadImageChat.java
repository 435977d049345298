package com.brisatra.modal;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the chat image upload: url is the stored file's path under RESOURCE_PATH.
 */
public class DB_UploadImageChat {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
