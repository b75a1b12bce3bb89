package yo.comments.google.auth;

import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.d.q;
import kotlin.z.d.r;

import kotlinx.serialization.r.d_2;

/** Settings for the Json instance used by the Google web client. */
final class JsonConfigurer extends r implements l_2 {
	public static final JsonConfigurer INSTANCE = new JsonConfigurer();
	
	/**
	 * Turns on two flags of the Json builder for every response this client parses.
	 */
	public final void invoke(d_2 builder) {
		q.f(builder, "$receiver");
		builder.d(true);
		builder.f(true);
	}
	
	@Override
	public Object invoke(Object arg) {
		this.invoke((d_2) arg);
		// Returns Unit because this is the function-object form of the Kotlin lambda.
		return t.a;
	}
	
	JsonConfigurer() {
		super(1);
	}
}
