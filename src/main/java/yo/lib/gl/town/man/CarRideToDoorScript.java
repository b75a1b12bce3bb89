/*
 * Moves one man between a street door and a car, in a direction chosen by where. With where 1, a
 * car is spawned at once and stops at the door location. The man appears at the car, walks back
 * toward the door, and a StreetDoorScript takes him inside. Otherwise, the man exits through the
 * door and a car spawns after short random delays. Once both are ready, he walks to the car and is
 * disposed. doTick advances the walk and timers by state, and after a random pause the car drives
 * off and the script finishes.
 */
package yo.lib.gl.town.man;

import app.core.script.ScriptBase;

import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetDoorScript;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class CarRideToDoorScript extends ScriptBase {
    public static final int AWAY = 2;
    public static final int BOARDING = 2;
    public static final int CABIN = 3;
    public static final int CAR_WAIT_TO_START = 4;
    public static final int HOME = 1;
    public static final int IDLE = 1;
    private float myBoardingScale1;
    private float myBoardingScale2;
    private float myBoardingY1;
    private float myBoardingY2;
    private float myBoardingZ1;
    private float myBoardingZ2;
    private EventListener<Event> onCarPoiStop;
    private EventListener<Event> onDoorScriptFinish;
    private EventListener<Object> onStreetLifeDetach;
    private Car myCar;
    private StreetDoorLocation myDoorLocation;
    /**
     * Away boarding starts only after both the door script finish and the car stop have set their
     * flag, in either order.
     */
    private boolean myIsCarReadyForBoarding;
    private boolean myIsManReadyForBoarding;
    private Man myMan;
    /**
     * Countdowns in milliseconds. A value above zero is live, and each fires its action once when
     * it drops to zero or below.
     */
    private float myManExitDelayMs;
    private float myNextDoorTryDelayMs;
    private float myCarSpawnDelayMs;
    private float myCarTakeoffDelay;
    private StreetLife myStreetLife;
    /**
     * Phase the tick logic uses: 1 waiting on timers or the door, 2 walking between car and door,
     * 3 entering the cabin, 4 car pausing before it drives off.
     */
    private int myState;
    /**
     * Only 1 is tested. It means the car brings the man to the door; any other value sends him
     * from the door to the car.
     */
    private int myWhere;

    public CarRideToDoorScript(Man man, StreetDoorLocation doorLocation, int where) {
        this.myWhere = 1;
        this.myState = 0;
        this.myIsManReadyForBoarding = false;
        this.myIsCarReadyForBoarding = false;
        // Losing the street life cancels the whole ride.
        this.onStreetLifeDetach = (event) -> cancelOnStreetLifeDetach(event);
        this.onDoorScriptFinish = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // A cancelled door script is ignored. At home the man has gone inside and is
                // handed off, so clearing myMan keeps doFinish from removing or disposing him.
                if(!((StreetDoorScript)((ScriptBase.ScriptEvent) event).script).isCancelled()) {
                    if(CarRideToDoorScript.this.myWhere == 1) {
                        CarRideToDoorScript.this.myState = 4;
                        CarRideToDoorScript.this.myCarTakeoffDelay = randomiseCarTakeoffDelay();
                        CarRideToDoorScript.this.myMan = null;
                    } else {
                        CarRideToDoorScript.this.myIsManReadyForBoarding = true;
                        CarRideToDoorScript.this.validateBoarding();
                    }

                }
            }
        };
        this.onCarPoiStop = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                if(CarRideToDoorScript.this.myWhere == 1) {
                    CarRideToDoorScript.this.startHomeBoarding();
                } else {
                    CarRideToDoorScript.this.myIsCarReadyForBoarding = true;
                    CarRideToDoorScript.this.validateBoarding();
                }

            }
        };
        this.myMan = man;
        this.myDoorLocation = doorLocation;
        this.myWhere = where;
        this.myStreetLife = man.getStreetLife();
    }

    /**
     * The man must still be a street actor. He is removed and disposed as he enters the car, and
     * the car then waits before leaving.
     */
    private void handleCabinEnter() {
        if(!this.myMan.getStreetLife().isChild(this.myMan)) {
            throw new RuntimeException("Man doesn\'t belong to StreetLife");
        } else {
            this.myMan.getStreetLife().removeActor(this.myMan);
            this.myMan.dispose();
            this.myMan = null;
            this.myState = 4;
            this.myCarTakeoffDelay = this.randomiseCarTakeoffDelay();
        }
    }

    private void cancelOnStreetLifeDetach(Object event) {
        this.cancel();
    }

    private float randomiseCarTakeoffDelay() {
        // Math.random() in [0,1) gives 500 ms up to just under 2500 ms.
        return (float)((Math.random() * 2.0D + 0.5D) * 1000.0D);
    }

    /**
     * The car starts on the first lane of the door's car street and drives until it stops at the
     * door location, which fires onCarPoiStop.
     */
    private void spawnCar() {
        Car car = this.myMan.getStreetLife().getCarsController().getFactory().randomise();
        this.myCar = car;
        StreetLocation location = new StreetLocation();
        location.lane = this.myDoorLocation.carStreet.lanes[0];
        location.anchor = 1;
        car.setStreetLocation(location);
        car.setPoi(this.myDoorLocation);
        car.onPoiStop.addListener(this.onCarPoiStop);
        car.start();
    }

    /**
     * The walk runs from the man's current z to just past the car's z. The Y and scale targets
     * come from doStart.
     */
    private void startAwayBoarding() {
        this.myState = 2;
        this.myBoardingZ1 = this.myMan.getWorldZ();
        this.myBoardingZ2 = this.myCar.getWorldZ() + 0.1F;
        this.myMan.getBody().setAnimationName("walk");
        this.myMan.getBody().startAnimation();
        this.myMan.getBody().setPlay(true);
        this.myMan.setBigThreat(true);
        this.myBoardingScale1 = this.myMan.getScale();
    }

    /**
     * Home: the man faces direction 3 and his current z is passed as z2. Away: he is given the
     * door's street location, faces direction 4, and is walked out to one unit before the road's
     * z1.
     */
    private void startDoorScript() {
        StreetDoorScript script = new StreetDoorScript(this.myDoorLocation, this.myMan);
        if(this.myWhere == 1) {
            this.myMan.setDirection(3);
            script.doorScript.z2 = this.myMan.getWorldZ();
            script.onFinishSignal.addListener(this.onDoorScriptFinish);
            this.runSubScript(script);
        } else {
            this.myMan.selectStreetLocation(this.myDoorLocation);
            this.myMan.setDirection(4);
            float roadZ1 = this.myDoorLocation.road.z1;
            script.doorScript.z2 = roadZ1 - 1.0F;
            script.onFinishSignal.addListener(this.onDoorScriptFinish);
            this.runSubScript(script);
        }
    }

    /**
     * The man is placed at the car in the raised, shrunken end pose (progress 1) and walks back
     * toward the door, shown from behind. He is re-added to the street life if absent. His scale
     * is captured before it is shrunk, so he grows back to full size.
     */
    private void startHomeBoarding() {
        this.myState = 2;
        this.myBoardingScale1 = this.myMan.getScale();
        this.myBoardingZ1 = this.myDoorLocation.road.z1 - 1.0F;
        this.myBoardingZ2 = this.myCar.getWorldZ() + 0.1F;
        this.myMan.updateZSpeed();
        this.myMan.setWorldX(this.myDoorLocation.x);
        this.myMan.setWorldZ(this.myBoardingZ2);
        this.myMan.setWorldY(this.myBoardingY2);
        this.myMan.setScale(this.myBoardingScale2);
        this.myMan.setDirection(3);
        this.myMan.getBody().selectArmature("Back");
        this.myMan.getBody().setAnimationName("walk");
        this.myMan.getBody().startAnimation();
        this.myMan.getBody().setPlay(true);
        if(!this.myMan.getStreetLife().isChild(this.myMan)) {
            this.myMan.getStreetLife().addActor(this.myMan);
        }

    }

    /**
     * A busy door is retried after 5000 ms through the state-1 countdown.
     */
    private void tryDoor() {
        if(!this.myDoorLocation.isBusy()) {
            this.startDoorScript();
        } else {
            this.myNextDoorTryDelayMs = 5000.0F;
        }

    }

    private void validateBoarding() {
        if(!(this.myIsManReadyForBoarding && this.myIsCarReadyForBoarding)) {
        } else {
            this.startAwayBoarding();
        }

    }

    @Override
    protected void doFinish() {
        // Listeners are detached so later car stops or street detaches don't reach a finished
        // script. A man still held here is removed from the street and disposed.
        this.myStreetLife.onDetach.removeListener(this.onStreetLifeDetach);
        Car car = this.myCar;
        if(car != null) {
            car.onPoiStop.removeListener(this.onCarPoiStop);
            this.myCar = null;
        }

        Man man = this.myMan;
        if(man != null) {
            if(man.getStreetLife().isChild(this.myMan)) {
                this.myMan.getStreetLife().removeActor(this.myMan);
            }

            this.myMan.dispose();
            this.myMan = null;
        }

    }

    @Override
    protected void doStart() {
        this.myStreetLife.onDetach.addListener(this.onStreetLifeDetach);
        float landscapeVectorScale = this.myMan.getLandscapeVectorScale();
        this.myState = 1;
        this.myBoardingY1 = 0.0F;
        // At the car end, Y rises to 20 landscape units and scale shrinks to 70%. For scale 1 and
        // landscape scale 1, halfway gives Y 10 and scale 0.85.
        this.myBoardingY2 = 20.0F * landscapeVectorScale;
        this.myBoardingScale2 = this.myMan.getScale() * 0.7F;
        if(this.myWhere == 1) {
            this.spawnCar();
        } else {
            // Independent delays under 1 s, so either the man or the car may be ready first.
            this.myManExitDelayMs = (float)(Math.random() * 1.0D * 1000.0D);
            this.myCarSpawnDelayMs = (float)(Math.random() * 1.0D * 1000.0D);
        }

    }

    @Override
    protected void doTick(long delta) {
        int state = this.myState;
        if(state == 1) {
            float delay = this.myManExitDelayMs;
            if(delay > 0.0F) {
                this.myManExitDelayMs = delay - (float)delta;
                if(this.myManExitDelayMs <= 0.0F) {
                    this.tryDoor();
                }
            }

            delay = this.myCarSpawnDelayMs;
            if(delay > 0.0F) {
                this.myCarSpawnDelayMs = delay - (float)delta;
                if(this.myCarSpawnDelayMs <= 0.0F) {
                    this.spawnCar();
                }
            }

            delay = this.myNextDoorTryDelayMs;
            if(delay > 0.0F) {
                this.myNextDoorTryDelayMs = delay - (float)delta;
                if(this.myNextDoorTryDelayMs <= 0.0F) {
                    this.tryDoor();
                }
            }
            return;
        } else if(state == 2) {
            // Next z comes from the man's z speed. Direction 3 walks toward the door, is clamped
            // at boardingZ1 and hands over to the door; direction 4 walks to the car.
            float z = this.myMan.vz * (float)delta + this.myMan.getWorldZ();
            if(this.myMan.getDirection() == 3) {
                float boardingZ1 = this.myBoardingZ1;
                if(z >= boardingZ1) {
                    this.myState = 1;
                    this.tryDoor();
                    z = boardingZ1;
                }
            } else if(this.myMan.getDirection() == 4 && z <= this.myBoardingZ2) {
                this.myState = 3;
                this.myMan.getBody().stopAnimation();
                this.handleCabinEnter();
                return;
            }

            // progress is 0 at boardingZ1 and 1 at boardingZ2, computed from the z before this
            // tick's move. Y and scale follow it linearly.
            float progress = (this.myMan.getWorldZ() - this.myBoardingZ1) / (this.myBoardingZ2 - this.myBoardingZ1);
            Man man = this.myMan;
            float boardingY1 = this.myBoardingY1;
            man.setWorldY(boardingY1 + (this.myBoardingY2 - boardingY1) * progress);
            Man scaledMan = this.myMan;
            float boardingScale1 = this.myBoardingScale1;
            scaledMan.setScale(boardingScale1 + (this.myBoardingScale2 - boardingScale1) * progress);
            this.myMan.setWorldZ(z);
        }

        // After the pause, the car resumes driving unless already disposed, then the script
        // finishes.
        if(this.myState == 4) {
            this.myCarTakeoffDelay -= (float)delta;
            if(this.myCarTakeoffDelay <= 0.0F) {
                this.myState = 1;
                if(!this.myCar.isDisposed()) {
                    this.myCar.start();
                }

                this.finish();
            }
        }

    }
}
