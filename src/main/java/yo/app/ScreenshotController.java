/*
 * Drives store-screenshot capture for the stage: a debug menu loads one of thirteen fixed presets
 * (clock offset, canned weather JSON, landscape, inspector state), and an automatic run then
 * shoots that preset once for each entry in CityList. Each shot moves through a chain of
 * callbacks: apply the city and select the landscape, wait for the landscape task and any season
 * load, call setupScreenshot, build a file path, request permission, render and read a frame, and
 * write a PNG under Downloads. Work hops between the host's thread controller and the system
 * context's controller. The fields presetIndex, cityIndex, busy and autoRunning are shared across
 * these steps, and startShots does nothing until a preset has been loaded.
 */
package yo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.core.DebugLog;
import app.core.DeviceProfile;
import app.core.SystemContext;
import app.bitmap.BitmapUtils;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.display.Point2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.support.FileUtils;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Clock;

import yo.app.debug.DebugScreenHolder;
import yo.app.header.LandscapeScreen;
import yo.host.skin.SkinController;
import yo.host.startup.HostModel;
import yo.host.widget2.ItemAdapter;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

public class ScreenshotController {
    private final AppController host;
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {

        }
    };
    private AlertDialog progressDialog;
    private boolean cancelled;
    /**
     * Built lazily by loadPreset; indices 0 to 12 match the numeric codes of the menu items.
     */
    private ArrayList<PresetEntry> presets;
    /**
     * Index of the last loaded preset; it stays -1 until loadPreset runs, which makes startShots a
     * no-op.
     */
    private int presetIndex = -1;
    private boolean pending = false;
    /**
     * True while the sky carries the fixed screenshot moon point, so that resumeIfPaused knows to
     * clear it.
     */
    private boolean moonPointSet = false;
    /**
     * Play state saved when the menu opens and restored when the menu is dismissed; togglePlay
     * also flips it.
     */
    private boolean playing = false;
    private AlertDialog menuDialog;
    /**
     * Index into CityList.getCities() of the city being shot; it wraps to 0 after the last city.
     */
    private int cityIndex = 0;
    /**
     * Set by captureNext and cleared in onShotSaved; while it is set, another captureNext is
     * skipped with a Toast.
     */
    private boolean busy = false;
    /**
     * While true, onShotSaved chains straight into the next city's shot.
     */
    private boolean autoRunning = false;
    /**
     * Path relative to the app's folder in Downloads; set by requestPermissionAndSave and read
     * later by saveBitmap.
     */
    private String savePath;

    public ScreenshotController(AppController host) {
        this.host = host;
    }

    /**
     * Both branches add two entries, which keeps indices aligned: 0 and 1 come from the branch, 2
     * to 12 are shared, thirteen in all. A gmtMillis left at 0 means loadPreset keeps the moment
     * live. openOnPhone and openOnTablet decide whether the inspector folder starts open.
     */
    private ArrayList<PresetEntry> buildPresets() {
        ArrayList<PresetEntry> presets = new ArrayList<>();
        
        // The New Year debug flag swaps presets 0 and 1 for two winter scenes, and showMenu swaps
        // its labels to match.
        if (NewYearMonitor.DEBUG) {
            PresetEntry entry = new PresetEntry();
            entry.currentScene = "currentWinter";
            entry.forecastScene = "forecastWinter";
            entry.startMillis = Clock.timeOf(2017, 1, 11, 10, 30, 0);
            entry.gmtMillis = Clock.timeOf(2017, 1, 11, 18, 30, 0);
            entry.openOnTablet = true;
            entry.locationId = "com.yowindow.town";
            presets.add(entry);

            entry = new PresetEntry();
            entry.currentScene = "currentWinter";
            entry.forecastScene = "forecastWinter";
            entry.startMillis  = Clock.timeOf(2017, 1, 11, 10, 30, 0);
            entry.openOnTablet = false;
            entry.locationId = "com.yowindow.town";
            presets.add(entry);
        }
        else {
            PresetEntry entry = new PresetEntry();
            entry.currentScene = "currentSummerDay";
            entry.forecastScene = "forecastSummer";
            entry.startMillis  = Clock.timeOf(2015, 6, 10, 6, 20, 0);
            entry.morningMillis = Clock.timeOf(2015, 1, 10, 9, 30, 0);
            entry.openOnTablet = true;
            entry.openOnPhone = true;
            entry.locationId = "com.yowindow.village";
            presets.add(entry);

            entry = new PresetEntry();
            entry.currentScene = "currentSummerDay";
            entry.forecastScene = "forecastSummer";
            entry.startMillis  = Clock.timeOf(2015, 6, 1, 19, 50, 0);
            entry.morningMillis = Clock.timeOf(2015, 1, 10, 9, 30, 0);
            entry.gmtMillis = Clock.timeOf(2015, 6, 1, 19, 50, 0);
            entry.eveningMillis = Clock.timeOf(2015, 1, 10, 19, 50, 0);
            entry.openOnPhone = true;
            entry.openOnTablet = false;
            entry.locationId = "com.yowindow.village";
            presets.add(entry);
        }

        PresetEntry entry = new PresetEntry();
        entry.currentScene = "currentSummerNight";
        entry.forecastScene = "forecastSummer";
        entry.startMillis  = Clock.timeOf(2015, 6, 2, 0, 35, 0);
        entry.openOnTablet = false;
        entry.locationId = "com.yowindow.airport";
        entry.cityName = "New York";
        presets.add(entry);

        entry = new PresetEntry();
        entry.openOnTablet = true;
        entry.locationId = "com.yowindow.seaside";
        entry.cityName = "Bali";
        entry.currentScene = "currentSummerDay";
        entry.forecastScene = "forecastSummer";
        entry.startMillis  = Clock.timeOf(2015, 5, 10, 9, 15, 0);
        entry.gmtMillis = Clock.timeOf(2015, 5, 11, 18, 54, 0);
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentWinter";
        entry.forecastScene = "forecastWinter";
        entry.startMillis = Clock.timeOf(2015, 12, 25, 11, 12, 0);
        entry.openOnTablet = true;
        entry.locationId = "com.yowindow.oriental";
        entry.cityName = "Tokyo";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentThunderstorm";
        entry.forecastScene = "forecastThunderstorm";
        entry.startMillis = Clock.timeOf(2014, 7, 22, 14, 5, 0);
        entry.morningMillis = Clock.timeOf(2014, 2, 10, 8, 30, 0);
        entry.openOnPhone = true;
        entry.openOnTablet = true;
        entry.locationId = "com.yowindow.town";
        entry.cityName = "Prague";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentWinter";
        entry.forecastScene = "forecastWinter";
        entry.startMillis = Clock.timeOf(2015, 1, 1, 11, 12, 0);
        entry.locationId = "com.yowindow.americana";
        entry.openOnPhone = true;
        entry.openOnTablet = true;
        entry.cityName = "Mansfield";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentAutumnDay";
        entry.forecastScene = "forecastAutumn";
        entry.startMillis = Clock.timeOf(2015, 10, 10, 17, 15, 0);
        entry.locationId = "com.yowindow.valley";
        entry.openOnPhone = false;
        entry.openOnTablet = true;
        entry.cityName = "Innsbruck";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentFair";
        entry.forecastScene = "forecastThunderstorm";
        entry.startMillis = Clock.timeOf(2015, 10, 10, 16, 30, 0);
        // This id is matched verbatim in loadImageThenRun, which replaces it with a photo
        // landscape chosen per city.
        entry.locationId = "photo_lansdcape";
        entry.openOnPhone = false;
        entry.openOnTablet = true;
        entry.cityName = "New York";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentSummerDay";
        entry.forecastScene = "forecastSummer";
        entry.startMillis = Clock.timeOf(2015, 5, 10, 9, 15, 0);
        entry.gmtMillis = Clock.timeOf(2015, 5, 12, 7, 35, 0);
        entry.locationId = "com.yowindow.station";
        entry.openOnPhone = false;
        entry.openOnTablet = false;
        entry.cityName = "Budapest";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentAutumnDay";
        entry.forecastScene = "forecastAutumn";
        entry.startMillis = Clock.timeOf(2017, 10, 11, 10, 30, 0);
        entry.gmtMillis = Clock.timeOf(2017, 10, 14, 14, 15, 0);
        entry.openOnTablet = true;
        entry.locationId = "com.yowindow.village";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentWinter";
        entry.forecastScene = "forecastWinter";
        entry.startMillis = Clock.timeOf(2017, 1, 11, 18, 30, 0);
        entry.gmtMillis = Clock.timeOf(2017, 1, 13, 19, 0, 0);
        entry.openOnTablet = false;
        entry.locationId = "com.yowindow.village";
        presets.add(entry);

        entry = new PresetEntry();
        entry.currentScene = "currentWinter";
        entry.forecastScene = "forecastWinter";
        entry.startMillis = Clock.timeOf(2017, 1, 11, 18, 30, 0);
        entry.gmtMillis = Clock.timeOf(2017, 1, 13, 20, 27, 0);
        entry.openOnTablet = false;
        entry.locationId = "com.yowindow.town";
        entry.cityName = "Prague";
        presets.add(entry);
        return presets;
    }

    /**
     * A numeric command is a preset index passed to loadPreset. Anything that fails to parse keeps
     * index -1 and is checked against the named commands instead. A numeric string never equals a
     * named command, so at most one action runs. A literal "-1" is handled like a non-number and
     * does nothing.
     */
    void dispatchCommand(String command) {
        int index = -1;
        try {
            index = Integer.parseInt(command);
        } catch (NumberFormatException e) {

        }
        if (index != -1) {
            loadPreset(index, null);
        }
        if (command.equals("resetYoStageContext")) {
            resetStage();
        }
        else if (command.equals("pause")) {
            togglePlay();
        }
        else if (command.equals("shotsProcess")) {
            startShots();
        }
    }

    /**
     * Undoes loadPreset: removes the moon point, drops the clock offset, returns the moment to
     * live time, and clears both weather overrides and the selected location's name. It then
     * invalidates and applies the moment model.
     */
    private void resetStage() {
        resumeIfPaused();
        Clock.setOffsetMillis(0);
        MomentModel momentModel = host.getModel().getMomentModel();
        LocationSelector locationModel = momentModel.location;
        momentModel.moment.setLive();
        momentModel.moment.dispatchChange();
        locationModel.observer.currentWeather.setSettings(null);
        locationModel.observer.forecastWeather.setDebugJsonValue(null);
        locationModel.getSelectedInfo().setName(null);
        momentModel.invalidateAll();
        momentModel.apply();
    }

    /**
     * The compound XOR flips playing and passes the new value on, so the stored flag and the stage
     * stay in step; for example, false becomes true and the stage starts playing.
     */
    void togglePlay() {
        host.getStageView().view.yostage.setPlay(playing ^= true);
    }

    /**
     * The dialog is built once and cached in menuDialog, and later calls only show it again. Each
     * item's code is either a preset index or a command name, handed to dispatchCommand on the
     * host's thread controller. Dismissing the dialog restores the play state captured when it
     * opened.
     */
    @SuppressLint("NewApi")
    public void showMenu() {
        // pause the stage while the menu is open, remembering the play state
        host.getThreadController().post(() -> {
            YoStage yoStage = host.getStageView().view.yostage;
            playing = yoStage.isPlay();
            if (yoStage.isPlay()) {
                yoStage.setPlay(false);
            }
            return null;
        });
        if (menuDialog == null) {
            LayoutInflater inflater = (LayoutInflater)host.getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.simple_list_layout, null);
            ArrayList<ItemAdapter.Item> items = new ArrayList<>();
            if (NewYearMonitor.DEBUG) {
                items.add(new ItemAdapter.Item("New Year, night", "0"));
                items.add(new ItemAdapter.Item("New Year, day", "1"));
            } else {
                items.add(new ItemAdapter.Item("Village, Current, Summer, day", "0"));
                items.add(new ItemAdapter.Item("Village, Summer, night", "1"));
            }

            // Codes here are preset indices, so list order differs from preset order; for example,
            // "Station" loads preset 9.
            items.add(new ItemAdapter.Item("Village, Autumn, rain", "10"));
            items.add(new ItemAdapter.Item("Village, New Year, night", "11"));
            items.add(new ItemAdapter.Item("Town, New Year night", "12"));
            items.add(new ItemAdapter.Item("Airport, Summer, night", "2"));
            items.add(new ItemAdapter.Item("Seaside, nice weather", "3"));
            items.add(new ItemAdapter.Item("Oriental, Winter", "4"));
            items.add(new ItemAdapter.Item("Town, Rain", "5"));
            items.add(new ItemAdapter.Item("Americana, Winter", "6"));
            items.add(new ItemAdapter.Item("Valley, Autumn", "7"));
            items.add(new ItemAdapter.Item("Photo, fair", "8"));
            items.add(new ItemAdapter.Item("Station", "9"));
            items.add(new ItemAdapter.Item("Reset YoStage context", "resetYoStageContext"));
            items.add(new ItemAdapter.Item("Play/Pause", "pause"));
            items.add(new ItemAdapter.Item("Start shots process", "shotsProcess"));
            ListView list = (ListView)contentView.findViewById(R.id.list);
            list.setAdapter(new ItemAdapter(host.getFragment().getActivity(), R.layout.dummy_list_item, R.id.dummy_list_item, items.toArray(new ItemAdapter.Item[items.size()])));
            // The command is read from the adapter item, not taken from the position, because list
            // positions do not line up with preset indices.
            list.setOnItemClickListener((parent, v, position, id) -> {
                String command = ((ItemAdapter.Item)list.getAdapter().getItem(position)).code;
                host.getThreadController().post(() -> {
                    dispatchCommand(command);
                    return null;
                });
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
            builder.setView(contentView);
            // Play state is restored on the thread controller, the same one the pause above was
            // posted to.
            builder.setOnDismissListener((dialog) -> host.getThreadController().post(() -> {
                host.getStageView().view.yostage.setPlay(playing);
                return null;
            }));
            menuDialog = builder.create();
        }
        menuDialog.show();
    }

    /**
     * Only clears the screenshot moon point, and only when prepareSkyForScreenshot set it.
     * loadPreset and resetStage call it first so a moon point from an earlier preset does not
     * carry over.
     */
    private void resumeIfPaused() {
        if (moonPointSet) {
            clearMoonPoint();
        }
    }

    public void prepareSkyForScreenshot() {
        moonPointSet = true;
        YoStage yoStage = host.getStageView().view.yostage;
        SkyModel model = yoStage.getLandscape().getView().getSkyModel();
        // The moon is pinned at 58% of the sky width and 200 scaled units above the bottom edge.
        // For example, a 1000×800 sky with vector scale 1.5 gives (580, 800 − 300 = 500).
        model.screenshotMoonPoint = new Point2(model.getWidth() * 0.58f, model.getHeight() - 200 * yoStage.getLandscape().getView().getVectorScale());
        model.requestDelta();
        model.apply();
    }

    /**
     * Sets the clock, moment, weather and inspector for the preset at index, which must be 0 to 12
     * or presets.get throws. Records the index in presetIndex for the shot chain, then loads the
     * scene for the current cityIndex.
     */
    public void loadPreset(int index, Runnable onLoad) {
        if (presets == null) {
            presets = buildPresets();
        }
        presetIndex = index;
        
        resumeIfPaused();
        PresetEntry p = presets.get(index);
        LandscapeScreen landscapeScreen = host.getStageView().view;
        MomentModel momentModel = host.getModel().getMomentModel();
        final LocationSelector locationModel = momentModel.location;
        float timezone = momentModel.moment.getTimeZone();
        // The global clock offset makes Clock.now() return the preset's local start time. The
        // moment's time zone, given in hours, is subtracted as milliseconds.
        Clock.setOffsetMillis(p.startMillis - (long) (timezone * 3600000));
        // A nonzero gmtMillis pins the moment to a fixed time, shifted by the same time zone as
        // the clock. Zero keeps the moment live, following the offset clock.
        if (p.gmtMillis != 0) {
            momentModel.moment.setGmt(p.gmtMillis - (long) (timezone * 3600000));
        }
        else {
            momentModel.moment.setLive();
        }
        // When the preset has a city name, it is written to the main location and the location
        // manager is told to notify and flush. Presets without a name keep the existing name here.
        SystemContext.getInstance().controller.post(() -> {
            LocationInfo ui = locationModel.getMainInfo();
            String cityName = p.cityName;
            if (cityName != null) {
                ui.setName(cityName);
            }
            LocationManager2 locationManager2 = locationModel.getLocationManager();
            locationManager2.notifyUpdated();
            locationManager2.flushPendingEvent();
            return null;
        });
        // now already includes the offset set above, so the current weather's start time moves to
        // the preset's moment.
        long now = Clock.now();
        JsonObject currentJson = null;
        String path = "weather/" + p.currentScene + ".js";
        try {
            currentJson = FileUtils.readJsonAsset(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed read leaves currentJson null, and the exception then reports the scene path.
        if (currentJson == null) {
            throw new RuntimeException("json load error, path: " + path);
        }
        currentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, now);
        locationModel.observer.currentWeather.setSettings(currentJson);
        // Starts as the current weather. If reading the forecast file throws, the forecast falls
        // back to the current-weather JSON; only a null return from the read reaches the throw.
        JsonObject forecastJson = currentJson;
        try {
            forecastJson = FileUtils.readJsonAsset("weather/" + p.forecastScene + ".js");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (forecastJson == null) {
            throw new RuntimeException("json load error, path: " + path);
        }
        // Unlike the current weather, the forecast start is adjusted by time zone rather than by
        // now.
        forecastJson = DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timezone);
        locationModel.observer.forecastWeather.setDebugJsonValue(forecastJson);
        momentModel.invalidateAll();
        momentModel.moment.dispatchChange();
        momentModel.apply();
        momentModel.moment.dispatchChange();
        boolean open = true;
        if (index == 1) {
            boolean leanback = DeviceProfile.isLeanback;
        }
        // On leanback devices the folder is always open; otherwise the preset's tablet or phone
        // flag decides.
        landscapeScreen.getInspectorFolderController().getFolder().setOpen(!DeviceProfile.isLeanback ? DeviceProfile.isTablet ? p.openOnTablet : p.openOnPhone : open);
        // Uses the current cityIndex, so a preset loaded during a run takes that run's city.
        loadPresetScene(cityIndex, () -> {

        });
    }

    /**
     * Starts an automatic run from the first city; a preset must first have been loaded from the
     * menu.
     */
    public void startShots() {
        if (presetIndex == -1) {
            return;
        }
        autoRunning = true;
        cityIndex = 0;
        captureNext();
    }

    /**
     * Applies the city's language, units and clock format, renames the main location, and then
     * selects the preset's landscape. onReady runs once the landscape and season are loaded and
     * setupScreenshot has called back.
     */
    private void loadPresetScene(int cityIndex, Runnable onReady) {
        LandscapeScreen landscapeScreen = host.getStageView().view;
        LocationSelector lm = host.getModel().getMomentModel().location;
        CityList.City city = CityList.getCities().get(cityIndex);
        CityList.applyCity(city);
        PresetEntry preset = presets.get(presetIndex);
        if (presetIndex != -1) {
            SystemContext.getInstance().controller.post(() -> {
                // The preset index picks the city's name slot, with preset 1 sharing slot 0. For
                // the German city, preset 1 gets slot 0 (München) and preset 3 gets slot 3 (Palma
                // de Mallorca). A null slot falls back to the preset's own city name.
                int locale = (presetIndex == 1) ? 0 : presetIndex;
                LocationInfo ui = lm.getMainInfo();
                String cityName = city.names[locale];
                ui.setName(cityName != null?cityName : preset.cityName);
                LocationManager2 manager = lm.getLocationManager();
                manager.notifyUpdated();
                manager.flushPendingEvent();
                return null;
            });
        }
        loadImageThenRun(preset.locationId, onReady);
    }

    /**
     * A null landscape id, or a null task from selectLandscape, skips straight to the season wait.
     * Otherwise the chain resumes once when the task's finish signal fires.
     */
    private void loadImageThenRun(String path, Runnable onReady) {
        if (path == null) {
            runAfterSeasonLoad(onReady);
        }
        else {
            // The photo-landscape id becomes a remote landscape address built from the city's
            // photo id for this preset, or from a fallback id when the city has none.
            if (path.equals("photo_lansdcape")) {
                String photoId = CityList.getCities().get(cityIndex).photoIds[presetIndex];
                if (photoId == null) photoId = "640";
                path = "http://landscapes.example/l/" + photoId;
            }
            Task2 task = host.selectLandscape(path, true);
            if (task == null) {
                runAfterSeasonLoad(onReady);
            }
            else {
                task.onFinishSignal.addOnceListener((e) -> onSkyLoaded(onReady, e));
            }
        }
    }

    /**
     * Called once when the landscape task finishes. Depending on isReady(), it ends in
     * runAfterSeasonLoad either right away or from a one-shot listener on the skin controller's
     * ready event.
     */
    private void onSkyLoaded(Runnable onReady, Event e) {
        ((TaskEvent)e).getTask();
        SkinController skinController = host.getLandscapeController().getHost();
        if (skinController.isReady()) {
            skinController.readyEvent.addOnceListener((EventListener<Event>) event -> onSeasonLoaded(onReady, event));
        }
        else {
            runAfterSeasonLoad(onReady);
        }
    }

    private void onSeasonLoaded(Runnable onReady, Event e) {
        runAfterSeasonLoad(onReady);
    }

    /**
     * Stores the target path first, because the permission callback may arrive later. An empty or
     * denied result shows a Toast, and no capture starts.
     */
    public void requestPermissionAndSave(String savePath) {
        this.savePath = savePath;
        host.requestGeoPermissions(new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(host.getFragment().getActivity(), "You need to grant permission before taking screenshots", Toast.LENGTH_SHORT).show();

                    return;
                }
                beginCapture();
            }
        });
    }

    /**
     * The progress dialog shown here is hidden by captureAndSave or saveBitmap; the frame capture
     * itself runs on the host's thread controller.
     */
    private void beginCapture() {
        showProgressDialog();
        host.getThreadController().post(() -> {
            captureAndSave();
            return null;
        });
    }

    /**
     * A null frame means capture was abandoned: a Toast is posted and the dialog is hidden.
     * Otherwise the bitmap goes to saveBitmap on the system context's controller.
     */
    void captureAndSave() {
        Bitmap bitmap = captureFrame();
        if (bitmap == null) {
            SystemContext.getInstance().controller.post(() -> {
                Toast.makeText(host.getFragment().getActivity(), "Cancelled", Toast.LENGTH_SHORT).show();
                progressDialog.hide();
                return null;
            });
            return;
        }
        SystemContext.getInstance().controller.post(() -> {
            saveBitmap(bitmap);
            return null;
        });
    }

    void saveBitmap(Bitmap bitmap) {
        // savePath comes from prepareShotPath; for example, store_shots/de/t4.png ends up under
        // the app's folder in the public Downloads directory.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
                + HostModel.getAppName() + "/" + savePath;
        // Everything before the last slash is the directory, which is created with its parents
        // before writing.
        int lastSlash = path.lastIndexOf("/");
        if (lastSlash == -1) {
            throw new RuntimeException("Unexpected path, \"/\" missing");
        }
        String dirPath = path.substring(0, lastSlash);
        new File(dirPath).mkdirs();
        try {
            DebugLog.logDebug("exportBitmap(), path=" + path);
            writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 0, path);
        } catch (Exception e) {
            DebugLog.logSevere("file save error...\n" + e);
        }
        // The bitmap is recycled after writing and must not be used afterwards.
        bitmap.recycle();
        progressDialog.hide();
        host.getThreadController().post(() -> {
            onShotSaved();
            return null;
        });
    }

    /**
     * Releases busy, then advances cityIndex; reaching the list size wraps it to 0 and ends the
     * run. With two cities, 0→1 shoots again and 1→2 resets and stops; with one city, the run
     * stops after a single shot.
     */
    void onShotSaved() {
        busy = false;
        if (++cityIndex == CityList.getCities().size()) {
            cityIndex = 0;
            autoRunning = false;
            return;
        }
        if (autoRunning) {
            captureNext();
        }
    }

    /**
     * Applies the stage model, then waits for any season load in progress. The listener removes
     * itself on its first event, so setupAndShoot runs only once.
     */
    private void runAfterSeasonLoad(Runnable onReady) {
        YoStage stage = host.getStageView().view.yostage;
        Landscape landscape = stage.getLandscape();
        stage.getModel().apply();
        if (landscape.isSeasonLoading()) {
            landscape.onSeasonLoadFinish.addListener(new EventListener<Event>() {
                @Override
                public void onEvent(Event event) {
                    landscape.onSeasonLoadFinish.removeListener(this);
                    setupAndShoot(onReady);
                }
            });
        }
        else {
            setupAndShoot(onReady);
        }
    }

    /**
     * The landscape prepares a screenshot keyed by the preset index as a string. When it reports
     * back, preset 2 also pins the moon point before onReady runs.
     */
    private void setupAndShoot(Runnable onReady) {
        YoStage yoStage = host.getStageView().view.yostage;
        yoStage.getLandscape().setupScreenshot("" + presetIndex, new Runnable() {
            @Override
            public void run() {
                if (presetIndex == 2) {
                    prepareSkyForScreenshot();
                }
                if (onReady != null) onReady.run();
            }
        });
    }

    /**
     * Guarded by busy so only one shot is in flight. When free, it marks busy and loads the scene
     * for cityIndex, with the export step as the continuation.
     */
    public void captureNext() {
        if (busy) {
            SystemContext.getInstance().controller.post(() -> {
                Toast.makeText(host.getFragment().getActivity(), "take skipped because screenshot is being taken", Toast.LENGTH_SHORT).show();
                return null;
            });
            return;
        }
        busy = true;
        loadPresetScene(cityIndex, () -> exportNextShot());
    }

    /**
     * Ends the store shots: the automatic run stops after the shot under way, and the menu closes
     * (on the UI thread).
     */
    public void close() {
        autoRunning = false;
        SystemContext.getInstance().controller.post(() -> {
            if (menuDialog != null) {
                menuDialog.dismiss();
            }
            return null;
        });
    }

    /**
     * Reverses prepareSkyForScreenshot by clearing the flag and the sky model's moon point.
     */
    public void clearMoonPoint() {
        moonPointSet = false;
        SkyModel model = host.getStageView().view.yostage.getLandscape().getView().getSkyModel();
        model.screenshotMoonPoint = null;
    }

    private void exportNextShot() {
        prepareShotPath();
    }

    /**
     * Builds store_shots/<locale>/<device><n>.png, where n is presetIndex + 1 and device is t, p
     * or tv, with leanback overriding tablet. For example, preset 3, locale de, on a phone gives
     * store_shots/de/p4.png; the New Year debug flag adds _ny before the extension.
     */
    private void prepareShotPath() {
        int index = presetIndex + 1;
        String localePath = "store_shots/" + CityList.getCities().get(cityIndex).locale;
        String deviceName = DeviceProfile.isTablet ? "t" : "p";
        if (DeviceProfile.isLeanback) {
            deviceName = "tv";
        }
        String path = localePath + "/" + deviceName + index + (NewYearMonitor.DEBUG ? "_ny" : "") + ".png";
        SystemContext.getInstance().controller.post(() -> {
            requestPermissionAndSave(path);
            return null;
        });
    }

    /**
     * A new cancelable dialog is created for each capture, replacing the previous reference.
     */
    private void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.getFragment().getActivity());
        builder.setMessage(LocaleStrings.translate("Please wait..."))
                .setCancelable(true)
                .setTitle("Taking screenshot");
        builder.setOnCancelListener(cancelListener);
        progressDialog = builder.create();
        progressDialog.show();
    }

    /**
     * Draws one frame through the renderer, then reads the pixels from the origin up to the root
     * stage's width and height into a bitmap marked opaque. The cancelled flag is checked between
     * these steps.
     */
    private Bitmap captureFrame() {
        DebugScreenHolder stageView = host.getStageView();
        if (cancelled) return null;
        stageView.getRenderer().onDrawFrame(null);
        if (cancelled) return null;
        Stage stage = stageView.getRootView();
        Bitmap bitmap = BitmapUtils.readPixelsToBitmap(0, 0, stage.getWidth(), stage.getHeight());
        if (cancelled) return null;
        bitmap.setHasAlpha(false);
        return bitmap;
    }

    /**
     * Android ignores the quality argument for PNG, so 0 loses nothing; the Toast confirms the
     * saved path.
     */
    protected void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String name) throws IOException {
        FileOutputStream outStream = new FileOutputStream(name);
        bitmap.compress(format, quality, outStream);
        outStream.flush();
        outStream.close();
        Toast.makeText(host.getFragment().getActivity(), "shot taken, path: " + name, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holder for one preset: gmtMillis of 0 means no fixed moment, and locationId is the landscape
     * to select.
     */
    private static class PresetEntry {
        public String currentScene;
        public String forecastScene;
        long startMillis;
        long morningMillis;
        long gmtMillis;
        long eveningMillis;
        boolean openOnPhone = false;
        boolean openOnTablet = false;

        String locationId;
        String cityName;
    }
}
