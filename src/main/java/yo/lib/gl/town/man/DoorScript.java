/*
 * Walks a man through a house door in either direction, chosen by his facing when the script
 * starts. Facing 3, he walks up to the door's entry point, is moved from the street life into the
 * door, lingers 2 s and is removed. Facing 4, he is moved from the door back into the street after
 * 100 ms, at a random spot across the doorway, and walks to z2. A ManVerticalWalkScript sub-script
 * does the walking, and its finish advances the state. While running, the door is held open and
 * its location marked busy.
 */
package yo.lib.gl.town.man;

import dragonBones.Armature;

import app.core.DebugLog;

import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.street.DoorLocation;

public class DoorScript extends ManScript {
    public static final int ENTERED = 4;
    public static final int ENTERING = 3;
    public static final int EXITED = 6;
    public static final int IDLE_EXIT = 5;
    public static final int WALK = 2;
    /**
     * -1 keeps the man's current facing; otherwise doStart applies it first.
     */
    public int direction = -1;
    private Armature myArmature;
    private Door myDoor;
    private float myEnteringTimer;
    private float myExitingTimer;
    private DoorLocation myLocation;
    private EventListener<Event> onWalkFinish;
    private Point2 myTempPoint;
    private ManVerticalWalkScript myWalkScript;
    /**
     * NaN until set. z1 is computed in doStart for entering, while the exiting walk targets z2,
     * which the caller sets before start.
     */
    public float z1 = Float.NaN;
    public float z2 = Float.NaN;
    /**
     * 2 walking, 3 inside the doorway, 4 entered, 5 waiting to step out, 6 out on the street.
     */
    private int myState;

    public DoorScript(Man man, DoorLocation doorLocation) {
        super(man);
        this.myState = 0;
        this.myEnteringTimer = 0.0F;
        this.myExitingTimer = 0.0F;
        this.myTempPoint = new Point2();
        this.onWalkFinish = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // One-shot: the listener detaches itself, and a cancelled walk changes nothing.
                DoorScript.this.myWalkScript.onFinishSignal.removeListener(DoorScript.this.onWalkFinish);
                if(!DoorScript.this.myWalkScript.isCancelled()) {
                    if(DoorScript.this.myMan.getDirection() == 3) {
                        // Entering: he is placed 2 beyond z1 and moved into the door's current
                        // clip. myTempPoint is converted through global coordinates so he keeps
                        // his on-screen spot, and the door then closes behind him.
                        DoorScript.this.myMan.setWorldZ(DoorScript.this.z1 + 2.0F);
                        DoorScript.this.myState = 3;
                        DoorScript.this.myMan.setOutside(false);
                        DoorScript.this.myEnteringTimer = 0.0F;
                        Point2 tempPoint = DoorScript.this.myTempPoint;
                        Point2 globalPoint = DoorScript.this.myMan.localToGlobal(tempPoint);
                        Point2 localPoint = DoorScript.this.myDoor.getCurrentMc().globalToLocal(globalPoint);
                        DoorScript.this.myMan.setDobX(localPoint.x);
                        DoorScript.this.myMan.setDobY(localPoint.y);
                        if(DoorScript.this.myMan.getStreetLife().isChild(DoorScript.this.myMan)) {
                            DoorScript.this.myMan.getStreetLife().removeActor(DoorScript.this.myMan);
                        }

                        DoorScript.this.myDoor.addActor(DoorScript.this.myMan);
                        DoorScript.this.myDoor.setOpened(false);
                    } else {
                        // Exiting: he is pinned to z2 and the script finishes.
                        DoorScript.this.myMan.setWorldZ(DoorScript.this.z2);
                        DoorScript.this.myState = 6;
                        DoorScript.this.myMan.getBody().stopAnimation();
                        DoorScript.this.myMan.setOutside(true);
                        DoorScript.this.myDoor.setOpened(false);
                        DoorScript.this.finish();
                    }

                }
            }
        };
        this.myLocation = doorLocation;
        this.myDoor = doorLocation.door;
    }

    @Override
    protected void doFinish() {
        // The location is freed even when cancelled. The rest runs only on a normal finish, and
        // exited() fires only if he fully entered (state 4).
        if(!this.myLocation.isBusy()) {
            DebugLog.logSevere("DoorScript.doStart(), the door is NOT busy");
        }

        this.myLocation.setBusy(false);
        if(!this.myIsCancelled) {
            this.myMan.setBigThreat(false);
            if(this.myDoor.isOpened() && this.myMan.isDisposed()) {
                this.myDoor.setOpened(false);
            }

            if(this.myState == 4) {
                this.myMan.exited();
            }

        }
    }

    @Override
    protected void doPlay(boolean play) {
        // Animation plays only while walking or in the doorway, and never on a disposed man.
        if(!this.myMan.isDisposed()) {
            ArmatureContainer body = this.myMan.getBody();
            boolean isPlaying;
            if(play) {
                int state = this.myState;
                if(state == 2 || state == 3) {
                    isPlaying = true;
                } else {
                    isPlaying = false;
                }
            } else {
                isPlaying = false;
            }

            body.setPlay(isPlaying);
        }
    }

    @Override
    protected void doStart() {
        if(this.myMan.getStreetLife().haveActor(this.myMan)) {
            Man man = this.myMan;
            StringBuilder message = new StringBuilder();
            message.append("man entering door, man=");
            message.append(((DisplayObject) man).name);
            DebugLog.logDebug(message.toString());
        }

        if(this.direction != -1) {
            this.myMan.setDirection(this.direction);
        }

        // With an unattached door nothing is set up. Flags.extraFlag makes it throw; otherwise the
        // stack trace is logged and the state stays 0.
        if(!this.myDoor.isAttached()) {
            StringBuilder builder = new StringBuilder();
            builder.append("door is not attached, man.disposed=");
            builder.append(this.myMan.isDisposed());
            builder.append(", house.attached=");
            builder.append(this.myDoor.getHouse().isAttached());
            String text = builder.toString();
            if(Flags.extraFlag) {
                throw new RuntimeException(text);
            } else {
                DebugLog.logStackTrace(text);
            }
        } else {
            this.myMan.setBigThreat(true);
            this.myDoor.setOpened(true);
            this.myLocation.setBusy(true);
            this.myMan.getBody().setAnimationName("walk");
            if(this.myMan.getDirection() == 3) {
                this.myMan.setOutside(true);
                // z1 is the world offset matching the door's entry screen y. The walk keeps the
                // man's x.
                this.z1 = this.myMan.getProjector().solveOffset(this.myDoor.enterScreenPoint.y);
                ManVerticalWalkScript script = new ManVerticalWalkScript(this.myMan);
                this.myWalkScript = script;
                script.checkTargetOnTick = true;
                script.setTargetX(this.myMan.getWorldX());
                script.setTargetZ(this.myMan.getProjector().solveOffset(this.myDoor.enterScreenPoint.y));
                this.myState = 2;
                script.onFinishSignal.addListener(this.onWalkFinish);
                this.runSubScript(script);
            }

            if(this.myMan.getDirection() == 4) {
                this.myArmature = this.myMan.getBody().selectArmature("Front");
                this.myExitingTimer = 0.0F;
                this.myState = 5;
                this.myMan.setOutside(false);
                this.myMan.getBody().stopAnimation();
                this.myMan.getBody().setPlay(false);
            }

            this.myMan.updateZSpeed();
        }
    }

    @Override
    protected void doTick(long delta) {
        // A disposed door stops all progress, and each tick just logs.
        if(this.myDoor.isDisposed()) {
            DebugLog.logSevere("DoorScript.doTick(), the door is already disposed");
        } else {
            if(this.myState == 3) {
                this.myEnteringTimer += (float)delta;
                // Entering lasts just over 2000 ms of accumulated ticks before he is removed from
                // the door.
                if((double)this.myEnteringTimer > 2000.0D) {
                    this.myState = 4;
                    this.myDoor.removeActor(this.myMan);
                    this.finish();
                }
            }

            if(this.myState == 5) {
                this.myExitingTimer += (float)delta;
                if(this.myExitingTimer > 100.0F) {
                    this.myState = 2;
                    this.myMan.setOutside(true);
                    this.myDoor.removeActor(this.myMan);
                    this.myMan.getStreetLife().addActor(this.myMan);
                    Man man = this.myMan;
                    man.setWorldZ(man.getProjector().solveOffset(this.myDoor.enterScreenPoint.y));
                    Man placedMan = this.myMan;
                    Door door = this.myDoor;
                    double enterX = (double)door.enterScreenPoint.x;
                    double enterWidth = (double)(door.enterRadius * 2);
                    // offset lies in (-0.5, 0.5], so x falls within one enterRadius of the entry
                    // point. For example, entry x 100 and radius 10 give 90 to 110.
                    double offset = 0.5D - Math.random();
                    Double.isNaN(enterWidth);
                    Double.isNaN(enterX);
                    placedMan.setScreenX((float)(enterX + enterWidth * offset));
                    this.myMan.setScreenY(this.myDoor.enterScreenPoint.y);
                    this.myMan.setDirection(4);
                    ManVerticalWalkScript script = new ManVerticalWalkScript(this.myMan);
                    this.myWalkScript = script;
                    script.checkTargetOnTick = true;
                    script.setTargetX(this.myMan.getWorldX());
                    script.setTargetZ(this.z2);
                    script.onFinishSignal.addListener(this.onWalkFinish);
                    this.runSubScript(script);
                }
            }

        }
    }

    public Door getDoor() {
        return this.myDoor;
    }

    public int getState() {
        return this.myState;
    }
}
