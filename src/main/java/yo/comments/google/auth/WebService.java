/*
 * Declares a POST to the token path under the client's base URL, carrying caller-given headers and
 * a raw string body.
 */
package yo.comments.google.auth;

import java.util.Map;

import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.Call;

import yo.comments.google.api.model.TokenResponse;

public interface WebService {
	@POST("token")
	Call<TokenResponse> postToken(@HeaderMap Map<String, String> headers, @retrofit2.http.Body String codeBody);
}
