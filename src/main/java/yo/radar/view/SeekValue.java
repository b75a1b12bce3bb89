/*
 * One selectable point on the time line: a timestamp, its fractional seek-bar position, a display
 * label and a highlight flag.
 */
package yo.radar.view;

public class SeekValue {
    public final float progress;
    public String label;
    public boolean highlighted;
    public final long time;

    public SeekValue(String label, boolean highlighted, long time, float progress) {
        this.label = label;
        this.highlighted = highlighted;
        this.time = time;
        this.progress = progress;
    }
}
