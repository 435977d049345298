/*
 * Gson model for a listing owner. getAvatar builds the avatar address under the uploads/avatar
 * folder of RESOURCE_PATH, and returns displayName instead when no avatar is stored.
 */
package com.brisatra.modal;

import com.brisatra.Config;
import com.google.gson.annotations.SerializedName;

public class DB_User {

    @SerializedName("avatar")
    private String avatar;

    @SerializedName("userId")
    private String userId;

    @SerializedName("displayName")
    private String displayName;

    public String getAvatar(){
        if(avatar!=null && avatar.length()>0){
            return Config.RESOURCE_PATH + "uploads/avatar/" + avatar;
        }
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() { return userId;}

}
