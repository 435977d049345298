/*
 * Retrofit interface that uploads a chat image as a multipart request made of an action part and
 * the image part. The reply is decoded into DB_UploadImageChat.
 */
package com.brisatra.api_client;

import com.brisatra.modal.DB_UploadImageChat;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface FileUploadService {
    @Multipart
    @POST("/imagePicker/upload-image-chatbox.php")
    Call<DB_UploadImageChat> uploadImageChat(@Part("action") RequestBody action, @Part MultipartBody.Part image);

}
