/*
 * Event that carries an untyped delta payload alongside its type.
 */
package rs.lib.mp.x;

public final class DeltaEvent extends Event {
	public Object delta;

	public DeltaEvent(String type, Object delta) {
		super(type);
		this.delta = delta;
	}
}
