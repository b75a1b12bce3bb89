package yo.comments.google.auth;

import c.c.a.a.a.a.c_2;

import app.core.DebugLog;

import i.d0;
import i.v;

import java.util.Map;

import kotlin.v.f0;
import kotlin.z.d.q;

import kotlinx.serialization.r.l_2;

import retrofit2.t;
import retrofit2.u;
import retrofit2.z.b.k_2;

import rs.lib.mp.download.HttpClientHolder;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
	private final WebService webService;
	
	public GoogleWebClient() {
		// Builds the Json instance from JsonConfigurer's settings; the extra arguments select the
		// default base configuration.
		kotlinx.serialization.r.a json = l_2.b(null, JsonConfigurer.INSTANCE, 1, null);
		v mediaType = v.c("application/json");
		// Retrofit reuses the shared HTTP client; the scalars converter is added before the JSON
		// one so the String form body is sent as is rather than serialized as JSON.
		u retrofit = new u.b_2()
				.f(HttpClientHolder.getClient())
				.b("https://oauth2.googleapis.com/")
				.a(k_2.f()).a(c_2.a(json, mediaType))
				.d();
		Object obj = retrofit.b(WebService.class);
		q.e(obj, "retrofit.create(WebService::class.java)");
		this.webService = (WebService)obj;
	}
	
	/** Exchanges an authorization code for a token; returns null when the request fails or has no body. */
	public final TokenResponse requestToken(String clientId, String clientSecret, String code) {
		q.f(clientId, "clientId");
		q.f(clientSecret, "clientSecret");
		q.f(code, "code");
		String codeStr = "code=" + code;
		String clientIdStr = "client_id=" + clientId;
		String clientSecretStr = "client_secret=" + clientSecret;
		// Values are joined without URL encoding, so a code, id or secret containing '&', '=' or
		// '+' would corrupt the form body.
		String body = codeStr + "&" + clientIdStr + "&redirect_url=&grant_type=authorization_code&" + clientSecretStr;
		q.e(body, "sb.toString()");
		Map headers = f0.g(kotlin.q.a("Content-Type", "application/x-www-form-urlencoded"), kotlin.q.a("Accept", "application/json"));
		// Runs synchronously and blocks the calling thread; network errors propagate as exceptions
		// rather than returning null.
		t response = webService.postToken((Map) headers, body).execute();
		DebugLog.logTagged("GoogleWebClient", "token: reponse code=" + response.b());
		q.e(response, "response");
		// Any non-2xx status lands here; the error body is logged and then discarded.
		if (!response.e()) {
			d0 errorBody = response.d();
			if (errorBody != null) {
				DebugLog.logTagged("GoogleWebClient", "token: error " + errorBody.Z());
			}
			
			return null;
		} else {
			return (TokenResponse) response.a();
		}
	}
}
