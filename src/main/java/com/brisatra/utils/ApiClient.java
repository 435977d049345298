package com.brisatra.utils;

import com.brisatra.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit for the web API at HOME_URL, shared by every screen.
 */
public class ApiClient {
    public static final ApiClient shared = new ApiClient();

    private final Retrofit client = new Retrofit.Builder()
            .baseUrl(Config.HOME_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    public Retrofit getClient() {
        return client;
    }
}
