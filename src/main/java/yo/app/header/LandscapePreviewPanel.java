/*
 * Shows a title and Select and Cancel buttons while the stage is in landscape preview mode; its
 * visibility follows stage.landscapePreview. Select stores the previewed landscape id on the
 * current location, using the controller thread, and then clears preview mode on the editor's
 * thread. Cancel clears preview mode at once, resolves the location's stored landscape on the
 * controller thread and reselects it on this panel's thread. Each posted step checks isDisposed()
 * first, so work queued before disposal stops there.
 */
package yo.app.header;

import app.core.SystemContext;

import rs.lib.gl.button.Button2;
import rs.lib.gl.display.Container;
import rs.lib.gl.layout.HorizontalLayout;
import rs.lib.gl.layout.LayoutAlgorithm;
import rs.lib.gl.layout.VerticalLayout;
import rs.lib.mp.Task2;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.CommonUtils;

import yo.app.AppController;
import yo.host.HostManager;
import yo.lib.gl.stage.YoStage;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager2;
import yo.lib.mp.model.location.LocationSelector;

public class LandscapePreviewPanel extends Container {
    private EventListener landscapeChangeListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            // Any landscape change re-evaluates visibility, since preview mode may have changed
            // with it.
            update();
        }
    };
    private EventListener selectListener = new EventListener<Event>() {

        public void onEvent(Event e) {
            final YoStage stage = editor.yostage;
            // The landscape and location ids are captured before posting, so the background work
            // uses the ones current at press time.
            final String landscapeId = stage.getLandscape().info.getId();
            AppController app = editor.getApp();
            final LocationSelector selector = app.getModel().getLocationSelector();
            final String locationId = selector.getCurrentId();
            // Store the previewed landscape for the current location off the UI thread
            SystemContext.requireInstance().controller.post(() -> {
                if (isDisposed()) return null;
                LocationManager2 locationManager = selector.getLocationManager();
                LocationInfo locationInfo = LocationInfoCollection.requireInfo(locationManager.resolveId(locationId));
                String oldId = HostManager.getInstance().getSessionHelper().resolveLandscapeId(locationId);
                // The location is written and its change notifications are flushed only when the
                // previewed id differs from the resolved one, so reselecting the same landscape
                // dispatches no events.
                if (!CommonUtils.safeEquals(oldId, landscapeId)) {
                    locationInfo.setLandscapeId(landscapeId);
                    locationInfo.dispatchChange();
                    locationManager.notifyUpdated();
                    locationManager.flushPendingEvent();
                }
                // Preview mode is cleared on the editor's thread only after the store step, so the
                // panel stays visible until then.
                editor.getThreadController().post(new Task2() {
                    @Override
                    public void run() {
                        if (isDisposed()) return;
                        stage.landscapePreview = false;
                        update();
                    }
                });
                return null;
            });

        }

    };

    private EventListener cancelListener = new EventListener<Event>() {
        public void onEvent(Event e) {
            final YoStage stage = editor.yostage;
            final AppController app = editor.getApp();
            final LocationSelector selector = app.getModel().getLocationSelector();
            selector.getSelectedInfo();
            final String locationId = selector.getCurrentId();
            SystemContext.requireInstance().controller.post(new Task2() {
                @Override
                public void run() {
                    if (isDisposed()) return;
                    // The landscape stored for the location is resolved off the panel's thread and
                    // then handed back to it for reselection.
                    final String landscapeId = HostManager.getInstance().getSessionHelper().resolveLandscapeId(locationId);
                    getThreadController().post(new Task2() {
                        @Override
                        public void run() {
                            if (isDisposed()) return;
                            app.selectLandscape(landscapeId, false);
                        }
                    });
                }
            });
            // Unlike Select, Cancel leaves preview mode at once, before the stored landscape has
            // been resolved and reselected.
            stage.landscapePreview = false;
            update();
        }

    };
    private LandscapeScreen editor;

    public LandscapePreviewPanel(LandscapeScreen editor) {
        // The layout comes from a static helper because it must exist before super() runs.
        super(createLayout(editor));
        this.editor = editor;
        YoStage stage = editor.yostage;

        Button2 title = new Button2();
        title.setInteractive(false);
        title.init();
        title.setLabelText(LocaleStrings.translate("Landscape") + " - " + LocaleStrings.translate("Preview"));
        title.apply();
        addChild(title);

        float ss = editor.getStage().getDisplayController().scale;

        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(20.0f * ss);
        horizontalLayout.setJustify(2);
        Container buttonRow = new Container(horizontalLayout);
        addChild(buttonRow);

        Button2 select = new Button2();
        select.init();
        select.setLabelText(LocaleStrings.translate("Select"));
        buttonRow.addChild(select);
        select.onPress.addListener(selectListener);

        Button2 cancel = new Button2();
        cancel.init();
        cancel.setLabelText(LocaleStrings.translate("Cancel"));
        buttonRow.addChild(cancel);
        cancel.onPress.addListener(cancelListener);

        // The button row is laid out once here, while the panel itself is laid out again in each
        // update().
        buttonRow.apply();

        // This listener is removed in doDispose, so stage changes stop reaching a disposed panel.
        stage.onLandscapeChange.addListener(landscapeChangeListener);
    }

    private static LayoutAlgorithm createLayout(LandscapeScreen editor) {
        float ss = editor.getStage().getDisplayController().scale;
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(20*ss);
        layout.setAlignment(5);
        return layout;
    }

    private void update() {
        YoStage stage = editor.yostage;
        stage.getLandscapeOrNull();
        float density = editor.getStage().getDisplayController().scale;
        // Visibility mirrors the preview flag, then invalidate and apply redo the layout.
        setVisible(stage.landscapePreview);
        invalidate();
        apply();
    }

    @Override
    public void doDispose() {
        editor.yostage.onLandscapeChange.removeListener(landscapeChangeListener);
        super.doDispose();
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Visibility syncs with the preview flag as soon as the panel joins a stage.
        update();
    }
}
