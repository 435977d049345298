/*
 * Gson model for the sign-in reply: a numeric response code and an error message. If the response
 * key is missing, the code stays at 0.
 */
package com.brisatra.modal;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {
    @SerializedName("response")
    private int response;

    @SerializedName("error")
    private String error;

    public int getResponse() {
        return response;
    }

    public String getError() {
        return error;
    }
}
