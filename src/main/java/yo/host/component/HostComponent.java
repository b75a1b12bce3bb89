package yo.host.component;

import kit.core.component.Component;

/**
 * The host's own platform component.
 */
public class HostComponent implements Component {
}
