/*
 * Exchanges an OAuth authorization code for tokens at Google's OAuth 2.0 token endpoint. The
 * constructor builds one Retrofit WebService over the shared OkHttp client. It uses a scalars
 * converter for the plain string request body and a lenient kotlinx JSON converter for the
 * TokenResponse. Each requestToken call then makes one blocking request.
 */
package yo.comments.google.auth;

import com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import app.core.DebugLog;

import okhttp3.ResponseBody;
import okhttp3.MediaType;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonKt;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rs.lib.mp.download.HttpClientHolder;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
	private final WebService webService;
	
	public GoogleWebClient() {
		kotlinx.serialization.json.Json json = JsonKt.Json(kotlinx.serialization.json.Json.Default, JsonConfigurer.INSTANCE);
		MediaType mediaType = MediaType.get("application/json");
		Retrofit retrofit = new Retrofit.Builder()
				.client(HttpClientHolder.getClient())
				.baseUrl("https://oauth2.googleapis.com/")
				.addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType))
				.build();
		WebService webService = retrofit.create(WebService.class);
		Intrinsics.checkNotNullExpressionValue(webService, "retrofit.create(WebService::class.java)");
		this.webService = webService;
	}
	
	/** Exchanges an authorization code for a token; returns null when the request fails or has no body. */
	public final TokenResponse requestToken(String clientId, String clientSecret, String code) throws java.io.IOException {
		Intrinsics.checkNotNullParameter(clientId, "clientId");
		Intrinsics.checkNotNullParameter(clientSecret, "clientSecret");
		Intrinsics.checkNotNullParameter(code, "code");
		String codeStr = "code=" + code;
		String clientIdStr = "client_id=" + clientId;
		String clientSecretStr = "client_secret=" + clientSecret;
		// Yields
		// code=...&client_id=...&redirect_url=&grant_type=authorization_code&client_secret=...,
		// with the values inserted as given.
		String body = codeStr + "&" + clientIdStr + "&redirect_url=&grant_type=authorization_code&" + clientSecretStr;
		Intrinsics.checkNotNullExpressionValue(body, "sb.toString()");
		// Retrofit uses a Content-Type header as the request body's type, so the body goes out as
		// form data rather than plain text.
		Map headers = MapsKt.mapOf(kotlin.TuplesKt.to("Content-Type", "application/x-www-form-urlencoded"), kotlin.TuplesKt.to("Accept", "application/json"));
		// execute() blocks the calling thread, and a network failure surfaces as IOException from
		// this call.
		Response response = webService.postToken(headers, body).execute();
		DebugLog.logTagged("GoogleWebClient", "token: reponse code=" + response.code());
		Intrinsics.checkNotNullExpressionValue(response, "response");
		if (!response.isSuccessful()) {
			ResponseBody errorBody = response.errorBody();
			if (errorBody != null) {
				DebugLog.logTagged("GoogleWebClient", "token: error " + errorBody.string());
			}
			
			return null;
		} else {
			return (TokenResponse) response.body();
		}
	}
}
