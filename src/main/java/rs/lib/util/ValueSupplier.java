package rs.lib.util;

/**
 * Code run by pickWeighted for the chosen item; its result is returned to the caller.
 */
public interface ValueSupplier {
    Object run();
}
