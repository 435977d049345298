/*
 * Retrofit GET on the same info endpoint as PullListing, sent without target. The reply is decoded
 * into the Response_GetInfoShop wrapper.
 */
package com.brisatra.api_client;

import com.brisatra.modal.Response_GetInfoShop;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PullShop {
    @GET("/include/get_info.php")
    Call<Response_GetInfoShop> detailShop(@Query("type") String type, @Query("id") String id, @Query("json") String json);
}
