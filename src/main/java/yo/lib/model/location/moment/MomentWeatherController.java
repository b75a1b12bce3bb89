/*
 * Works out the weather shown for a moment model's moment and keeps it current. For a live moment
 * it takes the current observation, a nowcasting or forecast interval, and then user-entered sky
 * values. For a future moment it uses a forecast interval, blended from live weather when the
 * moment is under half an hour away. Updating is lazy: listeners on the location, the moment, the
 * weather services and a minute timer call invalidate(), which only marks the state dirty. apply()
 * then rebuilds the weather once, and debug weather is laid over the result last.
 */
package yo.lib.model.location.moment;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.weather.current.CurrentWeather;
import app.weather.current.ForecastInterval;
import app.weather.current.SnapshotData;
import app.core.weather.model.current.UserWeather;
import app.weather.current.WeatherServices;
import app.weather.current.items.Sky2;
import app.core.weather.model.current.item.SkyCover;
import app.core.weather.model.current.item.SkyExtra;
import app.core.weather.model.current.item.SkyItem;
import app.core.weather.sky.SkyState;

import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.PlatformUtils;
import rs.lib.mp.RsError;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import app.event.Signal;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.MinuteTimer;

import yo.lib.mp.model.location.weather.CurrentWeatherCache;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.location.weather.LocationWeatherLoader;

/**
 * Expected lifecycle: construct, setEnabled(true) to subscribe and invalidate, call apply() after
 * each invalidation to rebuild the weather, and dispose() when done. After dispose, invalidate()
 * only reports an error.
 */
public final class MomentWeatherController {
    public static final String MAIN_ACTIVITY_MOMENT_MODEL_NAME = "main moment model";
    /**
     * Length of the final part of a blend in which visibility and sky state also move toward the
     * target weather; temperature, wind, pressure and humidity blend over the whole span.
     */
    private static final float TAIL_TRANSITION_TIME_MINUTES = 40.0f;

    /**
     * 15 minutes, i.e. 900000 ms; a current observation younger than this is shown as is and no
     * nowcasting interval replaces it.
     */
    private static final long NOWCASTING_EXPIRATION_AGE_MS = 15 * 60 * 1000L;
    public static final Companion Companion = new Companion(null);
    private CurrentWeather _debugWeather;
    private CurrentWeather providerWeather;
    boolean isDisposed;
    /**
     * Compared with the interval found on each live tick, so the same interval is not reflected
     * again; cleared on dispose.
     */
    ForecastInterval lastLiveNowcastingInterval;
    final MomentModel momentModel;
    /**
     * Target object that all update paths write into; it is copied into, never replaced.
     */
    private CurrentWeather weather;
    private boolean isEnabled;
    /**
     * -1 until a caller sets a count; a change only triggers a rebuild here.
     */
    private int limitedDaysCount;
    /**
     * This controller's own copy of the user weather, filled by postUserWeather's posted task.
     */
    final UserWeather userWeather;
    private final EventListener<Event> onDebugWeatherChange;
    private final EventListener<Event> onWeatherManagerChange;
    private final EventListener<Event> onLocationChange;
    private final EventListener<Event> onMomentChange;
    private final EventListener<Event> onLiveTick;
    /**
     * False means the next apply() must rebuild; set true only after validate() returns.
     */
    private boolean isValid;

    public MomentWeatherController(MomentModel momentModel, CurrentWeather weather) {
        this.momentModel = momentModel;
        this.weather = weather;
        this.userWeather = new UserWeather();

        this.limitedDaysCount = -1;

        // The invalidation is posted to the location thread controller rather than run inside the
        // change event.
        onDebugWeatherChange = (Event e) -> momentModel.location.getThreadController().post(() -> {
            invalidate();
            return Unit.INSTANCE;
        });
        onWeatherManagerChange = (Event e) -> postUserWeather();
        onLocationChange = (Event e) -> invalidate();
        // Guarded because a moment event can still arrive after dispose; the moment delta is
        // flagged before the weather delta that invalidate() sets.
        onMomentChange = (Event e) -> {
            if (isDisposed) {
                Crashlytics.Companion.recordException(new IllegalStateException("MomentWeatherController already disposed"));
                return;
            }
            momentModel.requestDelta().moment = true;
            invalidate();
        };
        // Registered only while the moment is live and the current provider is
        // "rallelix-nowcasting" (see updateLiveTimer); the work runs as a task posted to the
        // location thread.
        onLiveTick = (Event e) -> {
            if (Intrinsics.areEqual(momentModel.getName(), MAIN_ACTIVITY_MOMENT_MODEL_NAME)) {
                Log2.info("MomentWeatherController.onLiveTick(), name=" + momentModel.getName());
            }

            momentModel.location.getThreadController().post(() -> {
                if (isDisposed) return Unit.INSTANCE;
                String provider = momentModel.location.observer.currentTasks.getProvider();
                // Checked again inside the posted task because moment or provider may have changed
                // since the listener was registered.
                boolean isNowcasting = momentModel.getMoment().isLive() && Intrinsics.areEqual("rallelix-nowcasting", provider);
                if (!isNowcasting) {
                    return Unit.INSTANCE;
                }

                ForecastInterval interval = findLiveNowcastingInterval();
                // A new interval is reflected only when it differs from the last one and is not
                // null.
                if (!Intrinsics.areEqual(lastLiveNowcastingInterval, interval) && interval != null) {
                    reflectLiveNowcasting(interval);
                }
                if (!Clock.isUnset(userWeather.timestamp) && userWeather.isEmpty()) {
                    // Drop the stale user weather and rebuild the weather at once
                    userWeather.clear();
                    invalidate();
                    apply();
                }
                // Re-applies user sky values on every tick so they stay on top of any nowcasting
                // data reflected above.
                if (momentModel.location.isUserWeatherSupported()) {
                    if (!userWeather.isEmpty()) {
                        overrideLiveWeatherFromUser();
                    }
                }
                return Unit.INSTANCE;
            });
        };
    }

    public final int getLimitedDaysCount() {
        return this.limitedDaysCount;
    }

    /**
     * Equal values return early, so no rebuild is posted.
     */
    public final void setLimitedDaysCount(int daysCount) {
        if (this.limitedDaysCount == daysCount) {
            return;
        }
        this.limitedDaysCount = daysCount;
        this.momentModel.location.getThreadController().post(() -> {
            this.invalidate();
            return Unit.INSTANCE;
        });
    }

    /**
     * Lays the debug weather over the computed weather, one field group at a time. A group is
     * copied only when the debug object has a value for it, so unset debug fields keep the
     * provider values. A debug phenom clears visibility, and debug thunder forces the cover to
     * "Thunderstorm" and, when active, the sky state to "overcast".
     */
    private final void debugOverrideWeather() {
        CurrentWeather weather2 = this._debugWeather;
        if (weather2 == null) {
            return;
        }
        CurrentWeather weather = this.weather;
        if (weather2.hasWeather) {
            weather.hasWeather = true;
        }
        if (weather2.temperature.hasValue()) {
            weather.temperature.copyFrom(weather2.temperature);
        }
        if (weather2.sky.state.getValue() != null) {
            weather.sky.state.copyFrom(weather2.sky.state);
        }
        if (weather2.sky.phenom.hasValue()) {
            weather.sky.phenom.copyFrom(weather2.sky.phenom);
            weather.visibility.clear();
        }
        if (weather2.sky.thunder.hasValue()) {
            weather.sky.thunder.copyFrom(weather2.sky.thunder);
            weather.sky.cover.setValue("Thunderstorm");
            if (weather2.sky.thunder.isActive()) {
                weather.sky.state.setValue("overcast");
            }
        }
        if (weather2.wind.speed.hasValue()) {
            weather.wind.speed.copyFrom(weather2.wind.speed);
            // The extra value is assigned separately after copyFrom.
            weather.wind.speed.extra = weather2.wind.speed.extra;
            weather.wind.gust.copyFrom(weather2.wind.gust);
        }
        if (weather2.wind.direction.hasValue()) {
            weather.wind.direction.copyFrom(weather2.wind.direction);
            weather.wind.direction.extra = weather2.wind.direction.extra;
        }
        if (weather2.visibility.isProvided()) {
            weather.visibility.assignFrom(weather2.visibility);
        }
        if (weather2.humidity.hasValue()) {
            weather.humidity.copyFrom(weather2.humidity);
        }
    }

    /**
     * Records where the live values came from, namely the current observation's content,
     * completeness, expiry and timestamp, in the weather's original snapshot. Callers run it just
     * before reflecting a forecast interval, so the snapshot still describes the observation.
     */
    private final void fillOriginal(CurrentWeatherCache currentTasks) {
        SnapshotData out = this.weather.getOriginal();
        out.type = "current";
        out.content = currentTasks.weather.getContent();
        out.recordComplete = currentTasks.isRecordComplete();
        out.expired = currentTasks.isExpired();
        out.timestamp = currentTasks.getTimestamp();
    }

    /**
     * Returns the forecast interval that should stand in for a stale current observation, or null.
     * Example: with an observation 20 minutes old and a provider of "rallelix", a 60-minute
     * interval is rejected because the age is under an hour and the interval is longer than 30
     * minutes. A 15-minute interval would be returned.
     */
    final ForecastInterval findLiveNowcastingInterval() {
        LocationWeatherLoader weatherLoader = this.momentModel.location.observer;
        CurrentWeatherCache currentTasks = weatherLoader.currentTasks;

        // Nowcasting is used only when the current observation is older than the expiration age
        long now = Clock.now();
        long delta = now - currentTasks.getTimestamp();
        // A timestamp in the future, for example from clock skew, is treated as zero age.
        if (delta < 0) {
            delta = 0L;
        }
        if (delta < NOWCASTING_EXPIRATION_AGE_MS) {
            return null;
        }
        ForecastWeather forecastTasks = weatherLoader.forecastTasks;
        if (!Intrinsics.areEqual("rallelix", forecastTasks.getProviderNameValue())) {
            return null;
        }
        ForecastInterval interval = forecastTasks.getIntervalAt(now);
        if (interval == null) {
            return null;
        }
        long intervalLength = interval.getEnd() - interval.getStart();
        if (delta < 60 * 60 * 1000L && intervalLength > 30 * 60 * 1000L) {
            return null;
        }
        return interval;
    }

    /**
     * Builds live weather first, then moves it toward the interval's weather by the given
     * fraction.
     */
    private final void interpolateBetweenCurrentAndForecast(float transitionFraction, ForecastInterval transitionInterval, long transitionTimeMinutes) {
        updateLiveWeather();

        CurrentWeather mainWeather = this.weather;
        CurrentWeather fromWeather = transitionInterval.getWeather();

        interpolateWeather(transitionFraction, mainWeather, fromWeather, transitionTimeMinutes);
    }

    /**
     * Moves each value of mainWeather toward fromWeather by transitionFraction. Example with a
     * 60-minute span: at fraction 0.5 the tail value is (30 - 20) / 40 = 0.25, so sky and
     * visibility are a quarter of the way over; at fraction 0.2 it is (12 - 20) / 40, which is
     * negative, so they are left alone. With a 30-minute span the subtracted term is -10, so the
     * tail already starts at 0.25.
     */
    private final void interpolateWeather(float transitionFraction, CurrentWeather mainWeather, CurrentWeather fromWeather, long transitionTimeMinutes) {
        mainWeather.temperature.interpolate(fromWeather.temperature, transitionFraction);
        mainWeather.wind.speed.interpolate(fromWeather.wind.speed, transitionFraction);
        mainWeather.wind.gust.interpolate(fromWeather.wind.gust, transitionFraction);
        mainWeather.wind.direction.interpolate(fromWeather.wind.direction, transitionFraction);
        mainWeather.pressure.interpolate(fromWeather.pressure, transitionFraction);
        mainWeather.humidity.interpolate(fromWeather.humidity, transitionFraction);
        // The minutes elapsed are cut to whole minutes by the long cast before the tail start is
        // subtracted.
        float transitionTailFraction = ((long) (transitionTimeMinutes * transitionFraction) - (transitionTimeMinutes - TAIL_TRANSITION_TIME_MINUTES)) / TAIL_TRANSITION_TIME_MINUTES;
        if (transitionTailFraction > 1) {
            transitionTailFraction = 1;
        }
        if (transitionTailFraction >= 0) {
            mainWeather.visibility.interpolateFrom(fromWeather.visibility, transitionTailFraction);
            SkyState skyState = mainWeather.sky.state;
            SkyState skyState2 = fromWeather.sky.state;
            // A sky transition is only set up when the two sky states differ; otherwise the main
            // state is kept as it is.
            if (!Intrinsics.areEqual(skyState.getValue(), skyState2.getValue())) {
                mainWeather.sky.setTransitionProgress(transitionTailFraction);
                mainWeather.sky.transitionState.copyFrom(skyState2);
            }
        }
    }

    /**
     * Writes user-entered sky values from the shared user weather in WeatherServices over
     * this.weather's sky, and tags each changed item with the source "user". Only items that hold
     * a value are copied.
     */
    final void overrideLiveWeatherFromUser() {
        Sky2 sky = this.weather.sky;
        // Read before the phenom is overwritten below, because the style default depends on the
        // provider's own state.
        boolean isProviderPhenomLoaded = sky.phenom.isLoaded();

        Sky2 src = WeatherServices.userWeather.weather.sky;
        SkyState srcCondition = src.state;
        SkyCover srcCover = src.cover;
        SkyItem srcItem = src.thunder;
        if (srcCondition.hasValue()) {
            sky.state.setValue(srcCondition.getValue());
            // A transition progress of zero drops any sky blend set by interpolateWeather, so the
            // user state shows as it is.
            sky.setTransitionProgress(0.0f);
            sky.state.source = "user";
        }
        if (srcCover.hasValue()) {
            sky.cover.copyFrom(srcCover);
            sky.cover.source = "user";
        }
        if (srcItem.hasValue()) {
            sky.thunder.copyFrom(srcItem);
            sky.thunder.source = "user";
        }
        SkyExtra phenom = src.phenom;
        if (phenom.hasValue()) {
            sky.phenom.copyFrom(phenom);
            if (!isProviderPhenomLoaded && phenom.style == null) {
                // a user-entered phenom without its own style is shown as a regular one
                sky.phenom.style = "regular";
            }
            sky.phenom.source = "user";
        }
    }

    /**
     * Copies the service's user weather into a fresh object before posting, so the posted task
     * applies the values as they were at call time. An empty service object causes no post.
     */
    private final void postUserWeather() {
        UserWeather src = WeatherServices.userWeather;
        if (src.isEmpty()) {
            return;
        }

        UserWeather sentWeather = new UserWeather();
        sentWeather.assign(src);

        momentModel.location.getThreadController().post(() -> {
            if (this.isDisposed) return Unit.INSTANCE;
            this.userWeather.assign(sentWeather);
            invalidate();
            return Unit.INSTANCE;
        });
    }

    /**
     * Shows the current observation as it is and takes provider, request id, expiry and link from
     * the current cache.
     */
    private final void reflectCurrent() {
        CurrentWeatherCache currentTasks = this.momentModel.location.observer.currentTasks;
        this.weather.copyFrom(currentTasks.weather);
        this.weather.setExpired(currentTasks.isExpired());
        this.weather.setRequestId("current");
        this.weather.sourceId = currentTasks.getProvider();
        this.weather.link = currentTasks.getWeatherLocation();
    }

    /**
     * Shows a forecast interval and, when a next interval exists, blends toward it by the position
     * of weatherTime inside the interval. Example: for an interval from 10:00 to 11:00 and a
     * weatherTime of 10:15, the fraction is 0.25 over 60 minutes. The tail value (15 - 20) / 40 is
     * then negative, so only the numeric values move.
     */
    private final void reflectForecast(long weatherTime, ForecastInterval interval) {
        ForecastWeather forecastTasks = this.momentModel.location.observer.forecastTasks;
        RsError rsError = forecastTasks.error;
        if (rsError != null) {
            this.weather.setError(rsError);
        }
        this.weather.copyFrom(interval.getWeather());
        this.weather.apply();
        // Forecast data is always marked as not expired, unlike the path in reflectCurrent.
        this.weather.setExpired(false);
        long updateTime = interval.updateTime;
        // If the interval has no update time, the error is reported and the forecast's last load
        // time is used instead.
        if (Clock.isUnset(updateTime)) {
            Crashlytics.Companion.recordException(new IllegalStateException("updateTime missing"));
            updateTime = forecastTasks.getLastLoadTimeValue();
        }
        this.weather.updateTime.value = updateTime;
        // A missing request id is reported but still assigned.
        if (interval.requestId == null) {
            Crashlytics.Companion.recordException(new IllegalStateException("requestId missing"));
        }
        this.weather.setRequestId(interval.requestId);
        this.weather.sourceId = forecastTasks.getProviderNameValue();
        this.weather.link = forecastTasks.getRequestValue();
        ForecastInterval next = interval.next;
        if (next != null) {
            long intervalLength = interval.getEnd() - interval.getStart();
            float transitionFraction = ((float) (weatherTime - interval.getStart())) / intervalLength;
            CurrentWeather fromWeather = next.getWeather();
            interpolateWeather(transitionFraction, this.weather, fromWeather, intervalLength / 60000L);
        }
    }

    /**
     * Keeps the current observation's metadata in the original snapshot while the values come from
     * the nowcasting interval at the present time.
     */
    final void reflectLiveNowcasting(ForecastInterval interval) {
        fillOriginal(this.momentModel.location.observer.currentTasks);
        reflectForecast(Clock.now(), interval);
    }

    /**
     * Works out whether the live tick listener is needed (live moment and "rallelix-nowcasting"
     * provider) and posts the subscribe or unsubscribe through the shared factory.
     */
    private final void updateLiveTimer() {
        LocationWeatherLoader weatherLoader = this.momentModel.location.observer;
        CurrentWeatherCache currentTasks = weatherLoader.currentTasks;
        String provider = currentTasks.getProvider();
        boolean enable = this.momentModel.getMoment().isLive() && Intrinsics.areEqual("rallelix-nowcasting", provider);
        final class UpdateLiveTimerTask implements Function0<Unit> {
            final boolean enable;

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                // A task that runs after dispose must not subscribe again.
                if (MomentWeatherController.this.isDisposed) return;

                MinuteTimer timer2 = MomentWeatherController.this.momentModel.location.getLocationManager().getTimer();
                if (timer2 == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                Signal<Event> eventDispatcher = timer2.onTick;
                boolean isListening = eventDispatcher.hasListener(MomentWeatherController.this.onLiveTick);
                // The target state is compared with the actual listener state, so repeated calls
                // never add the listener twice.
                if (this.enable == isListening) {
                    return;
                }
                if (this.enable) {
                    eventDispatcher.addListener(MomentWeatherController.this.onLiveTick);
                } else {
                    eventDispatcher.removeListener(MomentWeatherController.this.onLiveTick);
                }
            }

            UpdateLiveTimerTask(boolean enable) {
                this.enable = enable;
            }
        }

        PlatformUtils.getSharedFactory().post(new UpdateLiveTimerTask(enable));
    }

    /**
     * Fills this.weather from the providers. Where user weather is supported, it snapshots the
     * result into providerWeather before user overrides, so getProviderWeather() returns the
     * weather without user sky values.
     */
    private final void updateLiveWeather() {
        updateLiveWeatherFromProviders();
        if (this.momentModel.location.isUserWeatherSupported()) {
            CurrentWeather currentWeather = this.providerWeather;
            if (currentWeather == null) {
                currentWeather = new CurrentWeather();
                this.providerWeather = currentWeather;
            }
            currentWeather.copyFrom(this.weather);

            if (!userWeather.isEmpty()) {
                overrideLiveWeatherFromUser();
            }
        }
    }

    /**
     * Used when the current observation has expired: the forecast interval at the present time is
     * used if there is one, and otherwise the expired current data is shown.
     */
    private final void updateLiveWeatherFromForecast() {
        long time = Clock.now();
        LocationWeatherLoader weatherLoader = this.momentModel.location.observer;
        CurrentWeatherCache currentTasks = weatherLoader.currentTasks;
        ForecastWeather forecastTasks = weatherLoader.forecastTasks;
        ForecastInterval interval = forecastTasks.getIntervalAt(time);
        if (interval == null) {
            reflectCurrent();
            return;
        }
        fillOriginal(currentTasks);
        reflectForecast(time, interval);
    }

    /**
     * Source order: an expired observation goes to the forecast, a nowcasting provider goes to a
     * nowcasting interval when the observation is stale enough, and in every other case the
     * current observation is shown.
     */
    private final void updateLiveWeatherFromProviders() {
        LocationWeatherLoader weatherLoader = this.momentModel.location.observer;
        CurrentWeatherCache currentTasks = weatherLoader.currentTasks;
        if (currentTasks.isExpired()) {
            updateLiveWeatherFromForecast();
        } else if (Intrinsics.areEqual("rallelix-nowcasting", currentTasks.getProvider())) {
            ForecastInterval interval = findLiveNowcastingInterval();
            if (interval != null) {
                reflectLiveNowcasting(interval);
            } else {
                reflectCurrent();
            }
        } else {
            reflectCurrent();
        }
    }

    /**
     * Picks a source by the moment's distance from now. Live moments use live weather. Other past
     * moments use the current observation when under half an hour old and empty weather otherwise.
     * Future moments use a forecast interval, with a blend from live weather when under half an
     * hour ahead.
     */
    private final void updateWeather() {
        // Cleared first, so paths that never call fillOriginal leave the original snapshot empty.
        this.weather.getOriginal().clear();
        if (this.momentModel.getMoment().isLive()) {
            updateLiveWeather();
            return;
        }

        MomentModel momentModel = this.momentModel;
        LocationWeatherLoader weatherLoader = momentModel.location.observer;
        long momentTime = momentModel.getMoment().getCurrentGmt();
        long now = Clock.now();
        // The three divisions turn milliseconds into hours; a moment 20 minutes ahead gives about
        // 0.333.
        float dt = ((float) (momentTime - now)) / 1000;
        dt = dt / 60;
        dt = dt / 60;
        boolean isFuture = (dt > 0 ? 1 : (dt == 0 ? 0 : -1)) > 0;
        if (!isFuture) {
            // Example: 10 minutes ago gives dt of about -0.167, so the current observation is
            // shown; 2 hours ago clears the weather.
            boolean isInPast = Math.abs(dt) < 0.5f;
            if (isInPast) {
                reflectCurrent();
            } else {
                this.weather.clear();
            }
            return;
        }

        ForecastWeather forecastTasks = weatherLoader.forecastTasks;
        ForecastInterval interval = forecastTasks.getIntervalAt(momentTime);
        boolean isNear = Math.abs(dt) < 0.5f;
        if (!isNear) {
            List<ForecastInterval> intervals = forecastTasks.getForecastIntervalsValue();
            ForecastInterval nearestInterval = !intervals.isEmpty() ? intervals.get(0) : null;
            // A moment that lies before the first forecast interval gets live weather instead of
            // an empty state.
            boolean isBeforeFirstInterval = interval == null && nearestInterval != null && momentTime < nearestInterval.getStart();
            if (isBeforeFirstInterval) {
                updateLiveWeather();
                return;
            }

            boolean hasAnyForecast = forecastTasks.getHasIntervals();
            if (!hasAnyForecast) {
                this.weather.clear();
                return;
            }

            // No interval for the requested time: show empty weather
            if (interval == null) {
                this.weather.clear();
                return;
            }
            reflectForecast(momentTime, interval);

            return;
        }

        // live data transition
        long time1 = now;
        long time2;
        if (interval == null) {
            updateLiveWeather();
            return;
        }
        boolean isRallelix = Intrinsics.areEqual("rallelix", forecastTasks.getProviderNameValue());
        if (!isRallelix) {
            if (dt < 0.0f) {
                updateLiveWeather();
                return;
            }
            // The blend runs from now to 30 minutes ahead. Example: a moment 20 minutes ahead
            // gives a fraction of 20 / 30 = 0.667 over a 30-minute span.
            time2 = (long) (60 * 60 * 1000 * 0.5f + now);
            time1 = (long) (60 * 60 * 1000 * 0.0f + now);
        } else {
            // For rallelix, a dt above 0.5 cannot occur inside this near branch; time1 stays at now
            // and the blend spans 30 minutes.
            if (dt > 0.5f) {
                reflectForecast(momentTime, interval);
                return;
            }
            time2 = (long) (now + 1000 * 60 * 30.0f);
        }
        // time between time1 and time2
        long timeBetween = (time2 - time1);
        float transitionFraction = ((float) (momentTime - time1)) / timeBetween;
        // timeBetween / 60000 converts the span to whole minutes; this is the value the tail
        // fraction in interpolateWeather is based on.
        interpolateBetweenCurrentAndForecast(transitionFraction, interval, timeBetween / 60000L);
    }

    /**
     * The order matters: the timer state is updated first, then the weather is built, then debug
     * values are laid over it so they win, and the weather's own apply() runs last on the final
     * values.
     */
    private final void validate() {
        updateLiveTimer();
        updateWeather();
        debugOverrideWeather();
        this.weather.apply();
    }

    /**
     * If validate() throws, isValid stays false, so the next apply() tries again.
     */
    public final void apply() {
        if (this.isValid) {
            return;
        }
        validate();
        this.isValid = true;
    }

    /**
     * isDisposed is set first so that tasks already posted return early. setEnabled(false) then
     * removes the location, moment and weather service listeners.
     */
    public final void dispose() {
        this.isDisposed = true;
        setEnabled(false);

        CurrentWeather weather2 = this._debugWeather;
        if (weather2 != null) {
            weather2.changeEvent.removeListener(this.onDebugWeatherChange);
            this._debugWeather = null;
        }

        // Removes the live tick listener without the disposed check that updateLiveTimer's task
        // has, since it runs after isDisposed is already set.
        final class DisposeLiveTimerTask implements Function0<Unit> {
            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                MinuteTimer timer = MomentWeatherController.this.momentModel.location.getLocationManager().getTimer();
                if (timer == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                Signal<Event> eventDispatcher = timer.onTick;
                boolean isListening = eventDispatcher.hasListener(MomentWeatherController.this.onLiveTick);
                if (isListening) {
                    eventDispatcher.removeListener(MomentWeatherController.this.onLiveTick);
                }
            }

            DisposeLiveTimerTask() {
            }
        }

        PlatformUtils.getSharedFactory().post(new DisposeLiveTimerTask());
        this.lastLiveNowcastingInterval = null;
    }

    /**
     * Creates the debug weather on first access and subscribes to its changes, so later edits to
     * it trigger a rebuild.
     */
    public final CurrentWeather getDebugWeather() {
        CurrentWeather currentWeather = this._debugWeather;
        if (currentWeather == null) {
            currentWeather = new CurrentWeather();
            currentWeather.changeEvent.addListener(this.onDebugWeatherChange);
            this._debugWeather = currentWeather;
        }
        return currentWeather;
    }

    public final CurrentWeather getProviderWeather() {
        return this.providerWeather;
    }

    /**
     * Only marks the state dirty and flags a weather delta on the moment model; the work is done
     * by the next apply(). After dispose it reports and does nothing.
     */
    public final void invalidate() {
        if (this.isDisposed) {
            Crashlytics.Companion.recordException(new IllegalStateException("MomentWeatherController already disposed"));
            return;
        }
        this.momentModel.location.getThreadController().prepare();
        this.isValid = false;
        this.momentModel.requestDelta().weather = true;
    }

    public final boolean isEnabled() {
        return this.isEnabled;
    }

    /**
     * Passing null removes the override at the next rebuild.
     */
    public final void setDebugWeather(CurrentWeather weather2) {
        this._debugWeather = weather2;
        if (weather2 != null) {
            Signal<Event> signal = weather2.changeEvent;
            if (signal != null) {
                signal.addListener(this.onDebugWeatherChange);
            }
        }
        invalidate();
    }

    /**
     * Location and moment listeners are changed right away on the calling thread, while weather
     * service subscription is posted through the shared factory.
     */
    public final void setEnabled(boolean value) {
        if (this.isEnabled == value) {
            return;
        }
        this.isEnabled = value;
        final class EnabledChangeTask implements Function0<Unit> {
            final boolean enable;

            @Override
            public Unit invoke() {
                execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                // Unsubscribing is checked before the disposed flag, so the removal still happens
                // when this task runs after dispose.
                if (!this.enable) {
                    WeatherServices.onChange.removeListener(MomentWeatherController.this.onWeatherManagerChange);
                    return;
                }
                if (MomentWeatherController.this.isDisposed) return;

                WeatherServices.onChange.addListener(MomentWeatherController.this.onWeatherManagerChange);
                // Pulls in any user weather that already exists, since no change event may follow
                // the subscription.
                MomentWeatherController.this.postUserWeather();
            }

            EnabledChangeTask(boolean enable) {
                this.enable = enable;
            }
        }

        PlatformUtils.getSharedFactory().post(new EnabledChangeTask(value));
        if (!value) {
            this.momentModel.location.changeEvent.removeListener(this.onLocationChange);
            this.momentModel.getMoment().onChanged.removeListener(this.onMomentChange);
        } else {
            this.momentModel.location.changeEvent.addListener(this.onLocationChange);
            this.momentModel.getMoment().onChanged.addListener(this.onMomentChange);
            // Forces a first rebuild after subscribing.
            invalidate();
        }
    }

    /**
     * Holds no state; the constructor that takes a marker just calls the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
