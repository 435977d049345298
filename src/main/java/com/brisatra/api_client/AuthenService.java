/*
 * Retrofit interface for social sign-in. It posts identity, name, email, picture and token as form
 * fields, sends auth as a URL query parameter, and decodes the reply into ServerResponse.
 */
package com.brisatra.api_client;

import com.brisatra.modal.ServerResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AuthenService {
    @FormUrlEncoded
    @POST("/modules/connect/easyauth.php")
    Call<ServerResponse> social(@Query("auth") String auth, @Field("identity") String identity, @Field("name") String name,
                                @Field("email") String email, @Field("picture") String picture, @Field("token") String token);
}
