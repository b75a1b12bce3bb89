/*
 * Abstract supplier of input streams that subclasses open on demand.
 */
package yo.valdero.core.source;

import java.io.IOException;
import java.io.InputStream;

public abstract class InputSource {

    public abstract InputStream openStream() throws IOException;
}
