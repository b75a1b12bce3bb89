/*
 * Turns a radar layer's list of available time strings and its current index into an ordered list
 * of TimeMoment entries for a timeline. buildTimeline picks one of four builders by the layer's
 * slot in timesLayerOrdinals. buildFromCapabilities either merges the layer's past entries with
 * the 15-minute precipitation forecast, or takes the layer's own TimesData and hands it to
 * buildTimeline. All builders but the base one keep the current entry and filter the others by
 * minute, second and gap to the last kept entry, stopping at fixed list sizes. The builders share
 * no state, and a null list or data object raises IllegalStateException.
 */
package app.radar.tile;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.time.Clock;
import rs.lib.mp.util.TimeSpanFactory;
import rs.weather.radar.rallelix.model.CapabilitiesData;
import rs.weather.radar.rallelix.model.ImageData;
import rs.weather.radar.rallelix.model.TimesData;

public final class TimelineFactory {

    public static final TimelineFactory INSTANCE = new TimelineFactory();

    private TimelineFactory() {
    }

    /**
     * Builds a list of time moments based on the layer type.
     *
     * @param requestApi The radar layer type.
     * @param data       The time data for this layer.
     * @return A list of time moments.
     */
    public static final List<app.radar.tile.TimeMoment> buildTimeline(RadarLayer requestApi, TimesData data) {
        // The case number comes from the layer's ordinal through timesLayerOrdinals; a layer whose
        // slot is not 1 to 5 falls back to the plain window builder.
        switch (RadarLayerExtensions$WhenMappings.timesLayerOrdinals[requestApi.ordinal()]) {
            case 1:
                return INSTANCE.buildPrecipTimeline(requestApi, data);
            case 2:
            case 3:
            case 4:
                return INSTANCE.buildDailyTimeline(requestApi, data);
            case 5:
                return INSTANCE.buildHourlyTimeline(requestApi, data);
            default:
                return INSTANCE.buildBaseTimeline(requestApi, data);
        }
    }

    /**
     * Builds a timeline of consecutive entries around the current one.
     * The regional radars get a wider window.
     */
    private final List<app.radar.tile.TimeMoment> buildBaseTimeline(RadarLayer requestApi, TimesData data) {
        ArrayList<app.radar.tile.TimeMoment> arrayList = new ArrayList<>();
        int current = data.current;
        // nafta is true only for the EU, NA, Australia and Japan radar layers; they look six
        // entries back and six ahead, the rest two back and four ahead.
        boolean nafta = requestApi == RadarLayer.RALLELIX_EU_RADAR || requestApi == RadarLayer.RALLELIX_NA_RADAR || requestApi == RadarLayer.RALLELIX_AUSTRALIA_RADAR || requestApi == RadarLayer.RALLELIX_JAPAN_RADAR;
        
        int hours = nafta ? 6 : 4;

        // Example: nafta with current 3 and 20 entries gives offset max(-3, 0) = 0 and upperBound
        // min(9, 19) = 9, so entries 0 to 9 are kept; otherwise, with current 5 and 8 entries,
        // offset is 3 and upperBound is min(9, 7) = 7.
        int offset = kotlin.ranges.RangesKt.coerceAtLeast(current - (nafta ? 6 : 2), 0);
        if (offset == current && current > 0) {
            offset = current - 1;
        }

        List<String> times = data.available;
        if (times == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Clamping to the last index shortens the window near the end instead of shifting it back.
        int upperBound = kotlin.ranges.RangesKt.coerceAtMost(current + hours, kotlin.collections.CollectionsKt.getLastIndex(times));
        int spread = hours;
        if (offset < 0) {
            while (offset < 0) {
                spread >>= 1;
                offset = current - spread;
            }
            upperBound = kotlin.ranges.RangesKt.coerceAtMost(current + hours + (current - offset), kotlin.collections.CollectionsKt.getLastIndex(times));
        }
        
        int i = offset;
        // When offset passes upperBound, for example when current lies more than two (six for
        // nafta) past the last index, the loop never runs and the list is empty.
        if (offset <= upperBound) {
            while (true) {
                // Only this builder appends "Z" to each string before parsing.
                long valTime = Clock.parseTime(times.get(i) + "Z");
                app.radar.tile.TimeMoment moment = new app.radar.tile.TimeMoment(valTime, requestApi, false);
                // Only the entry at index current is flagged isNow; the window is otherwise taken
                // unfiltered.
                if (i == current) {
                    moment.isNow = true;
                }
                arrayList.add(moment);
                if (i == upperBound) {
                    break;
                }
                i++;
            }
        }
        return arrayList;
    }

    /**
     * Builds a timeline starting at the current entry: whole-hour entries at most an hour apart,
     * followed by whole-hour entries on a three-hour step.
     */
    private final List<app.radar.tile.TimeMoment> buildPrecipTimeline(RadarLayer requestApi, TimesData data) {
        ArrayList<app.radar.tile.TimeMoment> arrayList = new ArrayList<>();
        List<String> times = data.available;
        if (times == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int current = data.current;
        
        // Add current
        long currentTime = Clock.parseTime(times.get(current));
        // The current entry always comes first and is built with the constructor flag true instead
        // of setting isNow afterwards.
        app.radar.tile.TimeMoment currentMoment = new app.radar.tile.TimeMoment(currentTime, requestApi, true);
        arrayList.add(currentMoment);
        // prev follows the previous available entry, not the last kept one, so each gap test looks
        // only at neighbouring strings.
        long prev = currentMoment.getTimeMillis();
        
        // The first pass caps the list at 13. It starts at current, whose time equals currentTime
        // and so fails the newer-than test below.
        for (int index = current; index < times.size() && arrayList.size() < 13; index++) {
            long newTime = Clock.parseTime(times.get(index));
            if (newTime > currentMoment.getTimeMillis()) {
                // Example: after 12:00 come 12:30, 13:00 and 15:00. 12:30 is within an hour but
                // not a whole hour, 13:00 is kept, and 15:00 is two hours after 13:00 and is
                // skipped.
                long diff = TimeSpanFactory.of(newTime - prev).inHours();
                if (diff <= 1) {
                    if (Clock.getMinutes(newTime) == 0 && Clock.getSeconds(newTime) == 0) {
                        arrayList.add(new app.radar.tile.TimeMoment(newTime, requestApi, false));
                        // current moves to the index of the last kept entry, so the second pass
                        // resumes there.
                        current = index;
                    }
                }
            }
            prev = newTime;
        }
        // lastTime is the last kept entry; previousTime will track the last whole-hour entry the
        // second pass looked at.
        long lastTime = arrayList.get(arrayList.size() - 1).getTimeMillis();
        long previousTime = lastTime;
        
        // The cap of 17 is checked before each step, and one step can add two entries, so the list
        // can end at 18.
        for (int idx = current; idx < times.size() && arrayList.size() < 17; idx++) {
            long forecastTime = Clock.parseTime(times.get(idx));
            // Seconds are not checked here, unlike the first pass.
            if (Clock.getMinutes(forecastTime) != 0) continue; // only whole hours
            
            // Example: from a last kept 12:00, the whole hours 13:00 and 14:00 are passed over and
            // 15:00 is kept.
            if (TimeSpanFactory.of(forecastTime - lastTime).inHours() == 3) {
                arrayList.add(new app.radar.tile.TimeMoment(forecastTime, requestApi, false));
                lastTime = forecastTime;
            } else if (TimeSpanFactory.of(forecastTime - lastTime).inHours() > 3) {
                // gap too large: also keep the preceding whole hour
                if (previousTime > lastTime) {
                    // A whole hour seen between lastTime and this entry is kept too. With last
                    // kept 12:00, seen 13:00, then 17:00, both 13:00 and 17:00 are added.
                    arrayList.add(new app.radar.tile.TimeMoment(previousTime, requestApi, false));
                }
                arrayList.add(new app.radar.tile.TimeMoment(forecastTime, requestApi, false));
                lastTime = forecastTime;
            }
            // Entries that are not whole hours skip this line, so previousTime is always a whole
            // hour.
            previousTime = forecastTime;
        }
        return arrayList;
    }

    /**
     * Builds a timeline of half-hour entries around the current one.
     */
    private final List<app.radar.tile.TimeMoment> buildHourlyTimeline(RadarLayer requestApi, TimesData data) {
        ArrayList<app.radar.tile.TimeMoment> arrayList = new ArrayList<>();
        List<String> times = data.available;
        if (times == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int current = data.current;
        
        long currentT = Clock.parseTime(times.get(current));
        app.radar.tile.TimeMoment currentMoment = new app.radar.tile.TimeMoment(currentT, requestApi, false);
        // isNow is set after construction, leaving the constructor flag false.
        currentMoment.isNow = true;
        arrayList.add(currentMoment);
        
        // Walks back from current until the list holds 7, so at most six earlier half-hour
        // entries; inserting at index 0 keeps the list in ascending order.
        for (int i = current - 1; i >= 0 && arrayList.size() < 7; i--) {
            long valT = Clock.parseTime(times.get(i));
            boolean halfHour = Clock.getMinutes(valT) == 0 || Clock.getMinutes(valT) == 30;
            if (halfHour && Clock.getSeconds(valT) == 0) {
                arrayList.add(0, new app.radar.tile.TimeMoment(valT, requestApi, false));
            }
        }
        // Forward additions stop at 10 in total, so a full past pass leaves room for three; with
        // no past entries up to nine can follow.
        for (int i = current + 1; i < times.size() && arrayList.size() < 10; i++) {
            long valT = Clock.parseTime(times.get(i));
            boolean halfHour = Clock.getMinutes(valT) == 0 || Clock.getMinutes(valT) == 30;
            // The gap is measured from the last kept entry, not the previous available one, so a
            // half-hour entry more than 30 minutes after it is skipped.
            long tspan = TimeSpanFactory.of(valT - arrayList.get(arrayList.size() - 1).getTimeMillis()).inMinutes();
            
            if (tspan <= 30 && halfHour && Clock.getSeconds(valT) == 0) {
                arrayList.add(new app.radar.tile.TimeMoment(valT, requestApi, false));
            }
        }
        return arrayList;
    }

    /**
     * Builds a timeline based on the capabilities data.
     */
    public final List<app.radar.tile.TimeMoment> buildFromCapabilities(RadarLayer requestApi, CapabilitiesData data) {
        // Uses the radarLayerOrdinals table, which is separate from the one in buildTimeline.
        switch (RadarLayerExtensions$WhenMappings.radarLayerOrdinals[requestApi.ordinal()]) {
            case 1:
            case 2:
            case 3:
            case 4:
                return buildCapabilitiesTimeline(requestApi, data);
            case 5:
            case 6:
                // The layer's own image data is found by its index.
                ImageData i = data.getImageData(requestApi.getIndex());
                if (i == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                TimesData tData = i.times;
                if (tData == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return buildTimeline(requestApi, tData);
            default:
                // Any other layer yields null rather than an empty list, so callers must handle
                // null.
                return null;
        }
    }

    /**
     * Builds a timeline from the layer's past entries followed by the 15-minute precipitation forecast.
     */
    private final List<app.radar.tile.TimeMoment> buildCapabilitiesTimeline(RadarLayer requestApi, CapabilitiesData data) {
        ArrayList<app.radar.tile.TimeMoment> arrayList = new ArrayList<>();
        ImageData imgData = data.getImageData(requestApi.getIndex());
        if (imgData == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TimesData timesData = imgData.times;
        if (timesData == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<String> available = timesData.available;
        if (available == null) {
            throw new IllegalStateException("Required value was null.");
        }
        
        long currentTime = Clock.parseTime(available.get(timesData.current));
        app.radar.tile.TimeMoment runningMoment = new app.radar.tile.TimeMoment(currentTime, requestApi, false);
        runningMoment.isNow = true;
        arrayList.add(runningMoment);
        
        ArrayList<app.radar.tile.TimeMoment> past = new ArrayList<>();
        // Collects up to six earlier half-hour entries with zero seconds, inserted at the front in
        // ascending order; the whole list is capped at 21.
        for (int index = timesData.current - 1; index >= 0 && arrayList.size() < 21 && past.size() < 6; index--) {
            long dataTime = Clock.parseTime(available.get(index));
            if ((Clock.getMinutes(dataTime) == 0 || Clock.getMinutes(dataTime) == 30) && Clock.getSeconds(dataTime) == 0) {
                app.radar.tile.TimeMoment evt = new app.radar.tile.TimeMoment(dataTime, requestApi, false);
                arrayList.add(0, evt);
                past.add(evt);
            }
        }
        
        // Forecast entries come from the 15-minute precipitation layer and are tagged with it, not
        // with the requested layer.
        RadarLayer precipRadar = RadarLayer.RALLELIX_PRECIP_FORECAST_15MIN;
        ImageData imgPrecip = data.getImageData(precipRadar.getIndex());
        if (imgPrecip == null) {
            throw new IllegalStateException("Required value was null.");
        }
        TimesData timesPrecip = imgPrecip.times;
        if (timesPrecip == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<String> availableFuture = timesPrecip.available;
        if (availableFuture == null) {
            throw new IllegalStateException("Required value was null.");
        }
        
        ArrayList<app.radar.tile.TimeMoment> fwd = new ArrayList<>();
        // Past entries went to the front, so the last entry is still the layer's current moment.
        long latestKnownTime = arrayList.get(arrayList.size() - 1).getTimeMillis();
        // index of the last entry accepted by the 15-minute pass; the hourly pass starts there
        int now = timesPrecip.current + 1;
        
        // Walks the forecast while each entry is at most 15 minutes after the one before and keeps
        // only whole hours. Example: from 12:00 through 12:15, 12:30, 12:45, 13:00, 13:15, 13:45,
        // it keeps 13:00, breaks at 13:45, and leaves now at the 13:15 index.
        for (int index2 = timesPrecip.current + 1; index2 < availableFuture.size() && arrayList.size() < 21 && fwd.size() < 12; index2++) {
            long futureTime = Clock.parseTime(availableFuture.get(index2));
            long diff = TimeSpanFactory.of(futureTime - latestKnownTime).inMinutes();
            if (diff > 15) break;
            if (Clock.getMinutes(futureTime) == 0) {
                app.radar.tile.TimeMoment f = new app.radar.tile.TimeMoment(futureTime, precipRadar, false);
                arrayList.add(f);
                fwd.add(f);
            }
            latestKnownTime = futureTime;
            now = index2;
        }
        
        // Clearing fwd gives the hourly pass its own cap of twelve entries.
        fwd.clear();
        
        // Before each step this also requires the last list entry to be no more than 24 hours
        // after the current moment, so the list stops growing past a day ahead.
        for (int idx = now; idx < availableFuture.size() && arrayList.size() < 21 && fwd.size() < 12
                && TimeSpanFactory.of(arrayList.get(arrayList.size() - 1).getTimeMillis() - runningMoment.getTimeMillis()).inHours() <= 24; idx++) {
            long longForecastTime = Clock.parseTime(availableFuture.get(idx));
            // Only the minutes are checked here; seconds are not.
            boolean perfectHour = Clock.getMinutes(longForecastTime) == 0;
            if (!perfectHour) continue;
            
            long lastEvtTime = arrayList.get(arrayList.size() - 1).getTimeMillis();
            long delta = TimeSpanFactory.of(longForecastTime - lastEvtTime).inHours();
            
            // An entry is kept only if it is at least two hours after the last list entry.
            // Example: after 13:00, 14:00 is skipped, then 15:00 and 17:00 are kept.
            if (delta >= 2) {
                app.radar.tile.TimeMoment fcm = new app.radar.tile.TimeMoment(longForecastTime, precipRadar, false);
                arrayList.add(fcm);
                fwd.add(fcm);
            }
        }
        return arrayList;
    }

    /**
     * Builds a timeline of half-hour entries around the current one,
     * followed by whole-hour entries more than an hour apart.
     */
    private final List<app.radar.tile.TimeMoment> buildDailyTimeline(RadarLayer requestApi, TimesData data) {
        ArrayList<app.radar.tile.TimeMoment> arrayList = new ArrayList<>();
        List<String> available = data.available;
        if (available == null) {
            throw new IllegalStateException("Required value was null.");
        }
        int current = data.current;
        
        long currentT = Clock.parseTime(available.get(current));
        app.radar.tile.TimeMoment currentMoment = new app.radar.tile.TimeMoment(currentT, requestApi, false);
        // The first two passes match buildHourlyTimeline: up to six earlier half-hour entries,
        // then later ones no more than 30 minutes apart, until the list holds 10.
        currentMoment.isNow = true;
        arrayList.add(currentMoment);
        
        for (int index = current - 1; index >= 0 && arrayList.size() < 7; index--) {
            long prevT = Clock.parseTime(available.get(index));
            boolean isHalf = Clock.getMinutes(prevT) == 0 || Clock.getMinutes(prevT) == 30;
            if (isHalf && Clock.getSeconds(prevT) == 0) {
                arrayList.add(0, new app.radar.tile.TimeMoment(prevT, requestApi, false));
            }
        }
        
        for (int future = current + 1; future < available.size() && arrayList.size() < 10; future++) {
            long fT = Clock.parseTime(available.get(future));
            boolean isHalf = Clock.getMinutes(fT) == 0 || Clock.getMinutes(fT) == 30;
            long diff = TimeSpanFactory.of(fT - arrayList.get(arrayList.size() - 1).getTimeMillis()).inMinutes();
            
            if (diff <= 30 && isHalf && Clock.getSeconds(fT) == 0) {
                arrayList.add(new app.radar.tile.TimeMoment(fT, requestApi, false));
            }
        }
        
        // The third pass starts four indices after current, not at a time, and stops at 17
        // entries. Entries already in the list fail the gap test. Example: after 13:30, 14:00 is
        // skipped and 16:00 kept, and the next must then be more than an hour after 16:00.
        for (int futureLong = current + 4; futureLong < available.size() && arrayList.size() < 17; futureLong++) {
            long flT = Clock.parseTime(available.get(futureLong));
            boolean isExact = Clock.getMinutes(flT) == 0;
            long diff = TimeSpanFactory.of(flT - arrayList.get(arrayList.size() - 1).getTimeMillis()).inHours();
            
            if (isExact && diff > 1 && Clock.getSeconds(flT) == 0) {
                arrayList.add(new app.radar.tile.TimeMoment(flT, requestApi, false));
            }
        }
        return arrayList;
    }
}
