/*
 * Builds and lays out the phone's main screen: the landscape stage, a swipe panel carrying the
 * header, forecast panel, time bar, inspector folder and controls, and the buttons, info flow and
 * event box added straight to the screen. initScene creates the controllers, adds the views in
 * order and subscribes to option changes. doLayout stacks the HUD from the top with a running y
 * that becomes the swipe distance, then places the other views by the screen's edges.
 * doBeforeChildrenDispose unsubscribes and disposes the controllers before the children go.
 */
package yo.app.phone.screen;

import rs.lib.gl.button.Button2;
import rs.lib.mp.display.Stage;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.app.AppController;
import yo.app.header.HeaderController;
import yo.app.header.HeaderSwipePanel;
import yo.app.header.HeaderView;
import yo.app.header.LandscapeScreen;
import yo.app.header.RefreshSwitchController;
import yo.app.header.UndoButtonController;
import yo.app.header.WeatherButton;
import yo.app.hud.InspectorController;
import yo.app.hud.header.ForecastPanelController;
import yo.app.hud.header.HeaderPanelBase;
import yo.app.hud.header.InfoFlowController;
import yo.app.widget.AnimatedOverlay;
import yo.app.hud.header.LiveButtonController;
import yo.app.hud.header.PrecipitationChanceController;
import yo.app.hud.header.TimeBarController;
import yo.app.hud.header.TimeIndicatorController;
import yo.app.promo.HudVisibility;
import yo.host.options.HudPrefs;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

/**
 * The main screen on a phone: the landscape under a HUD that swipes up and down. The HUD holds,
 * from the top, the header (the location's name, search and the menu), the forecast panel and the
 * time bar; under them the inspector folder with the temperature, the live label, the landscape
 * panel, and the event box at the bottom.
 */
public class AppPhoneScreen extends LandscapeScreen {
    private HeaderView headerView;
    private HeaderPanelBase landscapePanel;
    private float density;
    private float margin;

    private final EventListener<Event> optionsListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The option change only posts an invalidate to the screen's thread; the posted block
            // checks isDisposed because it can run after the screen was disposed.
            getThreadController().post(() -> {
                if (!isDisposed()) {
                    invalidate();
                }
                return null;
            });
        }
    };

    public AppPhoneScreen(AppController app) {
        super(app);
        name = "AppPhoneScreen";
    }

    @Override
    protected void initScene() {
        Stage stage = getStage();
        density = stage.getDisplayController().scale;
        // The margin is 8 density units, e.g. a scale of 2 gives 16 px, used for every gap below.
        margin = 8 * density;
        AppController app = getApp();

        // The landscape stage is added before the swipe panel, so the HUD is placed over it.
        addChild(yostage);
        HeaderSwipePanel swipePanel = new HeaderSwipePanel(this);
        swipePanel.name = "hud";
        swipePanel.setExpanded(true);
        setHud(swipePanel);
        addChild(swipePanel);

        HeaderController header = new HeaderController(app);
        setHeaderController(header);
        headerView = header.createView();

        // The controllers are created before any of their views are requested;
        // PrecipitationChanceController subscribes and runs its update inside its constructor, so
        // the moment model must already exist here.
        setForecastPanelController(new ForecastPanelController(app));
        setTimeBarController(new TimeBarController(app));
        setTimeIndicatorController(new TimeIndicatorController(this));
        setInspectorFolderController(new InspectorController(this));
        setLiveButtonController(new LiveButtonController(this));
        setPrecipitationChanceController(new PrecipitationChanceController(this));
        setInfoFlowController(new InfoFlowController(this));
        setRefreshSwitchController(new RefreshSwitchController(this));

        // The time bar's container, not the bar, goes into the swipe panel, so the container can
        // switch the bar's touches off.
        timeBarContainer = getTimeBarController().container;
        ForecastPanel forecastPanel = getForecastPanelController().requestView();
        TimeBar timeBar = getTimeBarController().requestView();
        forecastPanel.setTimeBar(timeBar);
        forecastPanel.isFixedWidth = false;
        forecastPanel.showSideFields = false;
        swipePanel.addChild(forecastPanel);
        swipePanel.addChild(timeBarContainer);
        swipePanel.addChild(headerView);

        // createInspector is overridden by the tablet screen to give the classic inspector instead
        // of the phone one.
        Inspector inspector = createInspector();
        InspectorFolder folder = getInspectorFolderController().getOrCreateFolder(inspector,
                new TemperatureIndicator(app.getModel().getMomentModel()));
        swipePanel.addChild(folder);
        swipePanel.addChild(getLiveButtonController().label);
        swipePanel.addChild(getLiveButtonController().button);
        swipePanel.addChild(getPrecipitationChanceController().view);
        swipePanel.addChild(getRefreshSwitchController().button);
        addChild(getInfoFlowController().getView());

        setRestoreLandscapeViewButtonController(new UndoButtonController(this));
        addChild(getRestoreLandscapeViewButtonController().getView());
        setReportWeatherButton(new WeatherButton(app));
        addChild(getReportWeatherButton());

        landscapePanel = new HeaderPanelBase(yostage);
        landscapePanel.init();
        addChild(landscapePanel);

        HudVisibility eventBox = getEventBox();
        addChild(eventBox);
        // The event box is added before start, because its update invalidates its parent only when
        // it has one.
        eventBox.start();

        // Page 0 of the swipe controller is the shown HUD, page 1 the hidden one, as stored in
        // HudPrefs.
        swipePanel.getSwipeController().setIndex(HudPrefs.isHudVisible() ? 0 : 1);
        // Removed again in doBeforeChildrenDispose.
        Options.getRead().onChange.addListener(optionsListener);
    }

    protected Inspector createInspector() {
        return new PhoneInspector(getApp().getModel().getMomentModel());
    }

    @Override
    protected void doLayout() {
        // Nothing is placed before preloading has made the controllers, nor while the screen has
        // no size.
        if (!isPreloaded()) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        yostage.setBounds(0, 0, width, height);
        // a game (the football) plays over the whole screen
        AnimatedOverlay game = getGame();
        if (game != null) {
            game.setSize(width, height);
        }

        HeaderSwipePanel hud = getHud();
        float y = 0;
        // The header is floor(56 × density) high, e.g. 147 px at a scale of 2.625; it starts the
        // running y at 0.
        headerView.setSize(width, (float) Math.floor(56 * density));
        headerView.validate();
        headerView.setX(0);
        headerView.setY(y);
        y += headerView.getHeight();

        boolean isForecastVisible = HudPrefs.isUiElementVisible("forecastPanel");
        ForecastPanel forecastPanel = getForecastPanelController().requestView();
        forecastPanel.setVisible(isForecastVisible);
        if (isForecastVisible) {
            forecastPanel.setWidth(width);
            // With a scale of 2 the panel is 160 px, so a 112 px header puts the time bar at y =
            // 272; a hidden panel adds nothing to y.
            forecastPanel.setHeight((float) Math.floor(80 * density));
            forecastPanel.validate();
            forecastPanel.setY(y);
            y += forecastPanel.getHeight();
        }

        boolean isTimeBarVisible = HudPrefs.isUiElementVisible("timeBar");
        TimeBar timeBar = getTimeBarController().requestView();
        timeBar.setVisible(isTimeBarVisible);
        if (isTimeBarVisible) {
            timeBar.setWidth(width);
            timeBar.validate();
            timeBar.setY(y);
            y += timeBar.getHeight();
        }
        // The swipe distance is the height of the header, forecast panel and time bar together, as
        // far as they are visible.
        hud.setSwipeDistance(y);

        InspectorFolder folder = getInspectorFolderController().getFolder();
        // The folder is inset by one margin on each side, e.g. a width of 1080 and a margin of 16
        // give 1048.
        folder.setWidth(width - 2 * margin);
        folder.validate();
        folder.setX(margin);
        folder.setY(y + margin);
        float controlsY = folder.getY() + folder.getHeight() + margin;

        LiveButtonController live = getLiveButtonController();
        live.label.validate();
        live.label.setY(controlsY);
        boolean rtl = LocaleStrings.isRtl;
        // For right-to-left text the live label and button are aligned to the right edge instead
        // of the left.
        live.setLabelX(rtl ? width - margin - live.label.getWidth() : margin);
        live.setButtonX(rtl ? width - margin - live.button.getWidth() : margin);
        live.layoutViews();
        controlsY += live.label.getHeight() + margin;

        Button2 precipitation = getPrecipitationChanceController().view;
        // The precipitation line is placed and takes room only while its controller shows it.
        if (precipitation.isVisible()) {
            precipitation.validate();
            precipitation.setX(margin);
            precipitation.setY(controlsY);
            controlsY += precipitation.getHeight() + margin;
        }

        RefreshSwitchController refresh = getRefreshSwitchController();
        refresh.button.validate();
        refresh.button.setX(width - margin - refresh.button.getWidth());
        // The refresh button shares the live label's row at the right edge and does not add to
        // controlsY.
        refresh.button.setY(folder.getY() + folder.getHeight() + margin);
        // The swipe panel ends under the last control row.
        hud.setSize(width, controlsY);

        getInfoFlowController().setViewY(controlsY);

        landscapePanel.validate();
        // The landscape panel is centred horizontally and rounded down, four margins below the
        // controls.
        landscapePanel.setX((float) Math.floor(width / 2 - landscapePanel.getWidth() / 2));
        landscapePanel.setY(controlsY + 4 * margin);

        UndoButtonController undo = getRestoreLandscapeViewButtonController();
        undo.getView().validate();
        undo.setShownX((int) margin);
        // The hidden X is minus the button's width, so the hidden button lies fully left of the
        // screen.
        undo.setHiddenX((int) -undo.getView().getWidth());
        undo.getView().setY(height - undo.getView().getHeight() - 8 * margin);

        WeatherButton weatherButton = getReportWeatherButton();
        weatherButton.validate();
        weatherButton.setX(width - weatherButton.getWidth() - margin);
        // The weather button sits on the same height as the undo button, eight margins above the
        // bottom, at the right edge.
        weatherButton.setY(height - weatherButton.getHeight() - 8 * margin);

        HudVisibility eventBox = getEventBox();
        eventBox.validate();
        eventBox.setX(margin);
        eventBox.setY(height - eventBox.getHeight() - margin);

        yostage.getModel().setScreenTopY(y);
        // A hidden HUD is moved up by y plus half a density unit, rounded down: y = 400 at a scale
        // of 2 gives floor(-401) = -401.
        animateHudY(HudPrefs.isHudVisible() ? 0 : (float) Math.floor(-y - 0.5 * density));
    }

    @Override
    protected void doBeforeChildrenDispose() {
        // The options listener is removed in every case, and the controllers only once initScene
        // has made them.
        Options.getRead().onChange.removeListener(optionsListener);
        if (isPreloaded()) {
            getHeaderController().dispose();
            getForecastPanelController().dispose();
            getTimeBarController().dispose();
            getTimeIndicatorController().dispose();
            getInspectorFolderController().dispose();
            getLiveButtonController().dispose();
            getPrecipitationChanceController().dispose();
            getInfoFlowController().dispose();
            getRestoreLandscapeViewButtonController().dispose();
        }
        // The controllers are disposed before the base class goes on to dispose the children.
        super.doBeforeChildrenDispose();
    }
}
