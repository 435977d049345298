/*
 * Gson model for a listing's details, with getters that turn stored relative paths into full
 * addresses. getImageAds takes the first comma-separated entry of preload_images, drops its first
 * character and adds RESOURCE_PATH in front. If no usable entry exists, it returns the placeholder
 * image instead. getUrlAdsMobile adds HOME_URL and a "/#!" route prefix in front of the stored
 * value.
 */
package com.brisatra.modal;

import com.brisatra.Config;
import com.google.gson.annotations.SerializedName;

public class DB_DetailListing {

    /**
     * The owner object is read from the JSON key current_user.
     */
    @SerializedName("current_user")
    private DB_User owner;

    @SerializedName("preload_images")
    private String preload_images;

    @SerializedName("title")
    private String title;

    @SerializedName("price")
    private String price;

    @SerializedName("price_curr")
    private String price_curr;

    @SerializedName("date_added")
    private String date_added;

    @SerializedName("urlAds")
    private String urlAds;

    @SerializedName("urlAds_mobile")
    private String urlAdsMobile;

    @SerializedName("id")
    private String id;

    public String getImageAds(){
        if(preload_images!=null && !preload_images.isEmpty()){
            String[] images = preload_images.split(",");
            // This check is needed because a string made only of commas, such as ",", splits into
            // an empty array.
            if(images.length>0){
                String image = images[0];
                // The entry must be longer than one character so that something is left after
                // dropping the first one. For example, "/a.jpg,/b.jpg" gives RESOURCE_PATH +
                // "a.jpg".
                if(image.length()>1){
                    return Config.RESOURCE_PATH + image.substring(1);
                }
            }
        }
        return Config.RESOURCE_PATH + "images/no-img.png" ;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
    public String getPriceCurrency() {
        return price_curr;
    }

    public String getDate() {
        return date_added;
    }

    public DB_User getOwner() {return owner;}

    public String getUrlAds() {
        return urlAds;
    }

    public String getUrlAdsMobile() {
        return Config.HOME_URL + "/#!" + urlAdsMobile;
    }

    public String getId() {
        return id;
    }
}
