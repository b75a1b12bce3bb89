/*
 * Runs one overlay game at a time on the landscape screen, and sets up and tears down the
 * landscape itself. startGame disables the HUD and event box, attaches the game and posts
 * ToggleAction, which sets starting and dispatches finishedEvent. When the game signals finish,
 * CompletionRunnable re-enables the HUD, posts disposal to the game and posts CompletionAction to
 * clear starting and dispatch finishedEvent again. startLandscape resizes the screen every frame,
 * and stop sets stopped and releases the scene controller, guides and skin. Tutorial guides are
 * created lazily on first request.
 */
package yo.app.loader;

import app.core.DebugLog;
import app.core.SystemContext;
import app.event.Signal;

import kotlin.Unit;

import rs.lib.gl.display.Container;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.theme.ViewHost;

import yo.activity.guide.TutorialHudSwipeController;
import yo.activity.guide.TutorialInspectorTouchController;
import yo.activity.guide.TutorialTimeSwipeController;
import yo.app.AppController;
import yo.app.debug.DebugScreenHolder;
import yo.app.debug.UiSchemeController;
import yo.app.promo.HudVisibility;
import yo.app.widget.AnimatedOverlay;
import yo.app.header.LandscapeScreen;
import yo.host.skin.Skin;
import yo.lib.gl.stage.landscape.Landscape;

public class GameController {
   private UiSchemeController sceneController;
   private AppController app;
   private AnimatedOverlay currentGame;
   private Stage landscapeModel;
   /**
    * Once stop sets this, finishCurrentGame and checkStarting do nothing.
    */
   private boolean stopped;
   /**
    * Posted to the finished game; it detaches and disposes the game and clears currentGame, which
    * lets startGame accept a new one.
    */
   private Runnable onGameDisposed = new Runnable() {
      public void run() {
         GameController.this.app.getStageView().view.removeGame();
         GameController.this.currentGame.dispose();
         GameController.this.currentGame = null;
      }
   };
   /**
    * True from the posted start until the posted completion; while it is true, startGame refuses
    * new games.
    */
   private boolean starting = false;
   /**
    * Added as a one-shot listener on each game's finishSignal.
    */
   private EventListener onGameStarted = new CompletionRunnable();
   private TutorialInspectorTouchController guide;
   private EventListener onViewportChanged = new EventListener<Event>() {
      public void onEvent(Event event) {
         GameController.this.handleViewport(event);
      }
   };
   public Signal finishedEvent = new Signal();
   private TutorialTimeSwipeController helpGuide;
   private Skin host;
   private TutorialHudSwipeController welcomeGuide;

   public GameController(AppController app) {
      this.app = app;
   }

   private Unit beginLoading() {
      this.starting = true;
      this.finishedEvent.dispatch(null);
      return null;
   }

   private void handleViewport(Event event) {
      this.applySize();
   }

   private Unit finishCurrentGame() {
      if (this.stopped) {
         return null;
      } else {
         AnimatedOverlay game = this.currentGame;
         // A game that is already done is not finished twice, and a null game is ignored.
         if (game != null && !game.isDone()) {
            this.currentGame.finish();
         }

         return null;
      }
   }

   private void applySize() {
      DebugScreenHolder stageView = this.app.getStageView();
      Stage rootView = stageView.getRootView();
      Container view = stageView.view;
      int width = rootView.getWidth();
      int height = rootView.getHeight();
      // With this debug flag set, the screen is made square by using the width as the height.
      if (DebugLog.logCount) {
         height = width;
      }

      view.setSize(width, height);
      view.apply();
   }

   public void startLandscape(Landscape landscape) {
      DebugScreenHolder stageView = this.app.getStageView();
      this.landscapeModel = stageView.getRootView();
      LandscapeScreen screen = stageView.view;
      ViewHost viewHost = this.landscapeModel.getDisplayController();
      screen.preload();
      this.applySize();
      // Every frame re-applies the root view's size, so the screen follows size changes without a
      // separate resize event.
      this.landscapeModel.enterFrameEvent.addListener(this.onViewportChanged);
      screen.yostage.setLandscape(landscape);
      this.sceneController = new UiSchemeController(viewHost, screen.yostage);
      this.sceneController.start();
   }

   public void stop() {
      this.stopped = true;
      UiSchemeController controller = this.sceneController;
      if (controller != null) {
         controller.dispose();
      }

      // The frame listener and guides exist only after startLandscape has set landscapeModel, so
      // their cleanup is skipped otherwise.
      if (this.landscapeModel != null) {
         this.landscapeModel.enterFrameEvent.removeListener(this.onViewportChanged);
         this.app.getStageView();
         if (this.welcomeGuide != null) {
            this.welcomeGuide.cancel();
            this.welcomeGuide = null;
         }

         if (this.guide != null) {
            this.guide.stop();
            this.guide = null;
         }

         if (this.helpGuide != null) {
            this.helpGuide.stop();
            this.helpGuide = null;
         }

         // The skin given through setHost is disposed here.
         if (this.host != null) {
            this.host.dispose();
            this.host = null;
         }

      }
   }

   public void startGame(AnimatedOverlay game) {
      // Only one game runs at a time: a game is refused while another is attached or while the
      // previous start is still pending.
      if (this.currentGame == null && !this.starting) {
         this.currentGame = game;
         LandscapeScreen screen = this.app.getStageView().view;
         screen.getHud().setEnabled(false);
         HudVisibility eventBox = screen.getEventBox();
         if (eventBox != null) {
            eventBox.setEnabled(false);
         }

         screen.attachGame(game);
         // Because of addOnceListener, CompletionRunnable runs a single time per game.
         game.finishSignal.addOnceListener(this.onGameStarted);
         game.start();
          // The start bookkeeping is posted to the controller, so starting becomes true only after
          // this method returns.
          SystemContext.requireInstance().controller.post(new ToggleAction(this));
      } else {
         DebugLog.logSevere("Game is not null");
      }
   }

   public AnimatedOverlay getCurrentGame() {
      return this.currentGame;
   }

   /**
    * The UI scheme controller of the running landscape, null before startLandscape.
    */
   public UiSchemeController getController() {
      return this.sceneController;
   }

   public Skin getHost() {
      return this.host;
   }

   public boolean hasGame() {
      boolean hasGame;
      if (this.currentGame != null) {
         hasGame = true;
      } else {
         hasGame = false;
      }

      return hasGame;
   }

   public boolean checkStarting() {
      if (this.stopped) {
         return false;
      } else if (!this.app.isStageReady()) {
         return false;
      } else {
          // The finish request runs later on the thread controller, so the returned flag reflects
          // the state before it.
          this.app.getThreadController().post(new ExitAction(this));
         return this.starting;
      }
   }

   public TutorialHudSwipeController getWelcomeGuide() {
      // Guides are created on first request and cleared again by stop.
      if (this.welcomeGuide == null) {
         this.welcomeGuide = new TutorialHudSwipeController(this.app);
      }

      return this.welcomeGuide;
   }

   public TutorialInspectorTouchController getGuide() {
      if (this.guide == null) {
         this.guide = new TutorialInspectorTouchController(this.app);
      }

      return this.guide;
   }

   public TutorialTimeSwipeController getHelpGuide() {
      if (this.helpGuide == null) {
         this.helpGuide = new TutorialTimeSwipeController(this.app);
      }

      return this.helpGuide;
   }

   public void setHost(Skin host) {
      this.host = host;
   }

   public Unit requestStart() {
      this.beginLoading();
      return null;
   }

   public Unit requestFinish() {
      this.finishCurrentGame();
      return null;
   }

   // Restores the HUD when the running game finishes.
   class CompletionRunnable implements EventListener<Event> {
      /**
       * Counterpart of beginLoading: clears starting and notifies finishedEvent listeners.
       */
      private Unit clearStarting() {
         GameController.this.starting = false;
         GameController.this.finishedEvent.dispatch(null);
         return null;
      }

      public void onEvent(Event event) {
         LandscapeScreen screen = GameController.this.app.getStageView().view;
         screen.getHud().setEnabled(true);
         HudVisibility eventBox = screen.getEventBox();
         if (eventBox != null) {
            eventBox.setEnabled(true);
         }
         // Disposal is posted to the game rather than run inside its own finishSignal dispatch.
         GameController.this.currentGame.post(GameController.this.onGameDisposed);
          // starting is cleared only after this posted action runs.
          SystemContext.requireInstance().controller.post(new CompletionAction(this));
      }

      public Unit requestClearStarting() {
         this.clearStarting();
         return null;
      }
   }
}
