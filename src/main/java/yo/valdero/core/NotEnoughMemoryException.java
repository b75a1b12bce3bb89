/*
 * Checked IOException subtype that carries only a message.
 */
package yo.valdero.core;

import java.io.IOException;

public class NotEnoughMemoryException extends IOException {

    public NotEnoughMemoryException(String message) {
        super(message);
    }
}
