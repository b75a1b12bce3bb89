/*
 * Declares an empty final class that has no members or behavior.
 */
package yo.host;

public final class Placeholder {
}
