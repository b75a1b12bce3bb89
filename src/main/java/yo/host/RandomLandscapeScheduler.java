/*
 * Rotates a random landscape: it keeps a current id, a downloaded next id, a seen flag and a local
 * switch time, and promotes next to current once the current one was seen and the switch time is
 * reached. seeCurrent and onNextReady both feed updateSwitch, which either switches at once or
 * arms a MinuteTimer whose tick switches. After each switch a WorkManager job is queued to
 * download the following landscape. Setters call host.markChanged only once load has set
 * initialized, and save and load round-trip the state through JSON.
 */
package yo.host;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import app.core.SystemContext;
import app.json.JsonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;
import yo.host.startup.HostModel;
import yo.host.startup.StoreConfig;

public final class RandomLandscapeScheduler {
    /**
     * Cap on history entries; switchLandscape drops the oldest entry when a switch grows the list
     * past seven.
     */
    private final int maxHistorySize;
    public final Signal<Event> tickEvent;
    private final MinuteTimer ticker;
    /**
     * Length of one switch cycle: a day normally, a minute when verbose logging is on outside the
     * Huawei store (set in start). It is also the rounding unit in findNextSwitchLocalTime and the
     * fallback in calcDelayToNextLoad.
     */
    private long switchDelayMs;
    /**
     * Previously current ids, oldest first; switchLandscape removes an id before appending it, so
     * a re-shown id moves to the end instead of being added again.
     */
    private final ArrayList<String> history;
    private long switchCount;
    /**
     * Starts as a fixed landscape URL; while it still equals that value, save writes no "current"
     * node.
     */
    private String currentId;
    private String nextId;
    /**
     * Whether the user has displayed currentId; updateSwitch does nothing until it is true, and
     * switchLandscape resets it to false for the newly promoted id.
     */
    private boolean currentSeen;
    /**
     * Local time at which the next switch is due; when Clock.isUnset reports it unset,
     * updateSwitch switches immediately.
     */
    private long switchLocalTime;
    /**
     * Downloads counted for the local day of switchLocalTime; setSwitchLocalTime zeroes it when
     * the day number changes.
     */
    private long todayDownloadCount;
    /**
     * Gates markChanged in every setter. Load sets it after current, seen and next are restored,
     * so only those three loaded values skip markChanged.
     */
    private boolean initialized;
    /**
     * Absolute time before which the next download worker should not start; chosen randomly in the
     * tick listener.
     */
    private long nextLoadTime;
    private LandscapeIdResolver host;
    private final EventListener<Event> tickListener;

    public RandomLandscapeScheduler(LandscapeIdResolver host) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.maxHistorySize = 7;
        this.tickEvent = new Signal<>(false, 1, null);
        // Starts with a one-day delay; updateSwitch resets it to the real time left before each
        // start, capped at one day.
        this.ticker = new MinuteTimer(86400000L, 1);
        this.switchDelayMs = 86400000L;
        this.history = new ArrayList<>(7);
        this.currentId = "http://landscape.yowindow.com/l/2469";
        this.tickListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                long randomDelay;
                double delayMs;

                Log2.info("random-landscape onTickSwitch()");
                // Without a downloaded next landscape there is nothing to switch to, so the tick
                // is ignored and no download delay is chosen.
                if (getNextId() == null) {
                    Log2.info("random-landscape nextId is null, skipped");
                    return;
                }
                // The download start is randomized: up to switchDelayMs/12 in verbose mode, or up
                // to two hours otherwise. For example, a one-minute cycle gives up to 5,000 ms,
                // and rnd 0.25 with the two-hour cap gives 1,800,000 ms.
                if (Flags.verboseLogEnabled) {
                    delayMs = RandomLandscapeScheduler.this.switchDelayMs / 12;
                } else {
                    delayMs = 7_200_000L;
                }
                double rnd = Math.random();
                randomDelay = (long) (delayMs * rnd);
                Log2.info("random-landscape.onTickSwitch(), nextLoadDelayMs=" + randomDelay);
                // Set before switching, because switchLandscape reads it through
                // calcDelayToNextLoad when it queues the download worker.
                RandomLandscapeScheduler.this.nextLoadTime = Clock.now() + randomDelay;
                RandomLandscapeScheduler.this.switchLandscape();
            }
        };
    }

    /**
     * Time to wait before the next download. It is zero when nextLoadTime is unset or already
     * past, and the remaining time otherwise. A remainder over a day is reported to Crashlytics
     * and replaced by switchDelayMs. For example, nextLoadTime 30 minutes ahead gives 1,800,000.
     */
    private final long calcDelayToNextLoad() {
        if (Clock.isUnset(this.nextLoadTime)) {
            return 0L;
        }
        long t = Clock.now();
        long delay = this.nextLoadTime - t;
        if (delay < 0L) {
            return 0L;
        }
        if (delay > 24 * 60 * 60 * 1000L) {
            Crashlytics.Companion.setLong("delayMs", delay);
            Crashlytics.Companion.recordException(new IllegalStateException("delay exceeds a day, replaced with regular delay"));
            return this.switchDelayMs;
        }
        return delay;
    }

    public final void save(JSONObject parent) {
        // "current" and "next" are removed rather than written when they hold the default id or
        // null, so their absence in the JSON means defaults on load. switchLocalTime is stored as
        // GMT-formatted text that load reads back with Clock.parseTime.
        Intrinsics.checkNotNullParameter(parent, "parent");
        if (!Intrinsics.areEqual(this.currentId, "http://landscape.yowindow.com/l/2469")) {
            JSONObject node = JsonUtil.getObjectOrCreate(parent, "current", true);
            if (node == null) {
                throw new IllegalStateException("node is null");
            }
            JsonUtil.putString(node, "id", currentId);
            JsonUtil.putBoolean(node, "seen", currentSeen);
        } else {
            JsonUtil.remove2(parent, "current");
        }
        if (this.nextId != null) {
            JSONObject node = JsonUtil.getObjectOrCreate(parent, "next", true);
            if (node == null) {
                throw new IllegalStateException("node is null");
            }
            JsonUtil.putString(node, "id", this.nextId);
        } else {
            JsonUtil.remove2(parent, "next");
        }
        JsonUtil.putLong(parent, "counter", this.switchCount);
        JsonUtil.putString(parent, "switchLocalTime", Clock.formatGmt(this.switchLocalTime));
        JsonUtil.putLong(parent, "todayLandscapeDownloadCount", this.todayDownloadCount);
        writeHistory(parent);
    }

    public final long getSwitchCount() {
        return this.switchCount;
    }

    public final String getCurrentId() {
        return this.currentId;
    }

    public final boolean isCurrentSeen() {
        return this.currentSeen;
    }

    public final ArrayList<String> getHistory() {
        return this.history;
    }

    public final String getNextId() {
        return this.nextId;
    }

    public final boolean isSwitchTimeReached() {
        // True only strictly after switchLocalTime; an exactly equal time counts as not reached
        // here, while updateSwitch already switches at delta zero.
        long t = Clock.currentLocalTime();
        long delay = this.switchLocalTime - t;
        return delay < 0L;
    }

    // Rounds the current local time up to the next multiple of the switch delay
    private final long findNextSwitchLocalTime() {
        // Adding one delay before flooring makes the result strictly later than now and at most
        // one delay ahead. For example, with a one-minute delay, 10:30:20 becomes 10:31:00; with a
        // one-day delay, any time on day N becomes the start of day N+1.
        long now = Clock.currentLocalTime() + this.switchDelayMs;
        long nextTime = now / this.switchDelayMs * this.switchDelayMs;
        Log2.info("findNextSwitchLocalTime(), result=" + Clock.formatDateTime(nextTime) + ", myLandscapeSwitchDelayMs=" + this.switchDelayMs);
        return nextTime;
    }

    private final void scheduleSwitch(long delay) {
        // Mirrors the check in switchLandscape, which the timer's tick will reach, so the timer is
        // never armed for an unseen current landscape.
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet");
        }
        Log2.info("random-landscape scheduleSwitch(), delay.sec=" + (float)delay / 1000.0f);
        Log2.info("random-landscape");
        // The delay is set before reset and start so the restarted countdown uses the new
        // remaining time, not the previous one.
        this.ticker.setDelay(delay);
        this.ticker.reset();
        this.ticker.start();
    }

    public final void onNextReady(String landscapeId) {
        Intrinsics.checkNotNullParameter(landscapeId, "landscapeId");
        Log2.info("random-landscape onNextReady(), landscapeId=" + landscapeId);
        setNextId(landscapeId);
        setTodayDownloadCount(this.todayDownloadCount + 1);
        // Outside verbose mode, a third or later download on the same day is reported to
        // Crashlytics as non-fatal, but the id is still accepted.
        if (!Flags.verboseLogEnabled) {
            if (this.todayDownloadCount > 2) {
                Crashlytics.Companion.setLong("todayLandscapeDownloadCount", this.todayDownloadCount);
                Crashlytics.Companion.recordException(new IllegalStateException("Too many landscape downloads today"));
            }
        }
        // Persists the new next id before updateSwitch may switch at once and change state again.
        this.host.flushPendingChanges();
        updateSwitch();
    }

    private final void setCurrentSeen(boolean seen) {
        if (this.currentSeen == seen) return;
        this.currentSeen = seen;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    private final void setSwitchLocalTime(long value) {
        long oldValue = this.switchLocalTime;
        if (oldValue == value) return;
        // The download counter is per local day: moving the switch time to another day number, for
        // example from 23:59 to 00:00 the next day, resets it to zero.
        if (Clock.dayNumber(oldValue) != Clock.dayNumber(value)) {
            setTodayDownloadCount(0L);
        }
        this.switchLocalTime = value;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    private final void setTodayDownloadCount(long value) {
        if (this.todayDownloadCount == value) return;
        this.todayDownloadCount = value;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    /**
     * Acts only when current is seen and next is ready. It switches now if the switch time is
     * unset or due; otherwise it arms the timer for the remaining delta, capped at one day with a
     * Crashlytics report. For example, a switch time three hours ahead arms the ticker for
     * 10,800,000 ms.
     */
    private final void updateSwitch() {
        Log2.info("random-landscape updateSwitch(), switchLocalTime=" + Clock.formatDateTime(this.switchLocalTime) + ", currentSeen=" + this.currentSeen + ", nextId=" + this.nextId);
        if (!this.currentSeen) return;
        if (this.nextId == null) return;
        if (Clock.isUnset(this.switchLocalTime)) {
            Log2.info("random-landscape.updateLandscape() before switchLandscape(), because switchLocalTime is NaN");
            switchLandscape();
            return;
        }
        long t = Clock.currentLocalTime();
        long delta = this.switchLocalTime - t;
        if (delta <= 0L) {
            Log2.info("random-landscape.updateLandscape() before switchLandscape(), because delta is negative, delta=" + delta);
            switchLandscape();
            return;
        }
        if (delta > 86400000L) {
            Crashlytics.Companion.recordException(new IllegalStateException("delta is longer than 24 hours, rescheduled"));
            delta = 86400000L;
        }
        scheduleSwitch(delta);
    }

    public final void readHistory(JSONObject parent) throws JSONException {
        // Replaces history with the ids in the "history" array, skipping entries without an object
        // or without an "id". No size cap is applied here; the seven-entry limit takes effect on
        // the next switch. getJSONObject may throw JSONException.
        this.history.clear();
        JSONArray data = JsonUtil.getArray(parent, "history");
        if (data == null) {
            return;
        }
        int n = data.length();
        for (int i = 0; i < n; i++) {
            JSONObject node = data.getJSONObject(i);
            if (node == null) continue;
            String id = JsonUtil.getString(node, "id");
            if (id == null) continue;
            this.history.add(id);
        }
        for (String id2 : this.history) {
            Log2.info(id2);
        }
    }

    /**
     * Replaces "history" with an array of {"id": ...} objects in list order, the format
     * readHistory parses. Checked JSON exceptions are rethrown unchecked through rethrow.
     */
    private final void writeHistory(JSONObject json) {
        try {
            JsonUtil.remove2(json, "history");
            JSONArray data = new JSONArray();
            json.put("history", data);
            Iterator<String> iterator = this.history.iterator();
            while (iterator.hasNext()) {
                String id = iterator.next();
                JSONObject node = new JSONObject();
                node.put("id", id);
                data.put(node);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final void load(JSONObject json) throws JSONException {
        // A "current" node without an "id" throws, and a missing node keeps the default current id
        // and seen flag.
        JSONObject node = JsonUtil.getObject(json, "current");
        if (node != null) {
            String id = JsonUtil.getString(node, "id");
            if (id == null) {
                throw new IllegalStateException("current id is null");
            }
            setCurrentId(id);
            setCurrentSeen(JsonUtil.getBoolean(node, "seen"));
        }
        // nextId is cleared first so that a missing "next" node leaves it null rather than keeping
        // a value from before load.
        setNextId(null);
        JSONObject nextNode = JsonUtil.getObject(json, "next");
        if (nextNode != null) {
            setNextId(JsonUtil.getString(nextNode, "id"));
        }
        // Set here so that the remaining setters mark the host changed when a loaded value differs
        // from the in-memory one.
        this.initialized = true;
        setSwitchCount(JsonUtil.getLongOr(json, "counter", 0L));
        setSwitchLocalTime(Clock.parseTime(JsonUtil.getString(json, "switchLocalTime")));
        setTodayDownloadCount(JsonUtil.getLongOr(json, "todayLandscapeDownloadCount", 0L));
        readHistory(json);
    }

    /**
     * Must run on the SystemContext thread. The worker is enqueued as unique work named
     * "random_landscape_download" with REPLACE, so a new request supersedes any pending one
     * instead of adding a second. Verbose mode uses a 10-second linear backoff for retries.
     */
    public final void scheduleNextDownloadWorker(long initialDelayMs) {
        SystemContext.companion.getInstanceOrThrow().checkThread();
        Log2.info("random-landscape scheduleNextDownloadWorker(), initialDelay.sec=" + (float)initialDelayMs / 1000.0f);
        Log2.info("random-landscape");
        WorkRequest.Builder requestBuilder = DownloadRandomLandscapeWorker.companion.createWorkRequest();
        if (Flags.verboseLogEnabled) {
            requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS);
        }
        requestBuilder.setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS);
        WorkManager workManager = WorkManager.getInstance(SystemContext.companion.getInstanceOrThrow().getContext());
        Intrinsics.checkNotNullExpressionValue(workManager, "WorkManager.getInstance(context)");
        workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, (OneTimeWorkRequest) requestBuilder.build()).enqueue();
    }

    /**
     * Called when the current landscape is displayed. It queues a download if no next id exists,
     * marks current as seen and fixes the switch time if unset, persists, then lets updateSwitch
     * switch or arm the timer. The returned id is read after updateSwitch, so it may already be
     * the newly promoted landscape.
     */
    public final String seeCurrent() {
        SystemContext.companion.getInstanceOrThrow().checkThread();
        Log2.info("random-landscape.seeCurrent(), currentId=" + this.currentId + ", wasSeen=" + this.currentSeen + ", MpDebug.development=" + Flags.verboseLogEnabled);
        if (this.nextId == null) {
            long delay = calcDelayToNextLoad();
            Log2.info("random-landscape.seeCurrent() before scheduleNextDownloadWorker() because nextId is null, nextLoadDelaySec=" + (float)delay / 1000.0f);
            scheduleNextDownloadWorker(delay);
        }
        if (!this.currentSeen) {
            setCurrentSeen(true);
            if (Clock.isUnset(this.switchLocalTime)) {
                setSwitchLocalTime(findNextSwitchLocalTime());
            }
        }
        this.host.flushPendingChanges();
        updateSwitch();
        return this.currentId;
    }

    public final void setSwitchCount(long value) {
        if (this.switchCount == value) return;
        this.switchCount = value;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    public final void setCurrentId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        if (Intrinsics.areEqual(this.currentId, value)) {
            return;
        }
        this.currentId = value;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    public final void setNextId(String value) {
        if (Intrinsics.areEqual(this.nextId, value)) {
            return;
        }
        this.nextId = value;
        if (this.initialized) {
            this.host.markChanged();
        }
    }

    public final void start() {
        if (Flags.verboseLogEnabled && StoreConfig.store != HostModel.Store.HUAWEI) {
            this.switchDelayMs = 60_000L;
        }
        this.ticker.onTick.addListener(this.tickListener);
        // Without a ready next id nothing is scheduled here; onNextReady starts scheduling later.
        if (this.nextId == null) {
            return;
        }
        updateSwitch();
    }

    public final void switchLandscape() {
        SystemContext.companion.getInstanceOrThrow().checkThread();
        Log2.info("random-landscape switchLandscape() selecting " + this.nextId + ", old=" + this.currentId);
        Log2.info("random-landscape");
        if (!this.currentSeen) {
            throw new IllegalStateException("current is not seen yet");
        }
        // With seven entries plus the appended one the list reaches eight, so index 0, the oldest,
        // is dropped.
        this.history.remove(this.currentId);
        this.history.add(this.currentId);
        if (this.history.size() > this.maxHistorySize) {
            this.history.remove(0);
        }
        String id = this.nextId;
        if (id == null) {
            throw new IllegalStateException("nextId is null unexpectedly");
        }
        // Promotes next to current, counts the switch and clears seen and next, so updateSwitch
        // stays idle until the new landscape is seen and another download arrives.
        setCurrentId(id);
        setSwitchCount(this.switchCount + 1);
        setCurrentSeen(false);
        setNextId(null);
        if (this.ticker.isRunning()) {
            this.ticker.stop();
        }
        // The new switch time is computed from now, a full cycle boundary ahead, and persisted
        // before tickEvent listeners run. The download worker is then queued with the delay picked
        // in the tick listener, or zero when unset.
        setSwitchLocalTime(findNextSwitchLocalTime());
        this.host.flushPendingChanges();
        Signal.dispatchDefault(this.tickEvent, null, 1, null);
        scheduleNextDownloadWorker(calcDelayToNextLoad());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is inferred as an unchecked type at the call site, the cast is erased and the
        // original throwable propagates unchanged; the return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
