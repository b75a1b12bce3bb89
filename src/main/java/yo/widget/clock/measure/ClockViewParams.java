package yo.widget.clock.measure;

/**
 * Pair of fitted layouts for the time text and its AM/PM suffix; amPm is null only where the
 * caller passes null.
 */
public class ClockViewParams {
	public final TextLayoutParams timeParams;
	public final TextLayoutParams amPm;

	public ClockViewParams(TextLayoutParams textLayoutParams, TextLayoutParams amPmParams) {
		this.timeParams = textLayoutParams;
		this.amPm = amPmParams;
	}

	@Override
	public String toString() {
		return "timeParams=" + timeParams + ", amPm=" + amPm;
	}
}
