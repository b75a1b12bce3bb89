/*
 * Drives a "Restore view" button that appears while the landscape is being transformed and shortly
 * after, and resets the landscape to its default transform when pressed. updateVisibility decides
 * the shown state from three inputs: the touch controller's transforming flag, a lazily created
 * hide timer, and the button being held down. All of these count only in host view mode 0. A
 * change of shown state moves the button between shownX and hiddenX through one reusable property
 * animator, whose listener toggles visibility. Subscriptions go through function-reference
 * objects, so dispose can remove them with fresh equal instances.
 */
package yo.app.header;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.FunctionReferenceImpl;

import rs.lib.animator.Animator;
import rs.lib.animator.PropertyAnimator;
import rs.lib.gl.button.Button2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.Task2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;
import app.core.DebugLog;
import app.gl.TextureSprite;
import app.text.field.TextField;
import app.main.stage.WeatherSession;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;

public final class UndoButtonController {
   public static final UndoButtonController.Companion Companion = new UndoButtonController.Companion((DefaultConstructorMarker)null);
   /**
    * Created by the first animateToX call and reused for every later move; null until then.
    */
   private PropertyAnimator animation;
   private Animator.AnimatorListener animationListener;
   private final Button2 button;
   /**
    * Created when a gesture first ends while the button is shown. While it runs it keeps the
    * button active, and each of its ticks re-runs updateVisibility.
    */
   private MinuteTimer hideTimer;
   private final EventListener<Event> timerListener;
   /**
    * Starts as NaN so the first animateToX call never matches the early-return check, because NaN
    * equals nothing.
    */
   private float currentX = Float.NaN;
   /**
    * One-shot flag set by requestInstantUpdate: the next change of shown state sets visibility
    * directly instead of moving the button, then clears the flag.
    */
   private boolean instantUpdate;
   /**
    * Target x positions supplied through setShownX and setHiddenX; both start at 0.
    */
   private int shownX;
   private int hiddenX;
   /**
    * Last computed shown state. Only a change in it triggers host invalidation, the
    * landscape-listener swap and movement.
    */
   private boolean isShown;
   private final LandscapeScreen host;

   /**
    * Throws IllegalStateException if the host has no stage or its display controller has no theme.
    * Locale and transforming subscriptions are made before the button is built and its visibility
    * is first evaluated.
    */
   public UndoButtonController(LandscapeScreen host) {
      Stage stage = host.getStage();
      if(stage == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         ViewHost displayController = stage.getDisplayController();
         this.host = host;
         LocaleStrings.localeChanged.addListener(new UndoButtonController.LocaleChangeRef(this));
         host.getStageTouchController().onLandscapeTransformingChange.addListener(new UndoButtonController.TransformChangeRef(this));
         this.button = new Button2();
         this.button.touchEnabled = true;
         this.button.init();
         ThemeBase theme = displayController.getTheme();
         if(theme == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            this.button.getOrCreateLabel().setStyle(theme.getSmallFontStyle());
            this.button.setHudReadConflict(host.getHudReadConflict());
            TextureSprite icon = WeatherSession.current().task.getRegion("undo");
            this.button.setAlignment(Button2.ALIGN_LEFT);
            this.button.setContent(icon);
            this.button.onPress.addListener(new UndoButtonController.ActionRef(this));
            this.button.onStateChange.addListener(new UndoButtonController.StateChangeRef(this));
            this.button.getOrCreateLabel().setText(LocaleStrings.translate("Restore view"));
            this.updateVisibility();
            // On start the button becomes visible, so it can be seen sliding. On end visibility
            // follows isShown, so a slide to hiddenX finishes with the button hidden.
            this.animationListener = new Animator.AnimatorListener() {
               @Override
               public void onAnimationRepeat(Animator animation) {
               }

               @Override
               public void onAnimationEnd(Animator animation) {
                  UndoButtonController.this.getView().setVisible(UndoButtonController.this.isShown());
               }

               @Override
               public void onAnimationCancel(Animator animation) {
               }

               @Override
               public void onAnimationStart(Animator animation) {
                  UndoButtonController.this.getView().setVisible(true);
               }
            };
            // Each hide-timer tick re-evaluates visibility, so the button can hide once the timer
            // is no longer running and nothing else keeps it active.
            this.timerListener = new EventListener<Event>() {
               @Override
               public final void onEvent(Event event) {
                  UndoButtonController.refreshVisibility(UndoButtonController.this);
               }
            };
         }
      }
   }

   /**
    * Static bridges used by the nested reference classes. Those classes hold only an untyped
    * receiver, and these bridges route their calls to the private handlers.
    */
   public static final void onActionEvent(UndoButtonController controller, Event event) {
      controller.onAction(event);
   }

   public static final void onLandscapeChangeEvent(UndoButtonController controller, Event event) {
      controller.onLandscapeChange(event);
   }

   public static final void onLandscapeTransformingEvent(UndoButtonController controller, Object value) {
      controller.onLandscapeTransformingChange(value);
   }

   public static final void onLocaleChangeEvent(UndoButtonController controller, Event event) {
      controller.onLocaleChange(event);
   }

   public static final void onStateChangeEvent(UndoButtonController controller, Event event) {
      controller.onStateChange(event);
   }

   public static final void refreshVisibility(UndoButtonController controller) {
      controller.updateVisibility();
   }

   public static final void runDeferredUpdate(UndoButtonController controller) {
      controller.refreshView();
   }

   /**
    * Returns quietly when the landscape view has no default transform. Otherwise it animates to
    * that transform and picks orientation 1 if the stage is sized, 2 if not. It clears that
    * orientation's stored transform and posts a ResetTransformTask. A missing stage or landscape
    * info throws IllegalStateException.
    */
   private final void onAction(Event event) {
      DebugLog.logDebug("action");
      Landscape landscape = this.host.getApp().getStageView().view.getYostage().getLandscape();
      LandscapeView view = landscape.getView();
      LandscapeTransform defaultTransform = view.defaultTransform;
      if(defaultTransform != null) {
         view.animateTransform(defaultTransform, 0.001F);
         Stage stage = landscape.getStage();
         if(stage == null) {
            throw new IllegalStateException("Required value was null.");
         } else {
            int orientation;
            if(stage.isSized()) {
               orientation = 1;
            } else {
               orientation = 2;
            }

            LandscapeInfo info = landscape.info;
            if(info == null) {
               throw new IllegalStateException("Required value was null.");
            } else {
               // The entry is cleared before the task is posted, so the task's invalidate and
               // apply run with it already null.
               info.getOrientationInfo(orientation).transform = null;
               PlatformUtils.getSharedFactory().post(new ResetTransformTask(info));
               // A running timer alone keeps the button active. Stopping it lets the following
               // updateVisibility hide the button once the gesture is over and the button is
               // released.
               MinuteTimer timer = this.hideTimer;
               if(timer != null) {
                  timer.stop();
               }

               this.updateVisibility();
            }
         }
      }
   }

   /**
    * Only subscribed while shown, because updateVisibility adds this listener on show and removes
    * it on hide. Switching landscape stops the hide timer, so the button hides unless a gesture is
    * in progress or it is held down.
    */
   private final void onLandscapeChange(Event event) {
      MinuteTimer timer = this.hideTimer;
      if(timer != null) {
         timer.stop();
      }

      this.updateVisibility();
   }

   /**
    * Called on every change of the transforming flag; the flag itself is read from the touch
    * controller, not from the value. When a gesture ends while the button is shown, the hide timer
    * is started, so the button stays visible after the gesture. Example: gesture starts,
    * transforming is true, button shown; gesture ends, timer runs, still shown; a later tick with
    * the timer stopped hides it.
    */
   private final void onLandscapeTransformingChange(Object value) {
      boolean transforming = this.host.getStageTouchController().isLandscapeTransforming();
      if(!transforming && this.isShown) {
         MinuteTimer timer = this.hideTimer;
         if(timer == null) {
            // Built once with 10000L and 1, then reused. The tick listener is added only at
            // creation, so it is never registered twice.
            timer = new MinuteTimer(10000L, 1);
            timer.onTick.addListener(this.timerListener);
            this.hideTimer = timer;
         }

         timer.start();
         timer.restart();
      }

      StringBuilder message = new StringBuilder();
      message.append("onLandscapeTransformingChange, b=");
      message.append(transforming);
      DebugLog.logDebug(message.toString());
      this.updateVisibility();
   }

   /**
    * The label refresh is posted to the host's thread controller rather than run inside the locale
    * notification.
    */
   private final void onLocaleChange(Event event) {
      this.host.getThreadController().post(new Task2() {
         @Override
         public void run() {
            UndoButtonController.runDeferredUpdate(UndoButtonController.this);
         }
      });
   }

   /**
    * Only the return to the up state is handled. Being held down counts as active, so after
    * release the button must be checked again in case nothing else keeps it shown.
    */
   private final void onStateChange(Event event) {
      if(this.button.getState() == Button2.STATE_UP) {
         this.updateVisibility();
      }

   }

   /**
    * Repeating the current target does nothing. The first call places the button directly and
    * creates the animator with duration 500. Each later call retargets that same animator,
    * cancelling a run in progress before starting again.
    */
   private final void animateToX(float x) {
      if(this.currentX == x) {
         return;
      }

      this.currentX = x;
      PropertyAnimator animator = this.animation;
      if(animator == null) {
         // The first position is applied directly, later ones are animated.
         PropertyAnimator created = PropertyAnimator.create(this.button, "x");
         created.setDuration(500L);
         this.animation = created;
         this.button.setX(x);
         created.addListener(this.animationListener);
         return;
      }

      animator.setTargetValue(x);
      if(animator.isRunning()) {
         animator.cancel();
      }

      animator.start();
   }

   /**
    * Active means a gesture is in progress, the hide timer is running, or the button is held down.
    * The button is shown only when active and the host view mode is 0. Example: timer running but
    * view mode 1 gives hidden.
    */
   private final void updateVisibility() {
      boolean show = false;
      boolean transforming = this.host.getStageTouchController().isLandscapeTransforming();
      boolean active;
      if(transforming) {
         active = true;
      } else {
         MinuteTimer timer = this.hideTimer;
         if(timer != null && timer.isRunning()) {
            active = true;
         } else if(this.button.getState() == Button2.STATE_DOWN) {
            active = true;
         } else {
            active = false;
         }
      }

      if(active && this.host.getViewMode() == 0) {
         show = true;
      }

      // Everything below happens only when the shown state flips, so repeated calls with the same
      // outcome leave listeners and animation untouched.
      if(this.isShown != show) {
         this.isShown = show;
         this.host.invalidate();
         YoStage yostage = this.host.getApp().getStageView().view.getYostage();
         if(show) {
            // The landscape listener exists only while the button is shown: it is added on show
            // and removed on hide.
            yostage.onLandscapeChange.addListener(new UndoButtonController.LandscapeChangeRef(this));
         } else {
            yostage.onLandscapeChange.removeListener(new UndoButtonController.LandscapeChangeRef(this));
         }

         if(this.instantUpdate) {
            this.instantUpdate = false;
            this.button.setVisible(show);
         } else {
            if(show) {
               // Sliding in is skipped while the button has no parent; sliding out has no such
               // check.
               if(this.button.parent != null) {
                  this.animateToX((float)this.shownX);
               }
            } else {
               this.animateToX((float)this.hiddenX);
            }

         }
      }
   }

   /**
    * Sets the label to the translated text for the current locale and invalidates the button so it
    * is laid out again. Throws IllegalStateException if the button has no label.
    */
   private final void refreshView() {
      Button2 view = this.button;
      TextField label = view.getLabel();
      if(label == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         label.setText(LocaleStrings.translate("Restore view"));
         this.button.invalidate();
      }
   }

   /**
    * Removes each subscription made by the controller, using fresh reference objects equal to the
    * registered ones. The landscape listener is removed only if present, since it exists only
    * while shown. The hide timer loses its tick listener, is stopped and dropped, and the animator
    * is ended.
    */
   public final void dispose() {
      this.button.onPress.removeListener(new UndoButtonController.ActionRef(this));
      this.button.onStateChange.removeListener(new UndoButtonController.StateChangeRef(this));
      LocaleStrings.localeChanged.removeListener(new UndoButtonController.LocaleChangeRef(this));
      this.host.getStageTouchController().onLandscapeTransformingChange.removeListener(new UndoButtonController.TransformChangeRef(this));
      YoStage yostage = this.host.getApp().getStageView().view.getYostage();
      if(yostage.onLandscapeChange.hasListener(new UndoButtonController.LandscapeChangeRef(this))) {
         yostage.onLandscapeChange.removeListener(new UndoButtonController.LandscapeChangeRef(this));
      }

      MinuteTimer timer = this.hideTimer;
      if(timer != null) {
         timer.onTick.removeListener(this.timerListener);
         if(timer.isRunning()) {
            timer.stop();
         }

         this.hideTimer = null;
      }

      Animator animator = this.animation;
      if(animator != null) {
         animator.end();
      }

   }

   public final Button2 getView() {
      return this.button;
   }

   public final boolean isShown() {
      return this.isShown;
   }

   /**
    * Makes the next change of shown state apply directly without sliding. If the state does not
    * change now, the flag stays set for a later change.
    */
   public final void requestInstantUpdate() {
      this.instantUpdate = true;
      this.updateVisibility();
   }

   /**
    * The button moves at once only if it is currently hidden; otherwise the new value is used at
    * the next hide.
    */
   public final void setHiddenX(int x) {
      if(this.hiddenX != x) {
         this.hiddenX = x;
         if(!this.isShown) {
            this.animateToX((float)x);
         }
      }
   }

   /**
    * The button moves at once only if it is currently shown; otherwise the new value is used at
    * the next show.
    */
   public final void setShownX(int x) {
      if(this.shownX != x) {
         this.shownX = x;
         if(this.isShown) {
            this.animateToX((float)x);
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }

   // Function references compare equal by receiver, name and signature,
   // so a fresh instance can be used to remove a registered one.
   public static final class LandscapeChangeRef extends FunctionReferenceImpl implements Function1, EventListener<Event> {
      LandscapeChangeRef(UndoButtonController controller) {
         super(1, controller, UndoButtonController.class, "onLandscapeChange", "onLandscapeChange(Lrs/lib/mp/event/Event;)V", 0);
      }

      /**
       * Both entry points, Function1 invoke and EventListener onEvent, end in the same static
       * bridge.
       */
      @Override
      public Object invoke(Object value) {
         this.invoke((Event)value);
         return Unit.INSTANCE;
      }

      @Override
      public void onEvent(Event event) {
         invoke(event);
      }

      public final void invoke(Event event) {
         UndoButtonController.onLandscapeChangeEvent((UndoButtonController)this.receiver, event);
      }
   }

   public static final class ActionRef extends FunctionReferenceImpl implements Function1, EventListener<Event> {
      ActionRef(UndoButtonController controller) {
         super(1, controller, UndoButtonController.class, "onAction", "onAction(Lrs/lib/mp/event/Event;)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.invoke((Event)value);
         return Unit.INSTANCE;
      }

      @Override
      public void onEvent(Event event) {
         invoke(event);
      }

      public final void invoke(Event event) {
         UndoButtonController.onActionEvent((UndoButtonController)this.receiver, event);
      }
   }

   public static final class LocaleChangeRef extends FunctionReferenceImpl implements Function1, EventListener<Event> {
      LocaleChangeRef(UndoButtonController controller) {
         super(1, controller, UndoButtonController.class, "onLocaleChange", "onLocaleChange(Lrs/lib/mp/event/Event;)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.invoke((Event)value);
         return Unit.INSTANCE;
      }

      @Override
      public void onEvent(Event event) {
         invoke(event);
      }

      public final void invoke(Event event) {
         UndoButtonController.onLocaleChangeEvent((UndoButtonController)this.receiver, event);
      }
   }

   /**
    * The only reference with an Object payload. It passes the value on unchanged; the handler
    * ignores it and reads the transforming flag itself.
    */
   public static final class TransformChangeRef extends FunctionReferenceImpl implements Function1, EventListener<Object> {
      TransformChangeRef(UndoButtonController controller) {
         super(1, controller, UndoButtonController.class, "onLandscapeTransformingChange",
                 "onLandscapeTransformingChange(Ljava/lang/Object;)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.dispatch(value);
         return Unit.INSTANCE;
      }

      @Override
      public void onEvent(Object value) {
         dispatch(value);
      }

      public final void dispatch(Object value) {
         UndoButtonController.onLandscapeTransformingEvent((UndoButtonController)this.receiver, value);
      }
   }

   public static final class StateChangeRef extends FunctionReferenceImpl implements Function1, EventListener<Event> {
      StateChangeRef(UndoButtonController controller) {
         super(1, controller, UndoButtonController.class, "onStateChange", "onStateChange(Lrs/lib/mp/event/Event;)V", 0);
      }

      @Override
      public Object invoke(Object value) {
         this.invoke((Event)value);
         return Unit.INSTANCE;
      }

      @Override
      public void onEvent(Event event) {
         invoke(event);
      }

      public final void invoke(Event event) {
         UndoButtonController.onStateChangeEvent((UndoButtonController)this.receiver, event);
      }
   }
}
