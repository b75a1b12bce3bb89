/*
 * Drives the opening and closing of the inspector folder, either snapped from the HUD and
 * inspector options or animated as a morph whose phase runs from 0 (closed) to 1 (open). A press
 * on the folder schedules a timed morph: a MinuteTimer ticks onFrameTick, which advances progress
 * by elapsed milliseconds times morphSpeed, eases it and feeds setMorphPhase. At either end the
 * timer is cancelled, the folder snaps to the nearer state and the deferred result is posted. The
 * morphing, morphScheduled, pendingMorph and phase fields are shared by all these paths.
 * getOrCreateFolder must run first to build the folder and attach listeners, and dispose detaches
 * them.
 */
package yo.app.hud;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.HashMap;

import rs.lib.gl.button.Control;
import rs.lib.mp.Analytics2;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.DateRange;
import rs.lib.mp.time.MinuteTimer;

import app.core.DeviceProfile;
import app.core.SystemContext;
import app.animation.property.PointAnimator;

import kotlin.Unit;

import yo.app.header.LandscapeScreen;
import yo.host.options.GeneralOptions;
import yo.host.options.HudPrefs;
import yo.host.options.InspectorOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;

public class InspectorController {
   private TemperatureIndicator tempIndicator;
   /**
    * Last eased phase applied to the folder; a value above 0.5 counts as open when a morph is
    * finished.
    */
   private float morphPhase = 0.0F;
   /**
    * True from startMorph until finishMorphInstantly, whether the timer or outside setMorphPhase
    * calls drive the morph.
    */
   private boolean morphing;
   /**
    * Set by a folder press and consumed once by fireDeferredMorph after the timed morph ends.
    */
   private boolean pendingMorph = false;
   /**
    * Raw linear progress in 0..1, before easing.
    */
   private float morphProgress = 0.0F;
   /**
    * Progress per millisecond, with the sign giving the direction; at 0.004 a full sweep takes 1 /
    * 0.004 = 250 ms of wall time, whatever the tick rate.
    */
   private float morphSpeed = 0.004F;
   private EventListener onMomentChanged = new EventListener<Event>() {
      public void onEvent(Event event) {
         InspectorController.this.onMomentTick(event);
      }
   };
   private InspectorFolder folder;
   private EventListener onPageChanged = new EventListener<Event>() {
      public void onEvent(Event event) {
          SystemContext.requireInstance().controller.post(PageChangeAction.instance);
      }
   };
   /**
    * Hooked to the stage's enterFrameEvent, so it fires every frame; refreshOpenState returns
    * early while the wanted state already matches.
    */
   private EventListener onStageResized = new EventListener<Event>() {
      public void onEvent(Event event) {
         InspectorController.this.onStageChanged(event);
      }
   };
   private LandscapeScreen landscapeContext;
   private Inspector inspector;
   private MinuteTimer morphTimer;
   /**
    * Direction chosen when the current morph started; a press during a morph aims opposite to it.
    */
   private boolean targetOpen;
   private EventListener onFrameTick = new EventListener<Event>() {
      public void onEvent(Event event) {
         // Measures real elapsed time, so the animation speed does not depend on how often the
         // timer ticks.
         long now = System.currentTimeMillis();
         long elapsed = now - InspectorController.this.lastFrameTime;
         InspectorController.this.lastFrameTime = now;
         InspectorController controller = InspectorController.this;
         // Example: progress 0.9, 40 ms since the last tick and speed 0.004 give 1.06, which is
         // clamped to 1 and marks the morph finished; a negative speed clamps at 0 instead.
         controller.morphProgress += (float)elapsed * controller.morphSpeed;
         boolean finished;
         if (InspectorController.this.morphSpeed > 0.0F) {
            if (InspectorController.this.morphProgress > 1.0F) {
               InspectorController.this.morphProgress = 1.0F;
               finished = true;
            } else {
               finished = false;
            }
         } else if (InspectorController.this.morphProgress < 0.0F) {
            InspectorController.this.morphProgress = 0.0F;
            finished = true;
         } else {
            finished = false;
         }

         // Easing is applied only to the phase passed on; morphProgress itself stays linear.
         float phase = InspectorController.this.interpolator.getInterpolation(InspectorController.this.morphProgress);
         InspectorController.this.setMorphPhase(phase);
         if (finished) {
            InspectorController.this.advanceMorph();
         }

      }
   };
   private EventListener onOptionsChanged = new EventListener<Event>() {
      // Re-evaluates the open state without snapping and shows the expand hint until the inspector
      // tutorial is complete (XOR with true negates).
      private Unit refreshHintVisibility() {
         InspectorController.this.refreshOpenState(false);
         InspectorController.this.tempIndicator.setExpandHintVisible(GeneralOptions.isTutorialInspectorComplete() ^ true);
         return null;
      }

      public void onEvent(Event event) {
          // The work is posted to the landscape's thread controller instead of running inside the
          // options change notification.
          InspectorController.this.landscapeContext.getThreadController().post(this::requestHintRefresh);
      }

      public Unit requestHintRefresh() {
         this.refreshHintVisibility();
         return null;
      }
   };
   private PointAnimator dateMorph;
   private MomentModel momentModel;
   private PointAnimator timeMorph;
   private long lastFrameTime;
   private EventListener onSwipeRelease = new EventListener<Event>() {
      public void onEvent(Event event) {
         InspectorController.this.folder.cancelPress();
      }
   };
   /**
    * True while morphTimer is running with onFrameTick attached.
    */
   private boolean morphScheduled = false;
   private EventListener onActionPressed = new EventListener<Event>() {
      public void onEvent(Event event) {
         // Presses are ignored during a morph the timer is not driving, such as one started by
         // requestMorph.
         if (InspectorController.this.morphing && !InspectorController.this.morphScheduled) {
            return;
         }

         // With the HUD hidden, a press only brings the HUD back and leaves the folder alone.
         if (!HudPrefs.isHudVisible()) {
            InspectorController.this.landscapeContext.getHud().animateVisibility(true);
            return;
         }

         boolean open = !InspectorController.this.folder.isOpen();
         // During a timed morph the press reverses it; otherwise it toggles the folder's current
         // state.
         boolean target = InspectorController.this.morphing ? !InspectorController.this.targetOpen : open;
         InspectorController.this.pendingMorph = true;
         InspectorController.this.scheduleMorph(target);
      }
   };
   private Interpolator interpolator = new AccelerateDecelerateInterpolator();

   public InspectorController(LandscapeScreen landscapeContext) {
      this.landscapeContext = landscapeContext;
   }

   private void onMomentTick(Event event) {
      this.updateTimeLabel();
   }

   private void onStageChanged(Event event) {
      this.refreshOpenState(false);
   }

   private void fireDeferredMorph() {
      // Posts at most once per press because the flag is cleared first; the value sent is the
      // snapped state, open when the phase is above 0.5.
      if (this.pendingMorph) {
         this.pendingMorph = false;
         boolean open;
         if (this.morphPhase > 0.5F) {
            open = true;
         } else {
            open = false;
         }

          SystemContext.requireInstance().controller.post(new BooleanCallback(open));
      }
   }

   /**
    * Both animators are reset here, so on non-phone devices, which skip the block below, they stay
    * null and setMorphPhase moves only the folder.
    */
   private void startMorph(boolean open) {
      this.morphing = true;
      this.targetOpen = open;
      this.timeMorph = null;
      this.dateMorph = null;
      this.folder.startManualMorph(open);
      float scale = this.folder.getStage().getDisplayController().scale;
      if (DeviceProfile.isPhone) {
         TimeIndicator indicator = this.landscapeContext.getTimeIndicatorController().requestView();
         this.timeMorph = new PointAnimator(indicator);
         this.timeMorph.setStart(this.landscapeContext.getPivotY(), indicator.getY());
         // The end x moves the time indicator past the left edge by its width plus 30 scaled
         // units, e.g. 60 at scale 2.
         this.timeMorph.setEnd(-indicator.getWidth() - 30.0F * scale, indicator.getY());
         DisplayObject liveView = this.landscapeContext.getLiveButtonController().getView();
         this.dateMorph = new PointAnimator(liveView);
         float belowIndicatorY = indicator.getY() + indicator.getHeight() + this.landscapeContext.getPivotY();
         float startY;
         // In right-to-left locales the live view starts under the temperature indicator and 15
         // scaled units lower, instead of under the time indicator.
         if (!LocaleStrings.isRtl) {
            startY = belowIndicatorY;
         } else {
            startY = this.getFolder().getY() + this.tempIndicator.getHeight() + this.landscapeContext.getPivotY() + 15.0F * scale;
         }

         this.dateMorph.setStart(liveView.getX(), startY);
         Control fullView = this.folder.getFullView();
         // The live view keeps its x and ends just below the folder's full view.
         this.dateMorph.setEnd(liveView.getX(), this.folder.getY() + fullView.getHeight() + this.landscapeContext.getPivotY());
      }
   }

   private void cancelScheduledMorph() {
      if (!this.morphScheduled) {
         return;
      }

      // Stopping the timer and detaching the listener keeps a later scheduleMorph from attaching
      // onFrameTick a second time.
      this.morphTimer.stop();
      MinuteTimer timer = this.morphTimer;
      timer.onTick.removeListener(this.onFrameTick);
      this.morphScheduled = false;
   }

   private void refreshOpenState(boolean immediate) {
      // The wanted state is open only when both the HUD and the inspector are visible; phones also
      // need portrait.
      boolean hudVisible = HudPrefs.isHudVisible();
      boolean inspectorVisible = InspectorOptions.isInspectorVisible();
      Boolean portrait = this.landscapeContext.getStage().isPortrait();
      boolean visible;
      if (hudVisible && inspectorVisible) {
         visible = true;
      } else {
         visible = false;
      }

      boolean open = visible;
      if (DeviceProfile.isPhone) {
         if (visible && portrait) {
            open = true;
         } else {
            open = false;
         }
      }

      // Nothing changes when the folder already matches, which keeps the per-frame call cheap.
      if (this.folder.isOpen() == open) {
         return;
      }

      // On non-phone devices a non-immediate change leaves the folder as it is and only
      // invalidates and applies the landscape screen; immediate calls also snap the phase to 1 or
      // 0 instead of animating.
      if (immediate || DeviceProfile.isPhone) {
         this.folder.setOpen(open);
         if (immediate) {
            float phase;
            if (open) {
               phase = 1.0F;
            } else {
               phase = 0.0F;
            }

            this.setMorphPhase(phase);
         }
      }

      this.landscapeContext.invalidate();
      this.landscapeContext.apply();
   }

   private void updateTimeLabel() {
      TimeLabel timeLabel = this.inspector.getTimeLabel();
      if (timeLabel == null) {
         return;
      }

      // The date is shown in view mode 2, or once the moment's local day is on or after the day
      // the forecast range ends in the moment's time zone; a missing range counts as not past.
      DateRange range = this.momentModel.location.observer.forecastWeather.getFullRangeValue();
      boolean dateVisible = false;
      boolean pastRange;
      if (range != null) {
         long rangeEnd = Clock.applyTimeZone(range.end, this.momentModel.moment.getTimeZone());
         if (Clock.compareDays(this.momentModel.moment.getLocalTimeMs(), rangeEnd, true) >= 0) {
            pastRange = true;
         } else {
            pastRange = false;
         }
      } else {
         pastRange = false;
      }

      if (this.landscapeContext.getViewMode() == 2 || pastRange) {
         dateVisible = true;
      }

      timeLabel.setDateVisible(dateVisible);
      timeLabel.setMediumTimeSize(dateVisible);
      // Column animation is enabled only in view mode 0.
      timeLabel.setAnimateColumn(this.landscapeContext.getViewMode() == 0);
   }

   private void advanceMorph() {
      // The order matters: the timer stops first so no tick re-enters, then the folder snaps, then
      // the deferred press result is posted.
      this.cancelScheduledMorph();
      this.finishMorphInstantly();
      this.fireDeferredMorph();
   }

   public TemperatureIndicator getTempIndicator() {
      return this.tempIndicator;
   }

   public InspectorFolder getFolder() {
      return this.folder;
   }

   public boolean isMorphing() {
      return this.morphing;
   }

   public void refreshTimeLabel() {
      this.updateTimeLabel();
   }

   public void setMorphPhase(float phase) {
      this.morphPhase = phase;
      this.folder.setMorphingPhase(phase);
      if (this.timeMorph != null) {
         // The side indicators move only in the middle of the morph: progress = clamp((phase -
         // 0.2) * 2, 0, 1), so phase 0.2 gives 0, 0.45 gives 0.5 and 0.7 or more gives 1.
         double shifted = (double)phase - 0.2D;
         float progress = (float)Math.min(1.0D, Math.max(0.0D, shifted * 2.0D));
         this.timeMorph.animate(progress);
      }

      if (this.dateMorph != null) {
         double shifted = (double)phase - 0.2D;
         float progress = (float)Math.min(1.0D, Math.max(0.0D, shifted * 2.0D));
         this.dateMorph.animate(progress);
      }

   }

   /**
    * Starts a manual morph that outside setMorphPhase calls drive and completeMorph ends; if a
    * timed morph is running it only stops the timer, and it does nothing while a manual morph is
    * already active.
    */
   public void requestMorph(boolean open) {
      if (this.morphing) {
         if (this.morphScheduled) {
            this.cancelScheduledMorph();
         }
      } else {
         this.startMorph(open);
      }
   }

   public void scheduleMorph(boolean open) {
      int direction;
      if (open) {
         direction = 1;
      } else {
         direction = -1;
      }

      // Only the sign of morphSpeed changes, so a second call while scheduled reverses the running
      // morph from where it stands.
      this.morphSpeed = Math.abs(this.morphSpeed) * (float)direction;
      if (this.morphScheduled) {
         return;
      }

      this.morphScheduled = true;
      // A fresh morph starts at its far end, 0 when opening or 1 when closing; one already running
      // resumes from its current phase.
      if (!this.morphing) {
         this.startMorph(open);
         float progress;
         if (open) {
            progress = 0.0F;
         } else {
            progress = 1.0F;
         }

         this.morphProgress = progress;
      } else {
         this.morphProgress = this.morphPhase;
      }

      MinuteTimer timer = this.morphTimer;
      timer.onTick.addListener(this.onFrameTick);
      // Resetting the timestamp keeps the first tick from counting time spent before scheduling.
      this.lastFrameTime = System.currentTimeMillis();
      this.morphTimer.start();
   }

   public InspectorFolder getOrCreateFolder(Inspector inspector, TemperatureIndicator tempIndicator) {
      // The first call captures the inspector and indicator and wires the listeners; later calls
      // ignore their arguments and return the same folder.
      if (this.folder == null) {
         this.momentModel = this.landscapeContext.getApp().getModel().getMomentModel();
         this.inspector = inspector;
         this.tempIndicator = tempIndicator;
         this.folder = new InspectorFolder(this.inspector, this.tempIndicator);
         this.folder.init();
         this.folder.setHudReadConflict(this.landscapeContext.getHudReadConflict());
         // Snaps the folder to the stored options before any listener can animate it.
         this.refreshOpenState(true);
         this.folder.onAction.addListener(this.onActionPressed);
         Options.getRead().onChange.addListener(this.onOptionsChanged);
         this.landscapeContext.getStage().enterFrameEvent.addListener(this.onStageResized);
         inspector.onPageChange.addListener(this.onPageChanged);
         this.momentModel.onChange.addListener(this.onMomentChanged);
         this.inspector.afterInit.addListener(this.onInspectorAfterInit);
         this.morphTimer = new MinuteTimer(1L);
         tempIndicator.setExpandHintVisible(GeneralOptions.isTutorialInspectorComplete() ^ true);
      }

      // Both analytics events are logged on every call, not only on creation.
      HashMap params = new HashMap();
      params.put("open", Boolean.toString(this.folder.isOpen()));
      Analytics2.logEvent("inspector_open", params);
      params = new HashMap();
      params.put("swiped", Boolean.toString(InspectorOptions.isPageChanged()));
      Analytics2.logEvent("inspector_swiped", params);
      return this.folder;
   }

   public void dispose() {
      // Returns at once when no folder exists, so repeat calls do nothing; clearing folder at the
      // end lets getOrCreateFolder rebuild it.
      if (this.folder == null) {
         return;
      }

      if (this.morphScheduled) {
         this.cancelScheduledMorph();
      }

      this.momentModel.onChange.removeListener(this.onMomentChanged);
      Options.getRead().onChange.removeListener(this.onOptionsChanged);
      this.landscapeContext.getStage().enterFrameEvent.removeListener(this.onStageResized);
      this.inspector.afterInit.removeListener(this.onInspectorAfterInit);
      this.folder.onAction.removeListener(this.onActionPressed);
      // The swipe listener is only added after inspector init, so it is removed only when the
      // inspector reports being initialized.
      if (this.inspector.isInitialized()) {
         this.inspector.getSwipeController().onSwipe.removeListener(this.onSwipeRelease);
      }

      this.inspector.onPageChange.removeListener(this.onPageChanged);
      this.folder.dispose();
      this.folder = null;
   }

   public void completeMorph() {
      this.finishMorphInstantly();
   }

   public void finishMorphInstantly() {
      // A phase of exactly 0.5 snaps closed.
      this.morphing = false;
      boolean open;
      if (this.morphPhase > 0.5F) {
         open = true;
      } else {
         open = false;
      }

      this.folder.setOpen(open);
      this.folder.finishManualMorph();
   }

   public Inspector getInspector() {
      return this.inspector;
   }

   public float getMorphPhase() {
      return this.morphPhase;
   }

   private EventListener onInspectorAfterInit;
   {
      // The swipe controller is reached only after inspector init, so the swipe listener is
      // attached here rather than in getOrCreateFolder.
      onInspectorAfterInit = new EventListener<Event>() {
         public void onEvent(Event event) {
            InspectorController.this.inspector.getSwipeController().onSwipe.addListener(InspectorController.this.onSwipeRelease);
            InspectorController.this.updateTimeLabel();
         }
      };
   }

}
