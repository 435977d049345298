/*
 * Retrofit interface that posts an action and a token as form fields. The reply body is thrown
 * away, because the call type is Void.
 */
package com.brisatra.api_client;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UsersAPI {

    @FormUrlEncoded
    @POST("/ajax.php")
    Call<Void> addToken(@Field("action") String action,
                        @Field("token") String token);

}
