/*
 * Builds clients for the file host, whose base is the backend base followed by "files/", so the
 * backend base must end in "/" for the result to be a proper path. These clients get no cache and
 * a plain Gson.
 */
package com.tortedex.beqbe.retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the file host client. The file host lives under "files/" of the backend's address
 * (ApiFactory.baseUrl()).
 */
public class ApiFactory2 {
    public static String baseUrl() {
        return ApiFactory.baseUrl() + "files/";
    }

    public static <S> S create(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceClass);
    }
}
