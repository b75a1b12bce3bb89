package kit.core.component;

/**
 * A platform component that the host's ComponentFactory makes.
 */
public interface Component {
}
