/*
 * A door in a house room. attach finds the door's host clip in the house display tree. It then
 * shows the day or night variant to match the room light and binds tap listeners to the front and
 * back clips. A tap toggles the open state, applies it through two SlidingDoor controllers (the
 * main or right part and the left part) and plays a panned open or close sound. attach must come
 * before setOpened or doUpdateLight, and light-switch events act only while the door is attached.
 * Actors such as entering men are parented into the current clip, and detach disposes them.
 */
package yo.lib.gl.town.house;

import java.util.ArrayList;

import app.core.DebugLog;
import app.gl.TextureSprite;
import app.sound.SoundPoolPlayer;

import kotlin.ranges.RangesKt;

import rs.lib.gl.display.DisplayUtil;
import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Rect2;
import rs.lib.mp.display.RsEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.man.Man;

public class Door extends RoomChild {
   private final String myName;
   /**
    * Drives the "door_right" part if there is one, otherwise the "door" part.
    */
   private SlidingDoor controller;
   private SlidingDoor leftController;
   /**
    * The desired open state, applied again to the controllers each time the current clip changes.
    */
   private boolean myIsOpened;
   private boolean isAttached;
   /**
    * The house child named myName, or the house clip itself when there is no such child or no
    * name.
    */
   private DisplayObjectContainer hostMc;
   /**
    * The visible day or night variant inside hostMc, and the parent of the door's actors.
    */
   DisplayObjectContainer currentMc;
   /**
    * Actors parented into currentMc; detach removes and disposes each of them.
    */
   private final ArrayList<LandscapeActor> myActors;
   private DisplayObject myCurrentBackMc;
   public String openSoundName;
   public String closeSoundName;
   /**
    * The spawn centre in street-life content coordinates; its x also sets the sound pan.
    */
   public Point2 enterScreenPoint;
   private final TapListener myTapListener;
   private final TapListener myTapBackListener;
   private Rect2 myHitArea;
   /**
    * While true, taps do nothing; spawnMan sets it.
    */
   private boolean myIsBusy;
   /**
    * Half-width of the random horizontal spread used when a man spawns.
    */
   public int enterRadius;
   /**
    * A reused scratch point, so spawnMan does not allocate a new one.
    */
   private final Point2 myTempPoint;
   private final EventListener<Event> onRoomLightSwitch;
   private final TapListener.Handler onTap;

   /**
    * Throws if the stage is missing but skips quietly if there is no sound pool; state picks the
    * open or close sound.
    */
   private final void makeTapSound(boolean state) {
      House house = this.myRoom.getHouse();
      YoStage stage = house.getLandscapePart().getYostage();
      if (stage == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         SoundPoolPlayer pool = stage.getSoundPool();
         if (pool != null) {
            SoundPoolPlayer.PoolSound s = pool.load("yolib/" + (state ? this.openSoundName : this.closeSoundName));
            float x = this.enterScreenPoint.x;
            float relativeX = x / this.myRoom.getHouse().getLandscapeView().getWidth();
            // Maps x from [0, width] to a pan in [-1, 1]; for example x=300 on a view 1200 wide
            // gives 0.25, then -0.5.
            s.pan = RangesKt.coerceAtMost(1.0F, RangesKt.coerceAtLeast(-1.0F, 2.0F * relativeX - 1.0F));
            // The clamp leaves a fixed volume of 0.4.
            s.volume = RangesKt.coerceAtMost(1.0F, RangesKt.coerceAtLeast(0.0F, 0.4F));
            s.play();
         }

      }
   }

   private final void reflectRoomLight() {
      boolean light = this.myRoom.light.on;
      this.updateCurrent(light);
      this.updateCurrentBack(light);
   }

   private final void updateCurrent(boolean light) {
      // A "door_day" child is required, while "door_night" is optional; without a night child the
      // day clip stays current and its visibility is left alone.
      DisplayObjectContainer current = (DisplayObjectContainer) this.hostMc.getChildByNameOrNull("door_day");
      if (current == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         DisplayObjectContainer night = (DisplayObjectContainer) this.hostMc.getChildByNameOrNull("door_night");
         if (night != null) {
            current.setVisible(!light);
            night.setVisible(light);
            // Light on shows "door_night" and makes it the current clip.
            if (light) {
               current = night;
            }
         }

         // Listener and controllers are rebound only when the visible variant changes or detach()
         // dropped the tap listener, so repeated light events do no rework.
         if (this.currentMc == null || this.currentMc != current || !this.myTapListener.isAttached()) {
            if (this.myTapListener.isAttached()) {
               this.myTapListener.detach();
            }

            this.currentMc = current;
            // The hit area is measured from hostMc only once.
            if (this.myHitArea == null) {
               Point2 size = new Point2();
               DisplayUtil.measureBounds(this.hostMc, size);
               this.myHitArea = new Rect2(0.0F, 0.0F, size.x, size.y);
            }

            current.setInteractive(true);
            // The clip must be interactive before the tap listener is bound to it.
            this.myTapListener.attach(current, this.onTap);
            // The controllers are bound to the parts of the new clip and the open state is applied
            // again, so switching variants keeps an open door open.
            this.updateDoors();
         }
      }
   }

   /**
    * The back clip is named from myName, or "door" when myName is null, plus "_back" or
    * "_back_night", and both must exist in the house clip.
    */
   private final void updateCurrentBack(boolean light) {
      House house = this.myRoom.getHouse();
      DisplayObjectContainer mc = house.getMc();
      String name = this.myName;
      if (name == null) {
         name = "door";
      }

      DisplayObjectContainer back = (DisplayObjectContainer) mc.getChildByName(name + "_back");
      if (back == null) {
         String message = "door back not found, myName=" + this.myName;
         throw new IllegalStateException(message);
      } else {
         DisplayObjectContainer night = (DisplayObjectContainer) mc.getChildByName(name + "_back_night");
         if (night == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            back.setVisible(!light);
            night.setVisible(light);
            DisplayObject newDob = light ? night : back;
            // The back listener is rebound only on a change, and it is detached only if an earlier
            // back clip had it bound.
            if (this.myCurrentBackMc != newDob) {
               if (this.myCurrentBackMc != null) {
                  this.myTapBackListener.detach();
               }

               this.myCurrentBackMc = newDob;
               newDob.setInteractive(true);
               this.myTapBackListener.attach(newDob, this.onTap);
            }
         }
      }
   }

   /**
    * Missing parts leave their controller untouched; leftController is used only when "door_left"
    * exists.
    */
   private final void updateDoors() {
      DisplayObject dob = this.currentMc.getChildByNameOrNull("door");
      DisplayObject left = this.currentMc.getChildByNameOrNull("door_left");
      DisplayObject right = this.currentMc.getChildByNameOrNull("door_right");
      if (right != null) {
         dob = right;
      }

      if (dob != null) {
         this.controller.setDob(dob);
         if (this.myIsOpened) {
            this.controller.open();
         } else {
            this.controller.close();
         }
      }

      if (left != null) {
         this.leftController.setDob(left);
         if (this.myIsOpened) {
            this.leftController.open();
         } else {
            this.leftController.close();
         }
      }

   }

   public final void addActor(LandscapeActor actor) {
      // Index 0 puts the actor beneath the door's other children; currentMc is set only after
      // attach.
      this.currentMc.addChildAt(actor, 0);
      this.myActors.add(actor);
   }

   @Override
   public void attach() {
      this.isAttached = true;
      House house = this.myRoom.getHouse();
      DisplayObjectContainer mc = house.getMc();
      this.hostMc = mc;
      if (this.myName != null) {
         DisplayObjectContainer named = (DisplayObjectContainer) mc.getChildByNameOrNull(this.myName);
         if (named != null) {
            this.hostMc = named;
         }
      }

      this.reflectRoomLight();
   }

   @Override
   public void detach() {
      this.isAttached = false;
      // The loop runs once per actor present at the start; with 3 actors it removes and disposes
      // 3.
      int j = 0;

      // Always takes the last actor, as removeActor() shrinks the list
      for(int n = this.myActors.size(); j < n; ++j) {
         LandscapeActor actor = this.myActors.get(this.myActors.size() - 1);
         // An actor that is already disposed is logged but is still removed and disposed again.
         if (actor.isDisposed()) {
            DebugLog.logSevere("Door.dispose(), actor is disposed, actor=" + actor);
         }

         this.removeActor(actor);
         actor.dispose();
      }

      // With the tap listener detached, the next updateCurrent rebinds even when the clip has not
      // changed.
      this.myTapListener.detach();
      if (this.myCurrentBackMc != null) {
         this.myTapBackListener.detach();
      }

      // Clearing the back clip makes the next updateCurrentBack rebind its listener.
      this.myCurrentBackMc = null;
   }

   @Override
   public void dispose() {
      // This undoes the subscription made in the constructor before the controllers and base are
      // disposed.
      this.myRoom.light.onSwitch.removeListener(this.onRoomLightSwitch);
      this.controller.dispose();
      this.leftController.dispose();
      super.dispose();
   }

   @Override
   protected void doPlay(boolean play) {
      // Pauses or resumes both controllers together.
      this.controller.setPlay(play);
      this.leftController.setPlay(play);
   }

   @Override
   protected void doUpdateLight() {
      // Bodies and the frame get myCt; glass and the back clip get myAirCt when the light is on
      // and myCt otherwise.
      boolean on = this.myRoom.light.on;
      DisplayObjectContainer current = this.currentMc;
      if (current == null) {
         throw new IllegalStateException("Required value was null.");
      }

      DisplayObject door = current.getChildByNameOrNull("door");
      DisplayObject left = current.getChildByNameOrNull("door_left");
      DisplayObject right = current.getChildByNameOrNull("door_right");
      DisplayObject top = current.getChildByNameOrNull("door_top");
      DisplayObject topGlass = null;
      DisplayObject glass;

      // A door part is either a sprite or a container holding "body" and "glass"
      if (door != null) {
         if (!(door instanceof TextureSprite)) {
            DisplayObjectContainer container = (DisplayObjectContainer) door;
            door = container.getChildByNameOrNull("body");
            if (door != null) {
               glass = container.getChildByNameOrNull("glass");
            } else {
               glass = null;
            }
         } else {
            glass = null;
         }

         if (door == null) {
            throw new IllegalStateException("Required value was null.");
         }

         door.setColorTransform(this.myCt);
         if (glass != null) {
            glass.setColorTransform(on ? this.myAirCt : this.myCt);
         }
      } else {
         glass = null;
      }

      // The frame is looked up as "door_frame" in hostMc first, then as "frame" in the current
      // clip.
      TextureSprite frame = (TextureSprite) this.hostMc.getChildByNameOrNull("door_frame");
      if (frame == null) {
         frame = (TextureSprite) current.getChildByNameOrNull("frame");
      }

      if (frame != null) {
         // The frame is made non-interactive, so it is not a tap target itself.
         frame.setInteractive(false);
      }

      if (left != null) {
         if (!(left instanceof TextureSprite)) {
            DisplayObjectContainer container = (DisplayObjectContainer) left;
            left = container.getChildByNameOrNull("body");
            if (left != null) {
               glass = container.getChildByNameOrNull("glass");
            }
         } else {
            glass = null;
         }

         // A left container without a "body" logs and returns, so the right part, top, frame and
         // back are not tinted.
         if (left == null) {
            DebugLog.logSevere("Door, body is null");
            return;
         }

         left.setColorTransform(this.myCt);
         if (glass != null) {
            glass.setColorTransform(on ? this.myAirCt : this.myCt);
         }
      }

      if (right != null) {
         if (!(right instanceof TextureSprite)) {
            DisplayObjectContainer container = (DisplayObjectContainer) right;
            right = container.getChildByNameOrNull("body");
            if (right != null) {
               glass = container.getChildByNameOrNull("glass");
            }
         } else {
            glass = null;
         }

         if (right == null) {
            throw new IllegalStateException("Required value was null.");
         }

         right.setColorTransform(this.myCt);
         if (glass != null) {
            glass.setColorTransform(on ? this.myAirCt : this.myCt);
         }
      }

      // For a container without a "body", topGlass takes the glass left over from the earlier
      // parts; that path then throws because top is null.
      if (top != null) {
         if (!(top instanceof TextureSprite)) {
            DisplayObjectContainer container = (DisplayObjectContainer) top;
            top = container.getChildByNameOrNull("body");
            if (top != null) {
               topGlass = container.getChildByNameOrNull("glass");
            } else {
               topGlass = glass;
            }
         }

         if (top == null) {
            throw new IllegalStateException("Required value was null.");
         }

         top.setColorTransform(this.myCt);
         if (topGlass != null) {
            topGlass.setColorTransform(on ? this.myAirCt : this.myCt);
         }
      }

      if (frame != null) {
         frame.setColorTransform(this.myCt);
      }

      DisplayObject back = this.myCurrentBackMc;
      if (back != null) {
         back.setColorTransform(on ? this.myAirCt : this.myCt);
      }
   }

   public final SlidingDoor getController() {
      return this.controller;
   }

   public final DisplayObjectContainer getCurrentMc() {
      return this.currentMc;
   }

   public final Point2 getEnterScreenPoint() {
      return this.enterScreenPoint;
   }

   public final SlidingDoor getLeftController() {
      return this.leftController;
   }

   public final boolean isAttached() {
      return this.isAttached;
   }

   public final boolean isBusy() {
      return this.myIsBusy;
   }

   public final boolean isOpened() {
      return this.myIsOpened;
   }

   public final void removeActor(LandscapeActor actor) {
      DisplayObjectContainer parent = actor.parent;
      if (parent != null) {
         parent.removeChild(actor);
      }

      this.myActors.remove(actor);
   }

   public final void setBusy(boolean busy) {
      if (this.myIsBusy != busy) {
         this.myIsBusy = busy;
      }

   }

   public final void setEnterScreenPoint(Point2 point) {
      this.enterScreenPoint = point;
   }

   /**
    * Does nothing once disposed and throws before attach; setting the same value again does
    * nothing.
    */
   public final void setOpened(boolean value) {
      if (!this.myIsDisposed) {
         if (!this.isAttached) {
            throw new RuntimeException("Door is not attached");
         } else if (this.myIsOpened != value) {
            this.myIsOpened = value;
            this.updateDoors();
         }
      }
   }

   /**
    * Moves a man from the street into the door. Its x is enterX + 2r(0.5 - random), which lies in
    * (x - r, x + r]; for example x=100, r=10 and random 0.25 give 105.
    */
   public final void spawnMan(Man man) {
      if (man.getStreetLife().isChild(man)) {
         man.getStreetLife().removeActor(man);
      }

      man.setOutside(false);
      man.getManBody().selectArmature("Front");
      double x = this.enterScreenPoint.x;
      double spread = this.enterRadius * 2;
      double half = 0.5F;
      double random = Math.random();
      this.myTempPoint.x = (float)(x + spread * (half - random));
      this.myTempPoint.y = this.enterScreenPoint.y;
      // The point is converted from street-life content coordinates to global, then to currentMc
      // local coordinates.
      Point2 globalPoint = man.getStreetLife().getContentContainer().localToGlobal(this.myTempPoint);
      Point2 localPoint = this.currentMc.globalToLocal(globalPoint);
      man.setWorldX(localPoint.x);
      man.setWorldY(localPoint.y);
      this.addActor(man);
      man.setDirection(4);
      // The door stays busy, ignoring taps, until setBusy(false) is called.
      this.setBusy(true);
      man.setBigThreat(true);
   }

   public Door(final Room room, String name) {
      super(room);
      this.myName = name;
      // Both controllers start with no display object; updateDoors binds them later.
      this.controller = new SlidingDoor(null, 1);
      this.leftController = new SlidingDoor(null, 1);
      this.myActors = new ArrayList<>();
      this.myTapListener = new TapListener();
      this.myTapBackListener = new TapListener();
      this.myTempPoint = new Point2();
      this.onRoomLightSwitch = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                // Light switches before attach or after detach are ignored.
                if (!isAttached) {
                    return;
                }
                reflectRoomLight();
                doUpdateLight();
            }
      };
      // Only the left controller has its pivot axis set here.
      this.leftController.setPivotAxis(1);
      this.myRoom.light.onSwitch.addListener(this.onRoomLightSwitch);
      onTap = new TapListener.Handler() {
         @Override
         public void handle(RsEvent e) {
            if(!myIsBusy) {
               // The new state is computed once, so the door and its sound agree.
               boolean value = !myIsOpened;
               Door.this.setOpened(value);
               Door.this.makeTapSound(value);
            }
         }
      };
   }

   // Bit 2 of the mask selects the default name
   public Door(Room room, String name, int mask) {
      // For example, a mask of 3 gives "door" and a mask of 1 keeps name.
      this(room, (mask & 2) != 0 ? "door" : name);
   }

   public Door(Room room) {
      // The host becomes the house child named "door" if there is one.
      this(room, "door");
   }
}
