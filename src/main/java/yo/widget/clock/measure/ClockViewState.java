/*
 * Result of ClockViewParamsBuilder.buildParams for one widget render; hasDay means the am/pm label
 * is shown.
 */
package yo.widget.clock.measure;

public class ClockViewState {
	public boolean flag;
	public boolean hasDay;
	public boolean hasAlarm;
	public String timeZone;
	public String alarmText;
	public int dateTextSize;
	public String dateFormat;
	public ClockViewParams clockParams;
}
