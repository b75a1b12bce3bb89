package yo.comments.google.auth;

import java.util.Map;

import retrofit2.a0.j_2;
import retrofit2.a0.o;
import retrofit2.d_2;

import yo.comments.google.api.model.TokenResponse;

public interface WebService {
	/**
	 * Resolved against the oauth2.googleapis.com base URL; headers are passed per call instead of
	 * being fixed here.
	 */
	@o("token")
	d_2<TokenResponse> postToken(@j_2 Map<String, String> headers, @retrofit2.a0.a String codeBody);
}
