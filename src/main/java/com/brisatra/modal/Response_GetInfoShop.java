/*
 * Gson wrapper for the shop-info reply. Response and error are kept as strings, and the shop
 * itself is read from the data key.
 */
package com.brisatra.modal;

import com.google.gson.annotations.SerializedName;

public class Response_GetInfoShop {
    @SerializedName("response")
    private String response;

    @SerializedName("error")
    private String error;

    @SerializedName("data")
    private DB_Shop shop;

    public String getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }

    public DB_Shop getShop() {
        return shop;
    }
}
