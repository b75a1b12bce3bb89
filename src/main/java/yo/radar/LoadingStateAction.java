/*
 * A no-argument callback that puts the seek bar it was built with into the loading state through
 * RadarSetupListener and returns null.
 */
package yo.radar;

import kotlin.jvm.functions.Function0;

import yo.radar.view.TimeLineSeekBar;

public final class LoadingStateAction implements Function0 {
    public final TimeLineSeekBar seekBar;

    public LoadingStateAction(TimeLineSeekBar timeLineSeekBar) {
        this.seekBar = timeLineSeekBar;
    }

    @Override
    public final Object invoke() {
        RadarSetupListener.showLoadingState(this.seekBar);
        return null;
    }
}
