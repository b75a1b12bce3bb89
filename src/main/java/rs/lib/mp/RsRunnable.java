package rs.lib.mp;

/**
 * The parameterless callback (Task2) under the name that most of its callers use.
 */
public interface RsRunnable extends Task2 {
}
