/*
 * Produces typed Retrofit clients for the backend from one base address that is read at each call.
 * Every create builds a fresh Gson, OkHttp client and Retrofit instance, so clients share nothing
 * but the Cache passed in.
 */
package com.tortedex.beqbe.retrofit;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortedex.beqbe.deserializers.CubeDeserializer;
import com.tortedex.beqbe.deserializers.UserDeserializer;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the backend client. The backend's address is one setting: the system property
 * "beqbe.api.url", by default the stand-in server on this machine (stubs/server).
 */
public class ApiFactory {
    public static final String BASE_URL_PROPERTY = "beqbe.api.url";

    public static String baseUrl() {
        // Read again on every call, so setting the property changes clients created afterwards;
        // the value must end in "/" for Retrofit to accept it.
        return System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8089/");
    }

    /**
     * Answers typed as User or Cube are read by the app's deserializers; the cache keeps answers
     * for revalidation (an answer then comes back with a cacheResponse). Callbacks of enqueued
     * calls run on the main thread, as Retrofit does on a device, under Robolectric too.
     */
    public static <S> S create(Class<S> serviceClass, Cache cache) {
        // The two registered deserializers apply only to this Gson, so code that parses with a
        // plain Gson does not use them.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer())
                .registerTypeAdapter(Cube.class, new CubeDeserializer())
                .create();
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(new OkHttpClient.Builder().cache(cache).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build()
                .create(serviceClass);
    }
}
