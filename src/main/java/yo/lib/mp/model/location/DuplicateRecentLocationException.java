/*
 * Checked exception with no fields or constructors of its own, so it carries no message and is
 * told apart only by its type.
 */
package yo.lib.mp.model.location;

public final class DuplicateRecentLocationException extends Exception {
}
