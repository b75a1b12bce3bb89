/*
 * Plays a looping airport ambient track for the landscape through a sound context built on the
 * stage model's sound manager. start subscribes to stage model changes and sets the initial
 * playback state. After that, full, weather or astronomy changes refresh the player and tick the
 * context's timer queue. dispose releases the context and unsubscribes.
 */
package app.landscape.windsock;

import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import app.sound.MusicPlayer;
import app.sound.SoundManager;
import app.core.timer.TimerQueue;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.sound.UniversalSoundContext;

public class LandscapeSound {
    private UniversalSoundContext soundContext;
    private YoStageModel stageModel;
    private MusicPlayer ambientSound;

    public LandscapeSound(YoStageModel stageModel) {
        SoundManager sm = stageModel.soundManager;
        soundContext = new UniversalSoundContext(sm, stageModel);
        // Each instance owns its own timer queue, which is ticked on every refresh in
        // updateVolume.
        soundContext.timerQueue = new TimerQueue();
        this.stageModel = stageModel;

        MusicPlayer ambient = new MusicPlayer(sm, "yolib/airport_ambient_loop_1");
        ambient.setLooping(true);
        ambientSound = ambient;

        soundContext.add(ambientSound);
    }

    private void updateVolume() {
        float ambientVolume = 1;

        boolean playing = !Float.isNaN(ambientVolume);
        ambientSound.setPlaying(playing);
        if (playing) {
            ambientSound.setVolume(1.6f);
        }

        soundContext.timerQueue.tick();
    }

    public void dispose() {
        soundContext.dispose();
        soundContext = null;
        stageModel.onChange.removeListener(stageListener);
    }

    public void setPlay(boolean play) {
       soundContext.setPlay(play);
    }

    /**
     * After dispose has cleared the context, this returns without subscribing.
     */
    public void start() {
        if (soundContext == null) {
            return;
        }
        stageModel.onChange.addListener(stageListener);
        updateVolume();
    }

    private void onStageChange(Event e) {
        YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
        // A delta marked all or weather triggers a refresh; otherwise only an astro change in the
        // moment delta does, and every other change is ignored.
        if (delta.all || delta.weather) {
            updateVolume();
        } else {
            MomentModelDelta momentModelDelta = delta.momentModelDelta;
            if (momentModelDelta != null) {
                if (momentModelDelta.astro) {
                    updateVolume();
                    return;
                }
            }
        }
    }

    /**
     * Kept in a field so that dispose removes the same listener instance that start added.
     */
    private EventListener<Event> stageListener = event -> {
        onStageChange(event);
    };
}
