/*
 * Drives one man through a bench visit. On start it marks the seat occupied, listens for stage
 * model changes, and either sits at once or stands briefly and then sits. While seated, doTick
 * counts down separate timers: an overall timeout, a leave countdown that runs only while
 * conditions are bad, and periodic posture changes. A timer expiry or a tap grounds the man facing
 * front and, after a short stand delay, flags an exit that finishes the script once he has a
 * street life. Finishing unsubscribes, calls the bench exit handler unless cancelled, and releases
 * the seat.
 */
package yo.lib.gl.town.bench;

import app.core.Scaler;

import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.mp.IntRange;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

/**
 * man uses bench script
 */
public class ManBenchScript extends ManScript {
    /**
     * When false, doStart first stands the man facing front and sits him after 250 units of dt.
     */
    public boolean startSitting = false;
    private BenchPart myBench;
    private BenchSeat mySeat;
    /**
     * Every timer uses -1 for inactive; doTick subtracts dt and fires once the value drops below
     * zero.
     */
    private long myStandTimer = -1;
    private long myTimeoutTimer = -1;
    private long myEnoughTimer = -1;
    private long myChangePostureTimer = -1;
    private boolean myExitPending = false;
    private float myExitStandTimer = -1;
    private static final IntRange ENOUGH_RANGE = new IntRange(10000, 60000);
    private static final IntRange TIMEOUT_RANGE = new IntRange(10000, 60000);
    private static final IntRange CHANGE_POSTURE_RANGE = new IntRange(5000, 20000);
    private static final IntRange EXIT_STAND_RANGE = new IntRange(200, 200);
    /**
     * Only deltas covering everything or the weather re-check conditions, so a weather change can
     * start or cancel the leave countdown.
     */
    private EventListener<Event> onStageModelChange = (EventListener<Event>)(Event e) -> {
        YoStageModelDelta delta = (YoStageModelDelta)((DeltaEvent)e).delta;
        if (delta.all || delta.weather) {
            ManBenchScript.this.updateEnough();
        }

    };

    public ManBenchScript(BenchPart bench, BenchSeat seat) {
        super(seat.man);
        this.mySeat = seat;
        this.myBench = bench;
    }

    private void changePosture() {
        ManBody body = this.myMan.getManBody();
        // A man reading a newspaper keeps his current posture.
        if (!body.newspaper) {
            body.randomiseSitPosture(false);
        }
    }

    /**
     * Finishing is deferred to doTick, which waits until the man has a street life.
     */
    private void requestExit() {
        this.myExitPending = true;
    }

    /**
     * Stops posture changes, grounds the man and shows the front armature, then arms the stand
     * delay whose expiry requests the exit.
     */
    private void requestStandExit() {
        // stop changing sit posture
        if (this.myChangePostureTimer != -1) {
            this.myChangePostureTimer = -1;
        }

        // put man back on the ground
        this.myMan.setWorldY(0);

        this.myMan.getManBody().selectArmature("Front");
        this.myExitStandTimer = RandomUtil.randomIntInRange(EXIT_STAND_RANGE);
    }

    /**
     * bring man to seated position.
     */
    private void sit() {
        // Puts the man at the seat's x and at the world Y matching the seat's screen Y at the
        // bench depth. It then arms the timeout and posture timers, and updateEnough starts the
        // leave countdown at once if conditions are already bad.
        Man man = this.getMan();
        ManBody body = man.getManBody();
        body.randomiseSitPosture(Math.random() < 0.5);
        man.setWorldX(this.mySeat.getX());
        Scaler sp = man.getProjector();
        man.setWorldY(sp.unscaleY(this.myBench.seatScreenY, this.myBench.z));
        man.setWorldZ(this.myBench.z);
        man.setDirection(4);
        this.myTimeoutTimer = RandomUtil.randomIntInRange(TIMEOUT_RANGE);
        this.myChangePostureTimer = RandomUtil.randomIntInRange(CHANGE_POSTURE_RANGE);
        this.updateEnough();
    }

    private void stand() {
        Man man = this.getMan();
        ArmatureContainer body = man.getManBody();
        body.selectArmature("Front");
        body.getCurrentArmature().getAnimation().gotoAndStop("default");
        this.myStandTimer = 250;
    }

    /**
     * Keeps the leave countdown running exactly while conditions are bad, returning early so a
     * countdown already running is not restarted. Example: rain starts while the timer is -1, so a
     * random countdown begins; if the rain stops before it expires, the timer goes back to -1.
     */
    private void updateEnough() {
        boolean isEnough = this.myBench.isGoodCondition();
        if (isEnough == (this.myEnoughTimer == -1)) return;
        if (isEnough) {
            this.myEnoughTimer = -1;
        }
        else {
            this.myEnoughTimer = RandomUtil.randomIntInRange(ENOUGH_RANGE);
        }
    }

    @Override
    protected void doFinish() {
        // The exit handler still sees the seat holding this man, because releaseSeat runs only
        // after it.
        this.myMan.getStageModel().onChange.removeListener(this.onStageModelChange);
        if (!this.isCancelled()) {
            BenchPart.ExitHandler exitHandler = this.myBench.exitHandler;
            if (exitHandler != null) {
                exitHandler.onExit(this.mySeat, this.myMan);
            }
        }
        this.myBench.releaseSeat(this.mySeat);
    }

    @Override
    protected void doStart() {
        // BenchLocation.selected checks this flag, together with seat.man, to skip re-entering.
        this.mySeat.occupied = true;
        this.getMan().getStageModel().onChange.addListener(this.onStageModelChange);
        if (this.startSitting) {
            this.sit();
        }
        else {
            this.stand();
        }
    }

    @Override
    protected void doTap() {
        // A tap starts the standing exit whatever time the other timers have left.
        requestStandExit();
    }

    @Override
    protected void doTick(long dt) {
        // Timers are checked in a fixed order, so an exit requested in this tick finishes in the
        // same tick. Example: the stand delay at 200 with dt 250 goes to -50, requestExit runs,
        // and the pending exit below finishes if a street life is present.
        if (this.myStandTimer != -1) {
            this.myStandTimer -= dt;
            if (this.myStandTimer < 0) {
                this.myStandTimer = -1;
                this.sit();
            }
        }

        if (this.myTimeoutTimer != -1) {
            this.myTimeoutTimer -= dt;
            if (this.myTimeoutTimer < 0) {
                this.myTimeoutTimer = -1;
                this.requestStandExit();
            }
        }

        // check if enough timer
        if (this.myEnoughTimer != -1) {
            this.myEnoughTimer -= dt;
            if (this.myEnoughTimer < 0) {
                this.myEnoughTimer = -1;
                this.requestStandExit();
            }
        }

        if (this.myExitStandTimer != -1) {
            this.myExitStandTimer -= dt;
            if (this.myExitStandTimer < 0) {
                this.myExitStandTimer = -1;
                this.requestExit();
            }
        }

        if (this.myChangePostureTimer != -1) {
            this.myChangePostureTimer -= dt;
            if (this.myChangePostureTimer < 0) {
                // The timer is rearmed before the posture change, so changes repeat until
                // requestStandExit sets it to -1.
                this.myChangePostureTimer = RandomUtil.randomIntInRange(CHANGE_POSTURE_RANGE);
                this.changePosture();
            }
        }

        if (this.myExitPending) {
            // finish only once man has a street life
            if (this.myMan.getStreetLife() != null) {
                this.myExitPending = false;
                this.finish();
            }
        }
    }
}
