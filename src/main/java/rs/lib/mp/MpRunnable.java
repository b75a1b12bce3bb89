package rs.lib.mp;

/**
 * The parameterless callback (Task2) as a base class, for callers that extend it.
 */
public abstract class MpRunnable implements Task2 {
}
