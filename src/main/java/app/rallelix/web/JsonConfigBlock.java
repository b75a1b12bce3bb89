/*
 * Configuration lambda passed to the Json factory in the web client; it makes parsing ignore
 * unknown keys and accept lenient input.
 */
package app.rallelix.web;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Builder block for the JSON format used by the converter.
 */
final class JsonConfigBlock extends Lambda implements Function1 {
    public static final JsonConfigBlock INSTANCE = new JsonConfigBlock();

    /**
     * Generic entry point: casts the argument to the builder type and returns Unit, as a
     * one-argument function must.
     */
    @Override
    public Object invoke(Object builder) {
        invoke((kotlinx.serialization.json.JsonBuilder) builder);
        return Unit.INSTANCE;
    }

    public final void invoke(kotlinx.serialization.json.JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setIgnoreUnknownKeys(true);
        builder.setLenient(true);
    }

    JsonConfigBlock() {
        // Declares an arity of one to the Lambda base.
        super(1);
    }
}
