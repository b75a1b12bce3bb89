/*
 * Configures the Json used for token responses: unknown keys are skipped instead of failing
 * decoding, and lenient mode accepts loosely formed JSON. The Object-typed invoke casts its
 * argument and returns Unit.
 */
package yo.comments.google.auth;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

/** Settings for the Json instance used by the Google web client. */
final class JsonConfigurer extends Lambda implements Function1 {
	public static final JsonConfigurer INSTANCE = new JsonConfigurer();
	
	public final void invoke(JsonBuilder builder) {
		Intrinsics.checkNotNullParameter(builder, "$receiver");
		builder.setIgnoreUnknownKeys(true);
		builder.setLenient(true);
	}
	
	@Override
	public Object invoke(Object arg) {
		this.invoke((JsonBuilder) arg);
		return Unit.INSTANCE;
	}
	
	JsonConfigurer() {
		super(1);
	}
}
