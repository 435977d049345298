/*
 * Gson model for shop info. Its image getters turn stored file names into full addresses under
 * RESOURCE_PATH, and fall back to a name when no file is stored.
 */
package com.brisatra.modal;

import com.brisatra.Config;
import com.google.gson.annotations.SerializedName;

public class DB_Shop {

    @SerializedName("user_avatar")
    private String userAvatar;

    @SerializedName("shop_logo")
    private String shopLogo;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("shop_name")
    private String shopName;

    @SerializedName("shop_contact")
    private String shopContact;

    @SerializedName("shop_category")
    private String shopCategory;

    /**
     * If no avatar file is stored, this returns the display name instead of an address, so callers
     * get text rather than a URL.
     */
    public String getUserAvatar(){
        if(userAvatar!=null && userAvatar.length()>0){
            return Config.RESOURCE_PATH + "uploads/avatar/" + userAvatar;
        }
        return displayName;
    }

    /**
     * Same fallback: a null or empty logo gives back the shop name.
     */
    public String getShopLogo() {
        if(shopLogo!=null && shopLogo.length()>0){
            return  Config.RESOURCE_PATH + "uploads/store_logo/" + shopLogo;
        }
        return shopName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShopName() { return shopName; }
}
