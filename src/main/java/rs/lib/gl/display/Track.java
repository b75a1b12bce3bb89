package rs.lib.gl.display;

import app.gl.AnimatedBitmap;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

/**
 * Plays the frames of an AnimatedBitmap from startFrame to endFrame (-1 is the last frame) at fps
 * frames a second, backwards when endFrame lies before startFrame. The listener hears of each end
 * of the range: a looping track then starts over, any other stops on its last frame.
 */
public class Track {
    public interface TrackListener {
        void onEvent(Track track);
    }

    public TrackListener listener;
    private final AnimatedBitmap mc;
    private final MinuteTimer timer;
    private int startFrame = 0;
    private int endFrame = -1;
    private int frame;
    private boolean loop;
    private boolean play;

    private final EventListener<Event> tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            step();
        }
    };

    public Track(AnimatedBitmap mc) {
        this.mc = mc;
        this.timer = new MinuteTimer(1000 / 30);
        timer.onTick.addListener(tickListener);
    }

    public AnimatedBitmap getMc() {
        return mc;
    }

    public String getName() {
        return mc.name;
    }

    public void setFps(int fps) {
        timer.setDelay(fps <= 0 ? 1000 : 1000 / fps);
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setStartFrame(int frame) {
        startFrame = frame;
    }

    public void setEndFrame(int frame) {
        endFrame = frame;
    }

    private int getLastFrame() {
        int last = mc.getCount() - 1;
        return endFrame == -1 || endFrame > last ? last : endFrame;
    }

    public boolean isReversed() {
        return getLastFrame() < startFrame;
    }

    public void goToStart() {
        showFrame(startFrame);
    }

    public void goToEnd() {
        showFrame(getLastFrame());
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * Playing from the end of the range starts it over.
     */
    public void setPlay(boolean value) {
        if (play == value) {
            return;
        }
        play = value;
        if (value) {
            int last = getLastFrame();
            boolean reversed = isReversed();
            if (frame == last || (reversed ? frame > startFrame || frame < last : frame < startFrame || frame > last)) {
                goToStart();
            }
            timer.start();
        } else {
            timer.stop();
        }
    }

    private void step() {
        int last = getLastFrame();
        int next = frame + (isReversed() ? -1 : 1);
        if (frame != last) {
            showFrame(next);
            return;
        }
        // the last frame has been shown for a tick: the range is over
        if (loop) {
            showFrame(startFrame);
        } else {
            setPlay(false);
        }
        if (listener != null) {
            listener.onEvent(this);
        }
    }

    private void showFrame(int index) {
        frame = index;
        mc.gotoFrame(index);
    }

    public void dispose() {
        timer.stop();
        timer.onTick.removeListener(tickListener);
        listener = null;
    }
}
