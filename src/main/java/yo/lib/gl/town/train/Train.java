/*
 * Moves a locomotive with its attached vans across the landscape, driven by tick. In state 0 the
 * train eases its speed toward a target speed, moves, leaves once the whole train is past a
 * border, and plays a wheel knock every 2 s. Tapping a moving train brakes it, and it restarts
 * after manualStopTimeout; tapping a halted train starts it at once. A train given a preciseStopX
 * halts exactly there, waits stationStopTimeout, ignites with a steam burst (state 4), waits
 * steamIgnitionTimeout, then starts. Boost steam changes are sent through onBoostSteamChange and
 * end when their countdown runs out.
 */
package yo.lib.gl.town.train;

import java.util.ArrayList;
import java.util.Iterator;

import app.event.Signal;
import app.sound.SoundPoolPlayer;

import rs.lib.mp.PlatformUtils;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.RsEvent;
import rs.lib.util.MathUtil;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.town.vehicle.Vehicle;

public class Train extends Vehicle {
    private final String type;
    private float endX;
    /**
     * A value of 0 means no knock has been timed yet; tickKnockSound sets it on its first call.
     */
    private long lastKnockTimestamp;
    private boolean manualStopping;
    private boolean releasingBoostSteam;
    /**
     * NaN means no stop point is set; tickSpeed checks it with Float.isNaN and resets it to NaN
     * once the train reaches it.
     */
    private float preciseStopX;
    /**
     * The three timers below count down in milliseconds, and -1 means the timer is off.
     */
    private long startTimer;
    private long startIgnitionTimer;
    private long releasingBoostSteamTimer;
    private long stationStopTimeout;
    private long steamIgnitionTimeout;
    private long releasingBoostSteamTimeout;
    private long manualStopTimeout = 60000L;
    private final ArrayList<Van> vans = new ArrayList<>();
    private final Signal<Boolean> onBoostSteamChange = new Signal<>();

    public Train(LandscapeView landscapeView, String type) {
        super(landscapeView, new DisplayObjectContainer(), 1f);
        this.type = type;
        this.preciseStopX = Float.NaN;
        this.startTimer = -1L;
        startIgnitionTimer = -1L;
        releasingBoostSteamTimer = -1L;
        stationStopTimeout = 3000L;
        steamIgnitionTimeout = 2000L;
        releasingBoostSteamTimeout = 4000L;
        setAx(getLandscapeVectorScale() * 0.000100000005F);
        setPreferredAx(getAx());
        setInteractive(true);
        setFlipX(true);
        setSoundFadeDistance(1500 * getLandscapeVectorScale());
    }

    public final String getType() {
        return type;
    }

    public final boolean isStopped() {
        if (getState() == 3 || getState() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Places vans end to end, each at the sum of the attachX values of the vans before it; for
     * example, vans with attachX 100 and 120 put a third van at 220, and endX becomes 220 plus its
     * attachX. endX is the whole length used for exit checks and sound.
     */
    public final void attachVan(Van newVan) {
        float x = 0.0F;
        Iterator<Van> it = vans.iterator();
        while (it.hasNext()) {
            x += it.next().getAttachX();
        }
        newVan.setX(x);
        newVan.attached();
        getContainer().addChild(newVan);
        vans.add(newVan);
        this.endX = x + newVan.getAttachX();
    }

    @Override
    protected void doTap(RsEvent e) {
        super.doTap(e);
        manualStopping = false;
        // A target speed of zero means the train is halted or already braking, so a tap starts it
        // again.
        if (getTargetVx() == 0.0F) {
            start();
            releaseBoostStream(4000L);
            return;
        }
        // Braking a = v²/(2·50·scale) halts the train within 50·scale: with scale 1 and vx 0.2, a
        // is 0.0004, and the distance is 0.04/0.0008 = 50. The base acceleration is the floor, so
        // a slow train still stops promptly.
        setAx(Math.max(getLandscapeVectorScale() * 0.000100000005F, vx * vx / (50 * getLandscapeVectorScale()) / 2.0F));
        setTargetVx(0.0F);
        manualStopping = true;
        // Only a fast train, above 0.12 per ms once scale is divided out, gets the short 500 ms
        // steam puff.
        if (Math.abs(vx / getLandscapeVectorScale()) > 0.12d) {
            releaseBoostStream(500L);
        }
    }

    @Override
    public void tick(long dt) {
        super.tick(dt);
        // The steam countdown runs in every state, so a burst started during a stop still ends on
        // time.
        if (this.releasingBoostSteamTimer != -1L) {
            this.releasingBoostSteamTimer -= dt;
            if (this.releasingBoostSteamTimer < 0L) {
                this.releasingBoostSteamTimer = -1L;
                setReleasingBoostSteam(false);
            }
        }
        if (getState() == 0) {
            tickSpeed(dt);
            if (vx == 0.0F) {
                return;
            }
            tickMotion(dt);
            // For direction 1 the train is gone once its far end (x + endX) is left of the left
            // border; for direction 2, once x − endX is right of the right border.
            if ((getDirection() == 1 && getX() + endX < getLeftBorderX()) || (getDirection() == 2 && getX() - endX > getRightBorderX())) {
                exited();
            }
            tickKnockSound();
            return;
        }
        // Outside state 0, ignition has priority: startTimer is set by ignite or by a manual stop,
        // and is counted down only while no ignition is pending.
        if (this.startIgnitionTimer != -1L) {
            this.startIgnitionTimer -= dt;
            if (this.startIgnitionTimer < 0L) {
                this.startIgnitionTimer = -1L;
                ignite();
            }
        } else if (this.startTimer != -1L) {
            this.startTimer -= dt;
            if (this.startTimer < 0L) {
                this.startTimer = -1L;
                start();
            }
        }
    }

    private final void ignite() {
        this.startIgnitionTimer = -1L;
        releaseBoostStream(4000L);
        // Hands over from the ignition countdown to the start countdown, so start() runs
        // steamIgnitionTimeout ms after the steam burst.
        this.startTimer = this.steamIgnitionTimeout;
        setState(4);
    }

    private final void setReleasingBoostSteam(boolean value) {
        // The signal fires only on a real change, but each true call restarts the countdown, so a
        // new burst lengthens one that is already running.
        if (this.releasingBoostSteam != value) {
            this.releasingBoostSteam = value;
            onBoostSteamChange.dispatch(value);
        }
        if (value) {
            this.releasingBoostSteamTimer = this.releasingBoostSteamTimeout;
        }
    }

    @Override
    protected void doUpdateLight() {
    }

    private final void tickMotion(long dt) {
        setX(getX() + this.vx * dt * getDirectionSign());
    }

    /**
     * Changes vx by at most ax·dt per tick toward the target speed, and never steps past the
     * target.
     */
    private final void tickSpeed(long dt) {
        float ax = getAx();
        if (!Float.isNaN(this.preciseStopX)) {
            // The gap is the distance left to the stop point in the direction of travel; a zero or
            // negative gap means the point is reached or passed.
            float gap = (this.preciseStopX - getX()) * getDirectionSign();
            if (gap > 0) {
                // If the gap is already shorter than the braking distance v²/(2·ax), a harder
                // local deceleration v²/(2·gap) is used; for example, vx 0.1 and gap 20 give
                // 0.01/40 = 0.00025. The target becomes a crawl, not zero, so the train creeps
                // until the gap closes.
                if (gap < (this.vx * this.vx) / ax / 2.0F) {
                    ax = (this.vx * this.vx) / gap / 2.0F;
                    setTargetVx((getLandscapeVectorScale() * 10) / 1000F);
                    if (!this.releasingBoostSteam) {
                        releaseBoostStream(500L);
                    }
                }
            } else {
                // Snaps to the exact point so that any overshoot from the last step is removed,
                // then arms the station wait that leads to ignite.
                setX(this.preciseStopX);
                this.vx = 0.0F;
                setTargetVx(0.0F);
                this.preciseStopX = Float.NaN;
                setState(3);
                this.startIgnitionTimer = this.stationStopTimeout;
            }
        }
        if (!Float.isNaN(getTargetVx()) && this.vx != getTargetVx()) {
            float vv;
            if (vx < getTargetVx()) {
                vv = ax;
            } else {
                vv = -ax;
            }
            float incr = vv * dt;
            // The increment is kept only while the train stays on the same side of the target;
            // otherwise vx is clamped to the target, which stops it from oscillating around the
            // target.
            if ((vv > 0) == (getTargetVx() - (vx + incr) > 0)) {
                this.vx += incr;
            } else {
                this.vx = getTargetVx();
                // Reaching zero halts the train in state 1. Only a stop caused by a tap schedules
                // the automatic restart after manualStopTimeout (60 s).
                if (getTargetVx() == 0.0F) {
                    setState(1);
                    if (manualStopping) {
                        manualStopping = false;
                        this.startTimer = this.manualStopTimeout;
                    }
                }
            }
        }
    }

    @Override
    public void setDirection(int value) {
        // Vans mirror their marked parts from the train's direction sign, so they must be
        // refreshed after every direction change.
        super.setDirection(value);
        Iterator<Van> it = this.vans.iterator();
        while (it.hasNext()) {
            it.next().directionChange();
        }
    }

    @Override
    public void setState(int value) {
        super.setState(value);
        // Entering state 0 cancels any pending restart and the manual-stop flag, so a train
        // already running is not restarted later.
        if (value == 0) {
            this.startTimer = -1L;
            manualStopping = false;
        }
    }

    @Override
    public void start() {
        super.start();
        // Restores the normal acceleration, because doTap may have raised it for hard braking.
        setAx(getPreferredAx());
        setTargetVx(preferredVx);
    }

    @Override
    public void stop() {
        super.stop();
        setTargetVx(0.0F);
    }

    public final void releaseBoostStream(long duration) {
        // The duration is stored before the flag is raised, so setReleasingBoostSteam loads the
        // countdown with this new value.
        this.releasingBoostSteamTimeout = duration;
        setReleasingBoostSteam(true);
    }

    private final void startWheelKnockSound() {
        LandPart land = this.landscapeView.land;
        if (land == null) {
            throw new IllegalStateException("Required value was null.");
        }
        SoundPoolPlayer soundPool = this.landscapeView.getYostage().getSoundPool();
        if (soundPool == null) {
            throw new IllegalStateException("Required value was null.");
        }
        SoundPoolPlayer.PoolSound sound = soundPool.load("train/wheel_knock.mp3");
        // leftX and rightX are the train's two ends; the locomotive's x is the left end for
        // direction 1 and the right end for direction 2.
        float leftX = getDirection() == 1 ? getX() : getX() - this.endX;
        float rightX = getDirection() == 2 ? getX() : getX() + this.endX;
        float pan;
        // The pan is full right when the train is beyond the land width, negative when it is in
        // the left half, and centred otherwise; it is clamped to -1..1 below.
        if (leftX > land.getWidth()) {
            pan = leftX / land.getWidth() * 2 - 1;
        } else if (rightX < land.getWidth() / 2) {
            pan = rightX / land.getWidth() * 2 - 1;
        } else {
            pan = 0.0F;
        }
        // Loudness rises with speed up to 0.05·vectorScale, capped at 0.2. It fades out as the
        // right end goes below 0 and as the left end goes beyond the land width, each over half
        // the fade distance.
        float maxVolume = MathUtil.map(vx, 0.0F, this.landscapeView.getVectorScale() * 0.05F, 0.0F, 1.0F) * 0.2F;
        float leftFade = MathUtil.map(rightX, 0 - getSoundFadeDistance() / 2.0F, 0.0F, 0.0F, maxVolume);
        float volume = MathUtil.map(leftX, land.getWidth(), land.getWidth() + getSoundFadeDistance() / 2.0F, leftFade, 0.0F);
        sound.pan = kotlin.ranges.RangesKt.coerceAtMost(1.0F, kotlin.ranges.RangesKt.coerceAtLeast(-1.0F, pan));
        sound.volume = kotlin.ranges.RangesKt.coerceAtMost(1.0F, kotlin.ranges.RangesKt.coerceAtLeast(0.0F, volume));
        sound.play();
    }

    private final void tickKnockSound() {
        long time = PlatformUtils.currentTimeMillis();
        if (this.lastKnockTimestamp == 0L) {
            this.lastKnockTimestamp = time;
        }
        // A knock is due every 2 s; the timestamp moves on even when the train is not moving, so a
        // restarting train does not knock straight away.
        if (time > this.lastKnockTimestamp + 2000) {
            if (this.vx > 0.0F) {
                startWheelKnockSound();
            }
            this.lastKnockTimestamp = time;
        }
    }

    public final Signal<Boolean> getOnBoostSteamChange() {
        return this.onBoostSteamChange;
    }

    public final boolean getReleasingBoostSteam() {
        return this.releasingBoostSteam;
    }

    public final long getStationStopTimeout() {
        return this.stationStopTimeout;
    }

    public final long getSteamIgnitionTimeout() {
        return this.steamIgnitionTimeout;
    }

    public final float getPreciseStopX() {
        return this.preciseStopX;
    }

    public final void setPreciseStopX(float preciseStopX) {
        this.preciseStopX = preciseStopX;
    }

    public final void setStationStopTimeout(long stationStopTimeout) {
        this.stationStopTimeout = stationStopTimeout;
    }

    public final void setSteamIgnitionTimeout(long steamIgnitionTimeout) {
        this.steamIgnitionTimeout = steamIgnitionTimeout;
    }

    @Override
    public int getDirection() {
        return super.getDirection();
    }

    @Override
    public int getState() {
        return super.getState();
    }
}
