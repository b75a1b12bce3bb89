/*
 * Base for sounds with two flags, play and run, each forwarded to a subclass hook only when its
 * value actually changes. The play flag starts true, so a first setPlay(true) does not call
 * doPlay. dispose delegates straight to doDispose.
 */
package app.sound;

public abstract class BaseSound {
    private boolean isPlay;
    private boolean isRun;

    private final SoundManager soundManager;

    public final void dispose() {
        this.doDispose();
    }

    public abstract void doDispose();

    public abstract void doPlay(boolean play);

    public abstract void doRun(boolean run);

    public final SoundManager getSoundManager() {
        return this.soundManager;
    }

    public final boolean isPlay() {
        return this.isPlay;
    }

    public final boolean isRun() {
        return this.isRun;
    }

    public final void setPlay(boolean isPlay) {
        if (this.isPlay == isPlay) {
            return;
        }

        this.isPlay = isPlay;
        this.doPlay(isPlay);
    }

    public final void setRun(boolean isRun) {
        if (this.isRun == isRun) {
            return;
        }

        this.isRun = isRun;
        this.doRun(isRun);
    }

    public BaseSound(SoundManager soundManager) {
        this.soundManager = soundManager;
        this.isPlay = true;
    }
}
