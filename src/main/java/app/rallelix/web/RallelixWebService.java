package app.rallelix.web;

import i.d0;

import retrofit2.a0.f_2;
import retrofit2.a0.i_2;
import retrofit2.a0.o;
import retrofit2.a0.s;
import retrofit2.a0.t;
import retrofit2.a0.w;

import rs.weather.radar.rallelix.model.AuthenticationData;
import rs.weather.radar.rallelix.model.CapabilitiesData;

public interface RallelixWebService {

    /**
     * Credentials are sent as query parameters.
     */
    @o("authorize/token")
    retrofit2.d_2<AuthenticationData> authorize(@t("user") String login, @t("password") String password);

    @f_2("api/v1/capabilities")
    retrofit2.d_2<CapabilitiesData> getCapabilities(@i_2("Authorization") String authHeader);

    /**
     * Streaming response, so the tile body is read only when consumed.
     */
    @f_2("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @w
    retrofit2.d_2<d0> getTileImage(@s("z") int zoom, @s("x") int cellX, @s("y") int cellY, @s("time") String requestTimeString, @s("id") int id, @i_2("Authorization") String authHeaderValue);

}
