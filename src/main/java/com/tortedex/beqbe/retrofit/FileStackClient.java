/*
 * Single upload call to the file host: the file name goes in the query, the file as the raw body,
 * and the mime type once more as a Content-Type header.
 */
package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The file host's API, relative to ApiFactory2's base URL. An upload answers {"url": ".../<fileId>"}.
 */
public interface FileStackClient {
    @POST("api/store")
    Call<JsonElement> uploadFileBqb(@Query("filename") String fileName, @Body RequestBody file, @Header("Content-Type") String mime);
}
