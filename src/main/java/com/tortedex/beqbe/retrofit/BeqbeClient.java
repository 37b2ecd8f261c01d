package com.tortedex.beqbe.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's API, relative to ApiFactory's base URL. The auth token travels in the X-Auth-Token
 * header (a null token sends none), the group and the paging in the query.
 */
public interface BeqbeClient {
    String TOKEN = "X-Auth-Token";

    @POST("api/users")
    Call<JsonElement> registerUser(@Body JsonObject body);

    @FormUrlEncoded
    @POST("api/sessions")
    Call<User> loginUser(@Field("email") String email, @Field("password") String password, @Field("invite_code") String inviteCode);

    @POST("api/sessions/social")
    Call<JsonElement> loginUserFB(@Body User user);

    @DELETE("api/sessions")
    Call<Void> closeSession(@Header(TOKEN) String token);

    @POST("api/passwords")
    Call<Void> recoverPassword(@Body JsonObject body);

    @PUT("api/users/me")
    Call<User> updateProfileUser(@Header(TOKEN) String token, @Body JsonObject body);

    @GET("api/business")
    Call<JsonElement> getBussines(@Header(TOKEN) String token, @Query("group") String group);

    @POST("api/devices")
    Call<JsonElement> sendFCMToken(@Header(TOKEN) String token, @Body JsonObject body);

    @HTTP(method = "DELETE", path = "api/devices", hasBody = true)
    Call<Void> deleteFCMToken(@Body JsonObject body, @Header(TOKEN) String token);

    @POST("api/links")
    Call<JsonElement> updateProfileLink(@Header(TOKEN) String token, @Body Link link);

    @DELETE("api/links/{id}")
    Call<Void> deleteProfLink(@Path("id") int linkId, @Header(TOKEN) String token);

    @GET("api/profiles/{id}")
    Call<JsonElement> getProfileJson(@Path("id") int id, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/profiles/slug/{slug}")
    Call<JsonElement> getProfileBySlugJson(@Path("slug") String slug, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/users/{id}/boxes")
    Call<JsonElement> getBoxesJson(@Path("id") int id, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/users/{id}/creations")
    Call<JsonElement> getCreationsJson(@Path("id") int id, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/boxes/{id}/creations")
    Call<JsonElement> getCreationsFromBox(@Path("id") int boxId, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/users/{id}/followers")
    Call<JsonElement> getFollowers(@Path("id") int id, @Header(TOKEN) String token, @Query("page") int page, @Query("group") String group);

    @GET("api/users/{id}/followed")
    Call<JsonElement> getFollowed(@Path("id") int id, @Header(TOKEN) String token, @Query("page") int page, @Query("group") String group);

    @POST("api/users/{id}/follow")
    Call<Void> followUser(@Path("id") int id, @Header(TOKEN) String token);

    @DELETE("api/users/{id}/follow")
    Call<Void> unFollowUser(@Path("id") int id, @Header(TOKEN) String token);

    @GET("api/contacts")
    Call<JsonElement> getBeqbeContacts(@Header(TOKEN) String token, @Query("page") int page, @Query("per_page") int perPage, @Query("group") String group);

    @GET("api/contacts/check")
    Call<JsonElement> checkFriends(@Header(TOKEN) String token, @Query("emails") String emails);

    @FormUrlEncoded
    @POST("api/invitations")
    Call<Void> inviteFriends(@Header(TOKEN) String token, @Field("emails") String emails);

    @GET("api/conversations")
    Call<JsonElement> getConversations(@Header(TOKEN) String token, @Query("page") int page, @Query("per_page") int perPage, @Query("group") String group);

    @GET("api/conversations/{user}/messages")
    Call<JsonElement> getMessages(@Path("user") int userId, @Header(TOKEN) String token, @Query("group") String group);

    @POST("api/messages")
    Call<Void> createMessage(@Header(TOKEN) String token, @Body JsonObject body);

    @PUT("api/messages/{id}/read")
    Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header(TOKEN) String token, @Query("group") String group);

    @PUT("api/messages/{id}/read")
    Call<JsonElement> markMessageAsRead(@Path("id") int msgId, @Header(TOKEN) String token, @Query("user_id") int userId, @Query("group") String group);

    @GET("api/alerts")
    Call<JsonElement> getAlerts(@Header(TOKEN) String token, @Query("page") int page, @Query("per_page") int perPage, @Query("group") String group);

    @GET("api/categories")
    Call<Categories> getCategories(@Query("group") String group);

    @GET("api/grid")
    Call<JsonElement> getGridCubes(@Header(TOKEN) String token, @Query("group") String group, @Query("lang") String language);

    @GET("api/grid")
    Call<JsonElement> getGridCubesWithoutAuth(@Query("group") String group, @Query("lang") String language);

    @GET("api/categories/{id}/grid")
    Call<JsonElement> getGridCubesByCategory(@Path("id") int catId, @Header(TOKEN) String token, @Query("group") String group, @Query("lang") String language, @Query("page") int page);

    @GET("api/categories/{id}/grid")
    Call<JsonElement> getGridCubesByCategoryWithoutAuth(@Path("id") int catId, @Query("group") String group, @Query("lang") String language, @Query("page") int page);

    @GET("api/agenda")
    Call<JsonElement> getAgenda(@Header(TOKEN) String token, @Query("group") String group, @Query("per_page") int perPage);

    @GET("api/agenda")
    Call<JsonElement> getAgendaFrom(@Header(TOKEN) String token, @Query("group") String group, @Query("from") String from, @Query("per_page") int perPage);

    @GET("api/search")
    Call<JsonElement> doSearch(@Query("page") int page, @Query("q") String term, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/search")
    Call<JsonElement> doSearch(@Query("page") int page, @Query("q") String term, @Query("group") String group);

    @GET("api/qubes/{id}")
    Call<JsonElement> getQubeByIdJson(@Path("id") int id, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/qubes/slug/{slug}")
    Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Header(TOKEN) String token, @Query("group") String group);

    @GET("api/qubes/slug/{slug}")
    Call<JsonElement> getQubeBySlugJson(@Path("slug") String slug, @Query("group") String group);

    @PUT("api/qubes/{id}")
    Call<Void> updateCube(@Path("id") int id, @Body JsonObject body, @Header(TOKEN) String token);

    @PUT("api/qubes/{id}")
    Call<Void> updateProfileCube(@Path("id") int id, @Header(TOKEN) String token, @Body JsonObject body);

    @POST("api/qubes/{id}/comments")
    Call<Void> sendComment(@Path("id") int cubeId, @Body JsonObject body, @Header(TOKEN) String token);

    @POST("api/library_records")
    Call<JsonElement> addToLibrary(@Header(TOKEN) String token, @Body JsonObject body);

    @DELETE("api/library_records/{id}")
    Call<Void> deleteFromLibrary(@Path("id") int cubeId, @Header(TOKEN) String token);

    @POST("api/shares")
    Call<JsonElement> sendShare(@Header(TOKEN) String token, @Body JsonObject body);

    @POST("api/assets")
    Call<JsonElement> createAsset(@Body JsonObject body, @Header(TOKEN) String token);

    @GET("api/ingredients/{id}/webinar")
    Call<JsonElement> getGoToWebinarUrl(@Path("id") String ingredientId, @Header(TOKEN) String token);
}
