/*
 * Holds a fragment and a time-line seek bar; when invoked, it asks the fragment to update its
 * weather cells for that bar and returns null.
 */
package yo.radar;

import kotlin.jvm.functions.Function0;

import yo.radar.view.TimeLineSeekBar;

public final class SeekBarUpdateAction implements Function0 {
    public final RadarFragment radar;
    public final TimeLineSeekBar timeBar;

    public SeekBarUpdateAction(RadarFragment radarFragment, TimeLineSeekBar timeLineSeekBar) {
        this.radar = radarFragment;
        this.timeBar = timeLineSeekBar;
    }

    @Override
    public final Object invoke() {
        this.radar.updateWeatherCells(timeBar);
        return null;
    }
}
