package app.rallelix.web;

import kotlin.t;
import kotlin.z.c.l_2;
import kotlin.z.d.q;
import kotlin.z.d.r;

/**
 * Builder block for the JSON format used by the converter.
 */
final class JsonConfigBlock extends r implements l_2 {
    public static final JsonConfigBlock INSTANCE = new JsonConfigBlock();

    @Override
    public Object invoke(Object obj) {
        invoke((kotlinx.serialization.r.d_2) obj);
        return t.a;
    }

    /**
     * Configures the JSON parser used by the Retrofit converter; both flags are set to true.
     */
    public final void invoke(kotlinx.serialization.r.d_2 builder) {
        q.f(builder, "$receiver");
        builder.d(true);
        builder.f(true);
    }

    JsonConfigBlock() {
        super(1);
    }
}
