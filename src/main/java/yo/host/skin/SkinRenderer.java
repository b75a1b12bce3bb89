package yo.host.skin;

import yo.lib.gl.stage.YoStage;

/**
 * Owns a landscape stage and puts it to sleep: while any sleep request is held the stage does not
 * play (its clock and animations stand still). Requests are counted, and a release without a
 * request is ignored.
 */
public abstract class SkinRenderer {
    protected YoStage stage;
    private int sleepCount;

    public void requestSleep() {
        sleepCount++;
        if (sleepCount == 1) {
            applyPlay();
        }
    }

    public void releaseSleep() {
        if (sleepCount == 0) return;
        sleepCount--;
        if (sleepCount == 0) {
            applyPlay();
        }
    }

    /**
     * Plays the stage unless a sleep request is held; a stage made later picks this up then.
     */
    protected void applyPlay() {
        if (stage != null && !stage.isDisposed()) {
            stage.setPlay(sleepCount == 0);
        }
    }
}
