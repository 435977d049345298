/*
 * Retrofit GET on the shared info endpoint that fetches one listing by type and id. The reply is
 * decoded into DB_DetailListing.
 */
package com.brisatra.api_client;

import com.brisatra.modal.DB_DetailListing;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PullListing {
    @GET("/include/get_info.php")
    Call<DB_DetailListing> detailListing(@Query("type") String type, @Query("id") String id, @Query("json") String json, @Query("target") String target);
}
