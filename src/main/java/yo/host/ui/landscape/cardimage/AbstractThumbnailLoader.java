/*
 * Loads landscape thumbnails with the shared Picasso instance into LoadTarget views, sized from
 * setThumbnailSize, which must run before any load. Remote items are fetched by URL, and each
 * finished download goes to scheduleNotify, which may post a changeSignal dispatch on the handler.
 * Local and content-URI items try their cached thumbnail file first; if that fails, a
 * ThumbnailTask builds the file from the archive and thumbnailReadySignal reports the item.
 * Requested URLs are kept in requestedUrls, which drives cancelRequests and the cache invalidation
 * that CacheCleaner does on dispose(true) or when the static dispose timer fires.
 */
package yo.host.ui.landscape.cardimage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import kotlin.Unit;
import kotlin.math.MathKt;

import app.core.DebugLog;
import app.core.SystemContext;
import app.collect.ListUtil;
import app.event.Signal;
import app.gl.PointF2;
import app.landscape.local.ThumbnailTask;
import rs.lib.mp.Flags;
import rs.lib.mp.download.InternetAccessLock;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.x.ListenerFactory;
import rs.lib.mp.time.MinuteTimer;
import rs.lib.mp.util.SystemUtils;
import yo.app.R;
import yo.host.nav.PicassoUtil;
import yo.host.ui.landscape.cardimage.target.LoadTarget;
import yo.host.ui.landscape.category2.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;

public abstract class AbstractThumbnailLoader {
    /**
     * One shared instance, passed explicitly to the static clearCacheFor by dispose and by
     * DisposeListener.
     */
    public static final CacheCleaner cacheCleaner = new CacheCleaner();
    /**
     * Static, so it is shared by every loader: startDisposeTimer sets it, a new loader's
     * constructor stops it, and clearCacheEntries disposes it and sets it to null.
     */
    private static MinuteTimer disposeTimer;
    public Signal<Object> changeSignal;
    public int placeholderRes;
    public Signal<ThumbnailReadyEvent> thumbnailReadySignal;
    private PointF2 myThumbnailSize;
    private boolean myDisposed;
    private final PhotoLandscapeHelper myPhotoLandscapeHelper;
    private final RoundedCornersTransformation myRoundedTransform;
    /**
     * Keyed by thumbnail URL while a ThumbnailTask runs, so a second request for the same URL
     * starts no second task. It is concurrent because the finish listener removes entries.
     */
    private final Map<String, ThumbnailTask> myThumbTasks;

    public AbstractThumbnailLoader(Context context) {
        changeSignal = new Signal<Object>();
        thumbnailReadySignal = new Signal();
        placeholderRes = R.drawable.landscape_thumb_placeholder;
        requestedUrls = new ArrayList<String>();
        myThumbTasks = new ConcurrentHashMap<String, ThumbnailTask>();

        myPhotoLandscapeHelper = new PhotoLandscapeHelper(context);

        inFlightUrls = new HashSet<String>();
        callbacks = new HashMap<String, DownloadCallback>();
        handler = SystemContext.companion.getInstance().getHandler();
        transformEnabled = true;

        // A new loader cancels the delayed invalidation scheduled by an earlier loader's
        // startDisposeTimer, so images that are about to be shown again stay in Picasso's memory
        // cache.
        if (disposeTimer != null) {
            DebugLog.logTagged("LandscapeThumbnailLoader", "init: removing dispose timer");
            disposeTimer.stop();
            disposeTimer.onTick.removeAll();
            disposeTimer = null;
        }
        // The radius is read in pixels and used with a zero margin on all four corners, and it is
        // reused by every request while transformEnabled is true.
        int r = context.getResources().getDimensionPixelSize(R.dimen.organizer_thumbnail_radius);
        myRoundedTransform = new RoundedCornersTransformation(r, 0, RoundedCornersTransformation.CornerType.ALL);
    }

    /**
     * Create thumbnail file from landscape archive (local file or content uri)
     *
     * @param position      in the array of items displayed
     * @param viewItem      item to create the thumbnail for
     */
    protected final void createThumbnailFromArchive(final int position, final LandscapeViewItem viewItem) {
        DebugLog.logTagged("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId);
        SystemUtils.processQueue();
        LandscapeInfo landscapeInfo = viewItem.landscapeInfo;
        if (landscapeInfo == null) {
            return;
        }

        final String url = viewItem.thumbnailUrl;
        if (url == null) {
            return;
        }

        // A task for this URL is already running, and its finish listener will report the result.
        if (this.myThumbTasks.containsKey(url)) return;

        Uri uri;
        String path = landscapeInfo.getLocalPath();
        if (path != null) {
                uri = Uri.parse("file://" + path);
        } else {
            uri = landscapeInfo.getUri();
        }

        String cacheDir = this.myPhotoLandscapeHelper.getThumbDirCacheDir();
        // Throws a NullPointerException if setThumbnailSize was never called; a size of 120.6 by
        // 80.4, for example, becomes 121 by 80.
        int width = MathKt.roundToInt(this.myThumbnailSize.x);
        int height = MathKt.roundToInt(this.myThumbnailSize.y);

        final ThumbnailTask task = new ThumbnailTask(uri, cacheDir, width, height, landscapeInfo);
        task.onFinishSignal.addOnceListener(ListenerFactory.fromLambda(event -> {
            AbstractThumbnailLoader.this.myThumbTasks.remove(url);
            File thumbFile = task.getThumbnailFile();
            if (thumbFile != null) {
                DebugLog.logTagged("LandscapeThumbnailLoader", "onThumbFileReady: " + thumbFile);
                if (!AbstractThumbnailLoader.this.myDisposed) {
                    AbstractThumbnailLoader.this.requestedUrls.add("file://" + thumbFile.getAbsolutePath());
                    AbstractThumbnailLoader.this.thumbnailReadySignal.dispatch(new ThumbnailReadyEvent(position, viewItem));
                }
            }
            return Unit.INSTANCE;
        }));
        // The task is stored before start, so a task that finishes inside start still finds its
        // entry to remove.
        myThumbTasks.put(url, task);
        task.start();
    }

    public final void dispose(boolean clearCache) {
        SystemUtils.processQueue();
        // Setting the flag first stops task and download callbacks that arrive later from
        // dispatching, and the listeners are then dropped and tagged requests cancelled.
        this.myDisposed = true;
        this.thumbnailReadySignal.removeAll();
        this.changeSignal.removeAll();
        this.cancelRequests();
        if (clearCache) {
            // This invalidation only happens while a dispose timer is set, because
            // clearCacheEntries does nothing when the timer is null.
            CacheCleaner.clearCacheFor(cacheCleaner, this.getPicasso(), this.requestedUrls);
        }

    }

    public final Picasso getPicasso() {
        return PicassoUtil.getPicasso();
    }

    protected final void loadThumbnail(int position, LandscapeViewItem item, final LoadTarget listener) {
        SystemUtils.processQueue();
        final String url = item.thumbnailUrl;
        if (url == null) {
            return;
        }

        // Each URL is stored at most once, so cancelRequests and the cache cleaning touch it a
        // single time.
        if (!this.requestedUrls.contains(url)) {
            this.requestedUrls.add(url);
        }
        // Content-URL ids and local landscape ids both take the archive path. A landscapeInfo
        // whose id is null throws IllegalStateException instead.
        if (LandscapeInfo.Companion.isContentUrl(item.landscapeId)) {
            this.loadArchiveThumbnail(position, item, listener);
        } else {
            LandscapeInfo landscapeInfo = item.landscapeInfo;
            if (landscapeInfo != null) {
                String id = landscapeInfo.getId();
                if (id == null) {
                    throw new IllegalStateException("Required value was null.");
                }

                if (LandscapeInfo.Companion.isLocal(id)) {
                    this.loadArchiveThumbnail(position, item, listener);
                    return;
                }
            }
            // A remote landscape is skipped while internet access is locked, which leaves the
            // target exactly as it was.
            if (InternetAccessLock.isLocked() && LandscapeInfo.Companion.isRemote(item.landscapeId)) {
                return;
            }
            this.loadUrl(url, listener);
        }
    }

    public final void setThumbnailSize(PointF2 thumbnailSize) {
        this.myThumbnailSize = thumbnailSize;
    }

    public final void setTransformEnabled(boolean enabled) {
        this.transformEnabled = enabled;
    }

    public final void startDisposeTimer() {
        DebugLog.logTagged("LandscapeThumbnailLoader", "startDisposeTimer: ...");
        SystemUtils.processQueue();
        // The delay is 10 seconds when Flags.enabled is set and 10 minutes otherwise.
        TimeUnit unit = Flags.enabled ? TimeUnit.SECONDS : TimeUnit.MINUTES;
        MinuteTimer timer = new MinuteTimer(unit.toMillis(10L), 1);
        // The listener holds the requestedUrls list itself, not a copy, so URLs added before the
        // timer fires are invalidated too.
        DisposeListener listener = new DisposeListener(this.getPicasso(), this.requestedUrls);
        timer.onTick.addListener(listener);
        timer.start();
        // The static field is replaced; the constructor of the next loader, or clearCacheEntries,
        // is what stops it.
        disposeTimer = timer;
    }

    /**
     * Apply the rounded corners transformation to loaded images
     */
    private boolean transformEnabled;
    /**
     * Async post target
     */
    private final Handler handler;
    /**
     * Requested url to download
     */
    private final List<String> requestedUrls;
    /**
     * Urls that finished loading
     */
    private final Set<String> inFlightUrls;
    /**
     * Requested url to callback
     */
    private final Map<String, DownloadCallback> callbacks;
    /**
     * Dispatches the change notification on the next cycle
     */
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public final void run() {
            // Dispatches null, so listeners learn only that something changed, not which URLs.
            AbstractThumbnailLoader.this.changeSignal.dispatch(null);
        }
    };

    /**
     * Download image to cache with Picasso.
     *
     * @param url      Target url
     * @param listener to notify image loading result
     */
    @SuppressWarnings("SameParameterValue")
    private void loadUrl(String url, LoadTarget listener) {
        DownloadCallback callback = new DownloadCallback(url);
        // A later load of the same URL replaces the callback stored for it.
        callbacks.put(url, callback);
        listener.showLoading();
        // The URL tag lets cancelRequests reach this request through cancelTag. centerCrop needs
        // the resize that follows, or Picasso rejects the request.
        RequestCreator request = getPicasso().load(url).
                tag(url).
                centerCrop().
                resize(
                        MathKt.roundToInt(myThumbnailSize.x),
                        MathKt.roundToInt(myThumbnailSize.y)
                );

        if (transformEnabled) {
            request.transform(myRoundedTransform);
        }
        request.placeholder(placeholderRes);
        listener.load(request, callback);
    }

    private final void loadArchiveThumbnail(final int position, final LandscapeViewItem item, final LoadTarget listener) {
        listener.setPlaceholder(placeholderRes);

        // An error means the cached thumbnail file could not be loaded, so it is built from the
        // archive, and thumbnailReadySignal tells the host when it is ready. Success needs no
        // extra step.
        Callback callback = new Callback() {
            @Override
            public void onError(Exception e) {
                createThumbnailFromArchive(position, item);
            }

            @Override
            public void onSuccess() {
            }
        };

        RequestCreator request = getPicasso().load(
                item.thumbnailUrl
        ).centerCrop().
                resize(
                        MathKt.roundToInt(myThumbnailSize.x),
                        MathKt.roundToInt(myThumbnailSize.y)
                );
        if (transformEnabled) {
            request.transform(myRoundedTransform);
        }
        request.placeholder(placeholderRes);
        listener.load(request, callback);
    }

    private static MinuteTimer getDisposeTimer() {
        return disposeTimer;
    }

    public static void setDisposeTimer(MinuteTimer timer) {
        disposeTimer = timer;
    }

    private void scheduleNotify(String url) {
        // Completions that arrive after dispose are ignored.
        if (myDisposed) {
            return;
        }
        if (inFlightUrls.contains(url)) {
            return;
        }
        inFlightUrls.add(url);
        // The flush is posted only when the set reaches two distinct URLs: the first URL gives
        // size 1 and returns, the second gives size 2 and posts, and a third gives size 3 and
        // returns. The set is never cleared here.
        if (inFlightUrls.size() != 2) {
            return;
        }
        /*
         * Optimize: process update notification asynchronously
         */
        handler.post(flushRunnable);
    }

    public final void cancelRequests() {
        int length = this.requestedUrls.size();

        for(int i = 0; i < length; ++i) {
            String url = this.requestedUrls.get(i);
            this.getPicasso().cancelTag(url);
        }

    }

    /**
     * Timer tick listener that invalidates the held URL list through the shared CacheCleaner.
     */
    protected static final class DisposeListener implements EventListener<Event> {
        private final Picasso picasso;
        private final List<String> items;

        public DisposeListener(Picasso myPicasso, List<String> myItems) {
            picasso = myPicasso;
            items = myItems;
        }

        @Override
        public void onEvent(Event event) {
            CacheCleaner.clearCacheFor(AbstractThumbnailLoader.cacheCleaner, this.picasso, this.items);
        }
    }

    public static final class ThumbnailReadyEvent extends Event {
        public int index;
        public LandscapeViewItem viewItem;

        public ThumbnailReadyEvent(int index, LandscapeViewItem viewItem) {
            // Uses the generic change event type and carries the list position and the item whose
            // thumbnail file is ready.
            super(Event.Companion.getChange());
            this.index = index;
            this.viewItem = viewItem;
        }
    }

    /**
     * Both outcomes go to scheduleNotify, so a failed download also counts as finished; errors are
     * logged as well.
     */
    private final class DownloadCallback extends Object implements Callback {
        private final String url;

        public DownloadCallback(String url) {
            super();
            this.url = url;
        }

        public void onError(Exception e) {
            DebugLog.logTagged("LandscapeThumbnailLoader", "download: onError " + this.url);
            AbstractThumbnailLoader.this.scheduleNotify(url);
        }

        public void onSuccess() {
            AbstractThumbnailLoader.this.scheduleNotify(url);
        }
    }

    public static final class CacheCleaner {
        private CacheCleaner() {
        }

        public static final void clearCacheFor(CacheCleaner instance, Picasso picasso, List items) {
            instance.clearCacheEntries(picasso, items);
        }

        private void clearCacheEntries(Picasso picasso, List<String> items) {
            DebugLog.logTagged("LandscapeThumbnailLoader", "clearCache: items " + items.size());
	        MinuteTimer timer = AbstractThumbnailLoader.getDisposeTimer();
	        // Runs only while a timer exists. The timer is disposed and cleared before
	        // invalidating, so a timer leads to one invalidation at most.
	        if (timer != null) {
		        timer.dispose();
		        AbstractThumbnailLoader.setDisposeTimer(null);
		        if (!items.isEmpty()) {
			        // The ListUtil.forEach call is skipped for an empty list.
			        ListUtil.forEach(items, new ClearCacheTask(items, picasso));
		        }
		        DebugLog.logTagged("LandscapeThumbnailLoader", "clearCache: finished");
	        }
        }
    }
}
