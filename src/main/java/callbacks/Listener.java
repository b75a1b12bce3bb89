/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package callbacks;

public interface Listener {
}
