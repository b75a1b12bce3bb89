/*
 * Loads and shows the seasonal sprite tree of a landscape part, and fades it in over a sky stub.
 * It works out a season id and builds a RenderTask that reads the tree from app assets or
 * downloads it from a server, then swaps the result into this part's display object. Loads start
 * from preload, attach, season changes or GL context re-creation. The single load in flight and
 * its season id are kept in mySeasonLoadTask and myLoadingSeasonId, and the finish callback clears
 * both before it installs the result. Downloaded season files are marked as used on download and
 * on each half-day tick.
 */
package yo.lib.gl.stage.landscape.parts;

import android.content.Context;

import java.io.File;

import app.core.DebugLog;
import app.core.SystemContext;
import app.gl.GlRenderer;
import k.a.timeout.TimeoutTask;
import util.MemoryInfo;

import kotlin.Unit;

import rs.lib.gl.atlas.RenderTask;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.atlas.SpriteTreeDiskLoadTask;
import rs.lib.gl.atlas.SpriteTreeDownloadTask;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.EventHub;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.util.CommonUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeStubOfSky;
import yo.lib.mp.model.location.season.SeasonMap;
import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;
import storage.res.landscape.remote.paths.ShortIdCodec;

public class SpriteTreeSeasonBook extends SeasonBook {
   /**
    * createSeasonLoadTask tests fileResidence against the literals 2 and 1, not these constants,
    * and any other value makes it throw.
    */
   public static final int RESIDENCE_ASSETS = 1;
   public static final int RESIDENCE_SERVER = 2;
   /**
    * Starts as assets; setServerResidenceForNativeLandscape switches it to server and sets
    * serverPath and fileVersionIndex at the same time.
    */
   public int fileResidence = 1;
   public int fileVersionIndex = 0;
   /**
    * Read only on the server path, where it is joined into the download URL, the local and cache
    * directory names and the resource path given to the repository.
    */
   public String serverPath = null;
   /**
    * The tree on show. It is replaced, and the old one disposed, only when a load succeeds, so the
    * old season stays visible while a new one loads.
    */
   protected SpriteTree mySeasonSpriteTree;
   /**
    * At most one load is in flight; it pairs with myLoadingSeasonId, and the finish callback
    * clears both together.
    */
   private RenderTask mySeasonLoadTask;
   protected boolean myIsLandRole = true;
   private LandscapeStubOfSky myLandscapeStub;
   /**
    * Opacity of the content container, running from 0 to 1 during a fade-in.
    */
   private float mySeasonAlpha;
   private MinuteTimer mySeasonFadeInTimer;
   private String myLoadingSeasonId = null;
   /**
    * Set when the GL context is re-created while the book is detached, so that the next doAttach
    * reloads the season instead of attaching the existing tree.
    */
   private boolean myGlContextRestorePending = false;
   protected boolean seasonAttached;
   /**
    * Registered on the renderer's created event in doInit and removed in doDispose. Each
    * re-creation forces a full reload while attached, and otherwise defers it to doAttach.
    */
   private EventListener onGlContextRestored = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (SpriteTreeSeasonBook.this.isAttached) {
            SpriteTreeSeasonBook.this.reloadSeason();
         } else {
            SpriteTreeSeasonBook.this.myGlContextRestorePending = true;
         }
      }
   };
   /**
    * Records that the start signal arrived; onFinish logs a severe message if a finish comes
    * without it.
    */
   private EventListener onSeasonLoadStart = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         SpriteTreeSeasonBook.this.mySeasonLoadStarted = true;
         if (SpriteTreeSeasonBook.this.isDisposed) {
            DebugLog.assertAction("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed");
         } else {
            SpriteTreeSeasonBook.this.landscape.notifyOnSeasonLoadStart();
         }
      }
   };
   private boolean mySeasonLoadStarted = false;
   private Task2.FinishCallback onSeasonLoadFinish = new Task2.FinishCallback() {
      // Requires the task to have started and stopped, with a loading id set. It unhooks the
      // listener and callback and clears both in-flight fields first, so a failed or cancelled
      // load leaves the current tree untouched and updateSeasonLoading can start afresh.
      private void onFinish2() {
         if (SpriteTreeSeasonBook.this.mySeasonLoadTask.isRunning()) {
            throw new IllegalStateException("mySeasonLoadTask is running");
         } else if (!SpriteTreeSeasonBook.this.mySeasonLoadTask.isStarted()) {
            throw new IllegalStateException("mySeasonLoadTask was not started");
         } else if (SpriteTreeSeasonBook.this.myLoadingSeasonId == null) {
            throw new IllegalStateException("SeasonBook, myLoadingSeasonId is null, skipped, this=" + this);
         } else {
            RenderTask task = SpriteTreeSeasonBook.this.mySeasonLoadTask;
            String seasonId = SpriteTreeSeasonBook.this.myLoadingSeasonId;
            SpriteTreeSeasonBook.this.mySeasonLoadTask.onStartSignal.removeListener(SpriteTreeSeasonBook.this.onSeasonLoadStart);
            SpriteTreeSeasonBook.this.mySeasonLoadTask.onFinishCallback = null;
            SpriteTreeSeasonBook.this.mySeasonLoadTask = null;
            SpriteTreeSeasonBook.this.myLoadingSeasonId = null;
            if (!task.isSuccess()) {
               return;
            }

            // A result that arrives after disposal has no other owner, so its tree is freed here.
            if (SpriteTreeSeasonBook.this.isDisposed) {
               task.spriteTree.dispose();
            } else {
               // Content is detached before the old tree is disposed, so the display list never
               // holds nodes of a freed tree; it is re-attached only if the book is still
               // attached.
               SpriteTreeSeasonBook.this.mySeasonId = seasonId;
               boolean attached = SpriteTreeSeasonBook.this.isAttached;
               if (attached) {
                  SpriteTreeSeasonBook.this.detachSeason();
               }

               if (SpriteTreeSeasonBook.this.mySeasonSpriteTree != null) {
                  SpriteTreeSeasonBook.this.mySeasonSpriteTree.dispose();
               }

               SpriteTreeSeasonBook.this.mySeasonSpriteTree = task.spriteTree;
               if (SpriteTreeSeasonBook.this.mySeasonSpriteTree == null) {
                  StringBuilder message = new StringBuilder();
                  message.append("spriteTree is null, loadedSeasonId=");
                  message.append(SpriteTreeSeasonBook.this.mySeasonId);
                  message.append(", landscape=");
                  message.append(SpriteTreeSeasonBook.this.landscape.info.getId());
                  message.append(", task.error=");
                  message.append(task.getError());
                  throw new IllegalStateException(message.toString());
               }

               attached = SpriteTreeSeasonBook.this.isAttached;
               if (attached) {
                  SpriteTreeSeasonBook.this.attachSeason();
               }

            }
         }
      }

      @Override
      public void onFinish(TaskEvent event) {
         // Resets the start flag for the next load, installs the result, then tells the landscape
         // the load finished; a null landscape is treated as fatal and reported along with the
         // task state.
         RenderTask task = (RenderTask)event.getTask();
         boolean loadStarted = SpriteTreeSeasonBook.this.mySeasonLoadStarted;
         if (!loadStarted) {
            StringBuilder warning = new StringBuilder();
            warning.append("Season load start is not recorded, myPath=");
            warning.append(SpriteTreeSeasonBook.this.path);
            DebugLog.logSevere(warning.toString());
         }

         SpriteTreeSeasonBook.this.mySeasonLoadStarted = false;
         this.onFinish2();
         Landscape landscape = SpriteTreeSeasonBook.this.landscape;
         if (landscape != null) {
            landscape.notifyOnSeasonLoadFinish();
            return;
         }

         StringBuilder message = new StringBuilder();
         message.append("myLandscape is null, isDisposed()=");
         message.append(SpriteTreeSeasonBook.this.isDisposed);
         message.append(", isAttached=");
         message.append(SpriteTreeSeasonBook.this.isAttached);
         message.append(", this=");
         message.append(this);
         message.append(", myPath=");
         message.append(SpriteTreeSeasonBook.this.path);
         message.append(", mySeasonLoadTask=");
         message.append(SpriteTreeSeasonBook.this.mySeasonLoadTask);
         String text = message.toString();
         if (SpriteTreeSeasonBook.this.mySeasonLoadTask != null) {
            StringBuilder details = new StringBuilder();
            details.append(text);
            details.append(", mySeasonLoadTask.isCancelled()=");
            details.append(SpriteTreeSeasonBook.this.mySeasonLoadTask.isCancelled());
            details.append(", mySeasonLoadTask.getError()=");
            details.append(SpriteTreeSeasonBook.this.mySeasonLoadTask.getError());
            details.append(", mySeasonLoadTask.isRunning()=");
            details.append(SpriteTreeSeasonBook.this.mySeasonLoadTask.isRunning());
            text = details.toString();
         }

         throw new IllegalStateException(text);
      }
   };
   private EventListener onFadeTick = new EventListener<Event>() {
      @Override
      public void onEvent(Event event) {
         // Alpha grows by the elapsed delta divided by 600, so the fade takes about 600 ms
         // whatever the tick rate. For example, a 16 ms delta adds about 0.027. Past 1 it is
         // clamped, the timer is stopped, unhooked and dropped, and the stub is removed.
         SpriteTreeSeasonBook.this.mySeasonAlpha = SpriteTreeSeasonBook.this.mySeasonAlpha + SpriteTreeSeasonBook.this.mySeasonFadeInTimer.getDeltaMs() / 600.0F;
         if (SpriteTreeSeasonBook.this.mySeasonAlpha > 1.0F) {
            SpriteTreeSeasonBook.this.mySeasonAlpha = 1.0F;
            SpriteTreeSeasonBook.this.mySeasonFadeInTimer.stop();
            SpriteTreeSeasonBook.this.mySeasonFadeInTimer.onTick.removeListener(this);
            SpriteTreeSeasonBook.this.mySeasonFadeInTimer = null;
            if (SpriteTreeSeasonBook.this.myLandscapeStub != null) {
               SpriteTreeSeasonBook.this.detachLandscapeStub();
            }
         }

         // Applied on every tick, including the last one, so the container ends at exactly 1.
         SpriteTreeSeasonBook.this.reflectSeasonAlpha();
      }
   };

   public SpriteTreeSeasonBook(String path) {
      super(path);
   }

   /**
    * When assetsDir is given, it overrides the landscape's assets directory in
    * resolveAssetsUrlForSeasonId.
    */
   public SpriteTreeSeasonBook(String path, String assetsDir) {
      super(path, assetsDir);
   }

   /**
    * Places a LandscapeStubOfSky over the land below the horizon while no season tree is shown; a
    * second call without a detach throws.
    */
   private void attachLandscapeStub() {
      if (this.myLandscapeStub != null) {
         throw new RuntimeException("myLandscapeStub is not null");
      } else {
         this.myLandscapeStub = new LandscapeStubOfSky(this.getView());
         LandPart land = this.getView().land;
         int skyHorizonLevel = land.getSkyHorizonLevel();
         ((DisplayObjectContainer)this.dob).addChild(this.myLandscapeStub);
         // Y is the horizon level raised by one vector-scale unit, and height is land height minus
         // the horizon level. For example, horizon 300, scale 2 and land height 800 give y 298 and
         // height 500.
         this.myLandscapeStub.setY(skyHorizonLevel - this.getVectorScale() * 1.0F);
         this.myLandscapeStub.setWidth(land.getWidth());
         this.myLandscapeStub.setHeight(land.getHeight() - skyHorizonLevel);
      }
   }

   /**
    * Adds the tree root under this part's display object and makes it the content container. A
    * fade-in starts only when a stub is present, then subclasses get their hook, and the landscape
    * is invalidated and re-applied.
    */
   private void attachSeason() {
      StringBuilder message = new StringBuilder();
      message.append("SeasonBook.attachSeason(), seasonId=");
      message.append(this.mySeasonId);
      message.append(", path=");
      message.append(this.path);
      message.append(", landscape=");
      message.append(this.landscape.name);
      DebugLog.logDebug(message.toString());
      this.seasonAttached = true;
      DisplayObjectContainer season = this.mySeasonSpriteTree.getRoot();
      ((DisplayObjectContainer)this.dob).addChild(season);
      if (season == null) {
         throw new NullPointerException("season is null");
      } else {
         this.setContentContainer(season);
         if (this.myLandscapeStub != null) {
            this.fadeInSeason();
         }

         this.doAfterAttachSeason();
         this.getLandscape().invalidate();
         this.getLandscape().apply();
      }
   }

   private RenderTask createAssetsLoadTask(EventHub renderer, String seasonId) {
      String url = this.resolveAssetsUrlForSeasonId(seasonId);
      if (url == null) {
         StringBuilder message = new StringBuilder();
         message.append("createSeasonLoadTask(), url is null, seasonId=");
         message.append(seasonId);
         throw new RuntimeException(message.toString());
      } else {
         boolean isAssets;
         if (url.startsWith("assets://")) {
            isAssets = true;
         } else {
            isAssets = false;
         }

         String path = url;
         if (isAssets) {
            // strip the "assets://" prefix
            path = url.substring(9);
         }

         return new SpriteTreeDiskLoadTask((GlRenderer)renderer, path, isAssets);
      }
   }

   /**
    * Downloads into appdata/landscape/serverPath under the app's files directory, with a cache
    * copy at the same relative path under the cache root. The URL is a fixed server base plus
    * serverPath, passed through ShortIdCodec.toServerUrl.
    */
   private RenderTask createDownloadTask(EventHub renderer, String seasonId) {
      Context context = SystemContext.requireInstance().getContext();
      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append("http://appdata.landscapes.example/landscape/");
      urlBuilder.append(this.serverPath);
      String url = ShortIdCodec.toServerUrl(urlBuilder.toString());
      StringBuilder resourceBuilder = new StringBuilder();
      resourceBuilder.append(this.serverPath);
      resourceBuilder.append("/");
      resourceBuilder.append(seasonId);
      // Computed once here and captured by the result listener, so a later change to serverPath
      // does not alter which resource gets marked.
      String resourcePath = AppdataServer.buildRelativePathForLandscapeResource(resourceBuilder.toString());
      StringBuilder dirBuilder = new StringBuilder();
      dirBuilder.append("appdata/landscape/");
      dirBuilder.append(this.serverPath);
      String localDir = dirBuilder.toString();
      File dir = new File(context.getFilesDir(), localDir);
      SpriteTreeDownloadTask task = new SpriteTreeDownloadTask(seasonId, this.fileVersionIndex, (GlRenderer)renderer, dir, url);
      task.setCacheFile(new File(MemoryInfo.getCacheRoot(context), localDir));
      task.resultSignal.addListener(value -> this.mainMarkUsedFiles(resourcePath));
      task.onStartSignal.addListener(event -> this.getLandscape().contentLoadTaskStart(task));
      return task;
   }

   /**
    * Picks the source from fileResidence: 2 downloads, 1 reads assets, and anything else throws.
    * Either way the shared start listener and finish callback are wired in, so every load reports
    * through onSeasonLoadStart and onSeasonLoadFinish.
    */
   private RenderTask createSeasonLoadTask(EventHub renderer, String seasonId) {
      RenderTask task;
      if (this.fileResidence == 2) {
         task = this.createDownloadTask(renderer, seasonId);
      } else {
         if (this.fileResidence != 1) {
            StringBuilder message = new StringBuilder();
            message.append("Unexpected fileResidence=");
            message.append(this.fileResidence);
            throw new IllegalStateException(message.toString());
         }

         task = this.createAssetsLoadTask(renderer, seasonId);
      }

      task.onStartSignal.addListener(this.onSeasonLoadStart);
      task.onFinishCallback = this.onSeasonLoadFinish;
      return task;
   }

   /**
    * Assumes a stub exists; every caller checks for null first.
    */
   private void detachLandscapeStub() {
      ((DisplayObjectContainer)this.dob).removeChild(this.myLandscapeStub);
      this.myLandscapeStub.dispose();
      this.myLandscapeStub = null;
   }

   /**
    * Clears seasonAttached before the subclass hook and stops any fade. It removes the content
    * only if it is still a child of this part, then installs an empty container, so isContentSet
    * stays true afterwards.
    */
   private void detachSeason() {
      this.seasonAttached = false;
      this.doBeforeDetachSeason();
      MinuteTimer fadeInTimer = this.mySeasonFadeInTimer;
      if (fadeInTimer != null) {
         fadeInTimer.stop();
         this.mySeasonFadeInTimer.onTick.removeListener(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      DisplayObject content = this._contentContainer;
      if (content != null) {
         DisplayObjectContainer container = (DisplayObjectContainer)this.dob;
         if (content.parent == container) {
            container.removeChild(content);
         }
      }

      this.setContentContainer(new DisplayObjectContainer());
   }

   /**
    * The text after the last slash must be a known season id: a/b/x is accepted only if x is in
    * SeasonMap.seasonIds. Otherwise it records season and filePath as crash keys and throws. The
    * file is then marked used with the landscape expiration age, or the shorter age when
    * Flags.extraFlag is set.
    */
   private void mainMarkUsedFiles(String path) {
      int slashIndex = path.lastIndexOf("/");
      if (slashIndex == -1) {
         throw new IllegalStateException("slash missing in path");
      } else {
         String season = path.substring(slashIndex + 1);
         if (!SeasonMap.seasonIds.contains(season)) {
            Crashlytics.setString("season", season);
            Crashlytics.setString("filePath", path);
            throw new IllegalStateException("File name is not a season");
         } else {
            long expirationAge = AppdataRepository.LANDSCAPE_EXPIRATION_AGE_MS;
            if (Flags.extraFlag) {
               // 12 hours
               expirationAge = 43200000L;
            }

            YoRepository.INSTANCE.getAppDataRepository().markFileUsage(path, expirationAge);
         }
      }
   }

   /**
    * Does nothing until a season has loaded. The marking goes through the controller's post inside
    * a MarkUsedFilesAction rather than running inline.
    */
   private void markUsedFiles() {
      if (this.mySeasonId != null) {
         StringBuilder pathBuilder = new StringBuilder();
         pathBuilder.append(this.serverPath);
         pathBuilder.append("/");
         pathBuilder.append(this.mySeasonId);
         String resourcePath = AppdataServer.buildRelativePathForLandscapeResource(pathBuilder.toString());
         SystemContext.requireInstance().controller.post(new MarkUsedFilesAction(this, resourcePath));
      }
   }

   /**
    * Skips the marking if the book was disposed between the post and the run.
    */
   private Unit markUsedFilesUnlessDisposed(String path) {
      if (this.isDisposed) {
         return null;
      }
      this.mainMarkUsedFiles(path);
      return null;
   }

   /**
    * Public so that MarkUsedFilesAction can reach the private marking logic.
    */
   public Unit runMarkUsedFiles(String path) {
      this.markUsedFilesUnlessDisposed(path);
      return null;
   }

   /**
    * Reached only after a content container has been set.
    */
   private void reflectSeasonAlpha() {
      this._contentContainer.setAlpha(this.mySeasonAlpha);
   }

   /**
    * Drops whatever is shown, adds the stub for the land role, cancels any running load, and
    * starts a new one for the current season even if it equals mySeasonId, which
    * updateSeasonLoading would skip.
    */
   private void reloadSeason() {
      GlRenderer renderer = this.getYostage().getRenderer();
      if (this._contentContainer != null) {
         this.detachSeason();
      }

      if (this.myLandscapeStub == null && this.myIsLandRole) {
         this.attachLandscapeStub();
      }

      Task2 previousTask = this.mySeasonLoadTask;
      if (previousTask != null) {
         previousTask.cancel();
      }

      String seasonId = this.resolveSeasonId();
      RenderTask task = this.createSeasonLoadTask(renderer, seasonId);
      this.mySeasonLoadTask = task;
      this.myLoadingSeasonId = seasonId;
      task.start();
   }

   private String resolveAssetsUrlForSeasonId(String seasonId) {
      String landscapeAssetsDir = this.getLandscape().assetsDir;
      String dir = this.assetsDir;
      if (dir == null) {
         dir = landscapeAssetsDir;
      }

      StringBuilder url = new StringBuilder();
      url.append("assets://");
      url.append(dir);
      url.append("/");
      url.append(seasonId);
      return url.toString();
   }

   /**
    * Keeps one load aimed at the current season. An in-flight load for that season is left alone,
    * and one for another season is cancelled. A new load starts only if the wanted season differs
    * from the shown one: showing a, loading b and now wanting a cancels b and starts nothing.
    */
   private void updateSeasonLoading() {
      String seasonId = this.resolveSeasonId();
      String loadingSeasonId = this.myLoadingSeasonId;
      if (loadingSeasonId != null) {
         if (CommonUtils.safeEquals(loadingSeasonId, seasonId)) {
            return;
         }

         this.mySeasonLoadTask.cancel();
         this.mySeasonLoadTask = null;
      }

      if (!CommonUtils.safeEquals(this.mySeasonId, seasonId)) {
         GlRenderer renderer = this.getYostage().getRenderer();
         if (this.mySeasonLoadTask != null) {
            StringBuilder message = new StringBuilder();
            message.append("mySeasonLoadTask is not null, mySeasonId=");
            message.append(this.mySeasonId);
            throw new IllegalStateException(message.toString());
         } else {
            RenderTask task = this.createSeasonLoadTask(renderer, seasonId);
            this.mySeasonLoadTask = task;
            this.myLoadingSeasonId = seasonId;
            task.start();
         }
      }
   }

   @Override
   public DisplayObject buildDobForKey(String key) {
      if (!this.isAttached) {
         throw new RuntimeException("SeasonBook is not attached");
      } else {
         SpriteTree spriteTree = this.mySeasonSpriteTree;
         if (spriteTree == null) {
            StringBuilder message = new StringBuilder();
            message.append("myCurrentSpriteTree is null, name=");
            message.append(key);
            message.append(", seasonBook is attached");
            throw new RuntimeException(message.toString());
         } else {
            return spriteTree.buildDob(key);
         }
      }
   }

   /**
    * Subclass hook, run after the season root is added and before the landscape is re-applied.
    */
   protected void doAfterAttachSeason() {
   }

   @Override
   protected void doAttach() {
      if (this.myGlContextRestorePending) {
         this.myGlContextRestorePending = false;
         this.reloadSeason();
      } else {
         SpriteTree spriteTree = this.mySeasonSpriteTree;
         if (spriteTree == null) {
            if (this.myIsLandRole) {
               this.attachLandscapeStub();
            }

         } else if (spriteTree.getRoot() == null) {
            StringBuilder message = new StringBuilder();
            message.append("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, mySeasonId=");
            message.append(this.mySeasonId);
            message.append(", path=");
            message.append(this.path);
            throw new RuntimeException(message.toString());
         } else {
            this.attachSeason();
            this.updateSeasonLoading();
         }
      }
   }

   @Override
   protected Task2 doCreatePreloadTask() {
      YoStage stage = this.getYostage();
      GlRenderer renderer = stage.getRenderer();
      String seasonId = this.resolveSeasonId();
      if (seasonId == null) {
         StringBuilder message = new StringBuilder();
         message.append("seasonId is null, momentModel...\n");
         message.append(stage.getModel().momentModel);
         throw new RuntimeException(message.toString());
      } else if (this.mySeasonLoadTask != null) {
         StringBuilder message = new StringBuilder();
         message.append("mySeasonLoadTask is not null, mySeasonId=");
         message.append(this.mySeasonId);
         throw new IllegalStateException(message.toString());
      } else {
         this.mySeasonLoadTask = this.createSeasonLoadTask(renderer, seasonId);
         this.myLoadingSeasonId = seasonId;
         Task2 timeoutTask = new TimeoutTask(2000L, this.mySeasonLoadTask);
         timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask");
         return timeoutTask;
      }
   }

   @Override
   protected void doDetach() {
      if (this.myLandscapeStub != null) {
         this.detachLandscapeStub();
      }

      this.detachSeason();
   }

   @Override
   protected void doDispose() {
      this.getYostage().getRenderer().createdEvent.removeListener(this.onGlContextRestored);
      if (this.mySeasonLoadTask != null) {
         StringBuilder message = new StringBuilder();
         message.append("mySeasonLoadTask.isRunning()=");
         message.append(this.mySeasonLoadTask.isRunning());
         DebugLog.logDebug(message.toString());
         if (this.mySeasonLoadTask.isRunning()) {
            this.mySeasonLoadTask.cancel();
         } else {
            this.mySeasonLoadTask.onStartSignal.removeListener(this.onSeasonLoadStart);
            this.mySeasonLoadTask.onFinishCallback = null;
         }

         this.mySeasonLoadTask = null;
      }

      if (this.mySeasonSpriteTree != null) {
         this.mySeasonSpriteTree.dispose();
         this.mySeasonSpriteTree = null;
      }

      MinuteTimer fadeInTimer = this.mySeasonFadeInTimer;
      if (fadeInTimer != null) {
         fadeInTimer.stop();
         this.mySeasonFadeInTimer.onTick.removeListener(this.onFadeTick);
         this.mySeasonFadeInTimer = null;
      }

      super.doDispose();
   }

   @Override
   protected void doHalfDayTick() {
      this.markUsedFiles();
   }

   @Override
   protected void doInit() {
      this.getYostage().getRenderer().createdEvent.addListener(this.onGlContextRestored);
   }

   @Override
   protected void doPossibleSeasonChange() {
      this.updateSeasonLoading();
   }

   /**
    * Subclass hook, run at the start of detachSeason after seasonAttached is cleared.
    */
   protected void doBeforeDetachSeason() {
   }

   /**
    * In instant mode the stub is dropped and alpha jumps to 1. Otherwise the content starts
    * transparent and a timer built with 16 drives onFadeTick. An existing timer is reported
    * through assertFailure before the new one is created.
    */
   public void fadeInSeason() {
      if (this.landscape.getStage().getOptions().isInstant()) {
         if (this.myLandscapeStub != null) {
            this.detachLandscapeStub();
         }

         this.mySeasonAlpha = 1.0F;
         this.reflectSeasonAlpha();
      } else {
         this.mySeasonAlpha = 0.0F;
         this.reflectSeasonAlpha();
         if (this.mySeasonFadeInTimer != null) {
            DebugLog.assertFailure("mySeasonFadeInTimer != null");
         }

         this.mySeasonFadeInTimer = new MinuteTimer(16L);
         this.mySeasonFadeInTimer.onTick.addListener(this.onFadeTick);
         this.mySeasonFadeInTimer.start();
      }
   }

   @Override
   public boolean isContentSet() {
      return this._contentContainer != null;
   }

   /**
    * Switches to downloading and derives serverPath from the landscape's id; fileVersionIndex is
    * passed to each download task.
    */
   public void setServerResidenceForNativeLandscape(Landscape landscape, int fileVersionIndex) {
      this.fileResidence = 2;
      this.serverPath = AppdataServer.resolveNativeLandscapePath(landscape.info.getId());
      this.fileVersionIndex = fileVersionIndex;
   }
}
