/*
 * Header button that opens the weather report dialog, shown only under limited conditions. On
 * joining the stage it posts work that computes whether the button is allowed and subscribes to
 * location and option changes. On leaving the stage it posts the matching removals. Each change
 * re-runs updateEnabledState, which stores the allowed flag and posts updateVisibility to the
 * button's thread controller. updateVisibility combines that flag with the view mode and the swipe
 * position, and clicks are handed to the shared factory.
 */
package yo.app.header;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.gl.button.Button2;
import rs.lib.gl.button.ListScroller;
import rs.lib.mp.Analytics2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import yo.activity.MainFragment;
import yo.app.AppController;
import yo.host.HostManager;
import yo.host.options.OfferOptions;
import yo.host.options.UserWeatherPrefs;
import yo.lib.model.repository.Options;
import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.main.stage.WeatherSession;

public final class WeatherButton extends Button2 {
   /**
    * Set by updateEnabledState; false until its first run.
    */
   private boolean visibleAllowed;
   private final EventListener<Event> refreshListener;
   private final EventListener<Event> localeListener;
   private final AppController app;

   public WeatherButton(AppController app) {
      this.app = app;
      this.setInteractive(true);
      this.touchEnabled = true;
      this.setContent(WeatherSession.current().task.getRegion("antenna"));
      this.setHudReadConflict(app.getStageView().view.getHudReadConflict());
      // Both listeners run the same refresh. One is registered on location changes and the other
      // on option changes.
      this.refreshListener = new EventListener<Event>() {
         @Override
         public final void onEvent(Event event) {
            WeatherButton.refresh(WeatherButton.this);
         }
      };
      this.localeListener = new EventListener<Event>() {
         @Override
         public final void onEvent(Event event) {
            WeatherButton.refresh(WeatherButton.this);
         }
      };
   }

   public final AppController getApp() {
      return this.app;
   }

   public final EventListener<Event> getRefreshListener() {
      return this.refreshListener;
   }

   public final void requestVisibilityUpdate() {
      this.updateVisibility();
   }

   /**
    * Sets a square minimum size scaled by the display level and truncated to an int: 40 on
    * tablets, 26 otherwise. Example: level 1.5 on a phone gives (int)39.0 = 39. Throws
    * IllegalStateException without a stage.
    */
   @Override
   protected void doInit() {
      Stage stage = this.getStage();
      if(stage == null) {
         throw new IllegalStateException("Required value was null.");
      }

      float scale = stage.getDisplayController().getLevel();
      float size = DeviceProfile.isTablet ? (int)(scale * 40.0F) : (int)(26.0F * scale);
      this.setMinWidth(size);
      this.setMinHeight(size);
   }

   /**
    * Subscribing is posted, not done inline, and is skipped if the button has been disposed by the
    * time the task runs. The refresh there also gives the allowed flag its first value.
    */
   @Override
   public void doStageAdded() {
      super.doStageAdded();
      SystemContext.companion.getInstance().controller.post(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            this.invokeAction();
            return Unit.INSTANCE;
         }

         public final void invokeAction() {
            if(!WeatherButton.this.isDisposed()) {
               WeatherButton.refresh(WeatherButton.this);
               HostManager host = HostManager.getInstance();
               app.getModel().getLocation().changeEvent.addListener(WeatherButton.this.getRefreshListener());
               Options.getRead().onChange.addListener(WeatherButton.getLocaleListener(WeatherButton.this));
            }
         }
      });
   }

   @Override
   public void doStageRemoved() {
      super.doStageRemoved();
      // No disposed check here: removing listeners that were never added is expected to be
      // harmless.
      // The location is read now: the app may have dropped its model when the removal runs.
      final yo.lib.mp.model.location.LocationSelector location = app.getModel().getLocation();
      SystemContext.companion.getInstance().controller.post(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            this.invokeAction();
            return Unit.INSTANCE;
         }

         public final void invokeAction() {
            HostManager host = HostManager.getInstance();
            location.changeEvent.removeListener(WeatherButton.this.getRefreshListener());
            Options.getRead().onChange.removeListener(WeatherButton.getLocaleListener(WeatherButton.this));
         }
      });
   }

   /**
    * The click work is posted to the shared factory. getFragment is cast to MainFragment, and a
    * null fragment skips the dialog.
    */
   @Override
   protected void onClick() {
      PlatformUtils.getSharedFactory().post(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            this.invokeAction();
            return Unit.INSTANCE;
         }

         public final void invokeAction() {
            Analytics2.Companion.logEvent("ugc_weather_button_action", null);
            OfferOptions.markFeatureSeen("reportWeatherButton");
            MainFragment fragment = (MainFragment)WeatherButton.this.getApp().getFragment();
            if(fragment != null) {
               fragment.showReportWeatherDialog();
            }
         }
      });
   }

   /**
    * Static accessors called by the posted tasks and anonymous listeners.
    */
   public static final EventListener<Event> getLocaleListener(WeatherButton button) {
      return button.localeListener;
   }

   public static final void refresh(WeatherButton button) {
      button.updateEnabledState();
   }

   public static final void refreshVisibility(WeatherButton button) {
      button.updateVisibility();
   }

   /**
    * Allowed only when the app role is neither 3 nor 2, the user prefs ask for the report button,
    * the location id is "#home" and both DebugLog flags are false. Example: role 1 at home with
    * prefs on and no debug flags is allowed.
    */
   private final void updateEnabledState() {
      HostManager host = HostManager.getInstance();
      boolean isHome;
      if(Intrinsics.areEqual(app.getModel().getLocation().getLocationId(), "#home")) {
         isHome = true;
      } else {
         isHome = false;
      }

      boolean allowed;
      if(this.app.getRole() != 3 && this.app.getRole() != 2 && UserWeatherPrefs.INSTANCE.shouldShowReportButton() && isHome && !DebugLog.verbose && !DebugLog.errorCount) {
         allowed = true;
      } else {
         allowed = false;
      }

      this.visibleAllowed = allowed;
      // Visibility is applied in a separate posted step on the button's thread controller, and is
      // skipped if the button is disposed by then.
      this.getThreadController().post(new Function0<Unit>() {
         @Override
         public Unit invoke() {
            this.invokeAction();
            return Unit.INSTANCE;
         }

         public final void invokeAction() {
            if(!WeatherButton.this.isDisposed()) {
               WeatherButton.refreshVisibility(WeatherButton.this);
            }
         }
      });
   }

   /**
    * Visible only when allowed, the landscape screen is in view mode 0 and the HUD swipe
    * controller is not at index 1. Example: allowed but swiped to index 1 gives hidden.
    */
   private final void updateVisibility() {
      LandscapeScreen screen = this.app.getStageView().view;
      ListScroller swipeController = this.app.getStageView().view.getHud().getSwipeController();
      boolean swiped;
      if(swipeController.getIndex() == 1) {
         swiped = true;
      } else {
         swiped = false;
      }

      boolean visible;
      if(this.visibleAllowed && screen.getViewMode() == 0 && !swiped) {
         visible = true;
      } else {
         visible = false;
      }

      this.setVisible(visible);
   }
}
