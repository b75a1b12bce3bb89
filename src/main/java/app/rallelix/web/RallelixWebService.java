/*
 * Retrofit declarations of the three service endpoints, with relative paths resolved against the
 * base URL given to the Retrofit builder.
 */
package app.rallelix.web;

import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

public interface RallelixWebService {

    /**
     * Credentials are sent as form fields in the request body, not in the URL.
     */
    @FormUrlEncoded
    @POST("authorize/token")
    retrofit2.Call<AuthenticationData> authorize(@Field("user") String login, @Field("password") String password);

    /**
     * The bearer value built by the session goes in the Authorization header.
     */
    @GET("api/v1/capabilities")
    retrofit2.Call<CapabilitiesData> getCapabilities(@Header("Authorization") String authHeader);

    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    retrofit2.Call<ResponseBody> getTileImage(@Path("z") int zoom, @Path("x") int cellX, @Path("y") int cellY, @Path("time") String requestTimeString, @Path("id") int id, @Header("Authorization") String authHeaderValue);

}
