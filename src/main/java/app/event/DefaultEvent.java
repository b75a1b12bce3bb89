/*
 * An Event subclass that adds no fields or behavior of its own.
 */
package app.event;

import rs.lib.mp.x.Event;

public class DefaultEvent extends Event {
}
