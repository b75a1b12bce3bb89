/*
 * Shows lightning sprites for bolts reported by the stage's thunder model. While the content is
 * visible the box listens to thunder events. A bolt start lazily begins a single atlas load. A
 * flash start cuts the next atlas frame into a Lightening, registers it under the bolt uin and
 * adds it as a child. A flash end removes the Lightening and unregisters it. The listeners share
 * the load task, the atlas, the uin map and a rotating frame index, and doLayout later scales
 * every registered Lightening to the box height.
 */
package yo.lib.gl.stage.sky.lightening;

import java.util.HashMap;
import java.util.Iterator;

import app.core.DebugLog;
import app.gl.GlRenderer;
import app.gl.TextureFrame;
import app.gl.TextureSprite;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.atlas.TextureAtlasLoadTask;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.TextUtil;

import yo.lib.gl.stage.model.ThunderModel;
import yo.lib.gl.stage.model.thunder.Thunderbolt;
import yo.lib.gl.stage.model.thunder.ThunderboltEvent;
import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;

public class LighteningBox extends SkyPartBox {

    /**
     * protected methods
     */

    @Override
    protected void doContentVisible(boolean isVisible) {

        ThunderModel tm = getSkyModel().stageModel.thunder;

        if (isVisible) {
            // Listeners are attached only while the content is visible and are detached in the
            // else branch, so a hidden box ignores bolts.
            tm.onStart.addListener(onBoltStart);
            tm.onFlashStart.addListener(onBoltFlashStart);
            tm.onFlashEnd.addListener(onBoltFlashEnd);
            tm.onFinish.addListener(onBoltFinish);

            // remove stale lighteninings
            for(String uin : myBoltToLightening.keySet()) {
                // Map entries stay here and only the display link is cut; a later flash end for
                // the same uin finds no parent, logs it, and then drops the entry.
                Lightening ligtening = (Lightening) myBoltToLightening.get(uin);
                if (ligtening.parent != null) {
                    removeChild(ligtening);
                }
            }
        } else {
            tm.onStart.removeListener(onBoltStart);
            tm.onFlashStart.removeListener(onBoltFlashStart);
            tm.onFlashEnd.removeListener(onBoltFlashEnd);
            tm.onFinish.removeListener(onBoltFinish);
        }
    }

    @Override
    protected void doLayout() {
        HashMap<String, Lightening> map = myBoltToLightening;
        Iterator<String> iter = map.keySet().iterator();

        while(iter.hasNext()) {
            String buin = iter.next();
            Lightening mb = map.get(buin);

            // The body is scaled to cover 105% of the box height: a 400-high box and a 210-high
            // body give 420 / 210 = 2.
            float factor = (getHeight() + getHeight() * 0.05f) / mb.getBody().getHeight();

            // In about 40% of layout passes the factor shrinks by a random amount below 0.5, so
            // the example above lands between 1.5 and 2; every pass rolls again.
            if (Math.random() < 0.4f) {
                factor -= Math.random() / 2;
            }

            mb.setScaleX(factor);
            mb.setScaleY(factor);

            // The Lightening is shifted up by a tenth of the unscaled body height.
            mb.setY(-mb.getBody().getHeight() * 0.1f);
        }
    }

    /**
     * constructor
     */
    public LighteningBox(Sky skyModel) {
        super(skyModel);
    }

    /**
     * Becomes true only after a successful load; after a failed load it stays false, because
     * onPreloadFinish leaves myAtlas null.
     */
    public boolean isPreloaded() {
        return myAtlas != null;
    }

    public TextureAtlasLoadTask preload() {

        // At most one load task is created, and later calls return that same task whether it is
        // running, finished or failed.
        if(myPreloadTask != null) {
            return myPreloadTask;
        }

        TextureAtlasLoadTask task;
        Stage stage = sky.getStage();

        if(stage == null) {
            DebugLog.logDebug("stage is null");
        }

        GlRenderer renderer = (GlRenderer) stage.getEventHub();

        String path = TEXTURE_PATH;

        task = new TextureAtlasLoadTask(renderer, path);

        myPreloadTask = task;
        myPreloadTask.onFinishCallback = onPreloadFinish;
        myPreloadTask.start();

        return myPreloadTask;
    }

    /**
     * private data
     */
    private static final int N_SAMPLES = 7;
    private static final String TEXTURE_PATH = "landscape/sky/lightening";

    private TextureAtlasLoadTask myPreloadTask;
    private SpriteAtlas myAtlas;



    /**
     * A bolt start only makes sure the atlas load has begun; no sprite is made until a flash
     * starts.
     */
    private EventListener onBoltStart = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            if(myPreloadTask == null) {
                preload();
            }
        }
    };

    private EventListener onBoltFlashStart = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {


            // A flash gets no sprite while the atlas is not requested, still loading or failed,
            // and its flash end then finds no map entry.
            if(myPreloadTask == null) {
                return;
            }

            ThunderboltEvent event = (ThunderboltEvent) e;


            Thunderbolt thunderbolt = event.getBolt();



            if(myPreloadTask.isRunning()) {
                return;
            }

            if(myPreloadTask.getError() != null) {
                return;
            }

            if(myAtlas == null) {
                DebugLog.logSevere("LighteningBox, myAtlas is null");

            }

            // 2. clip lightening
            String name = "lightening_" + TextUtil.Companion.formatNumber(myLightningFrameIndex + 1);
            TextureFrame bd = myAtlas.createTextureRegion(name);

            TextureSprite background = new TextureSprite(bd);

            // Successive flashes use index values 1 to 6 and so frame numbers 2 to 7; when the
            // index reaches N_SAMPLES it goes back to 1.
            myLightningFrameIndex++;

            if(myLightningFrameIndex == N_SAMPLES) {
                myLightningFrameIndex = 1;
            }


            Lightening lightening = new Lightening(background);




            // 3. register/add background
            if (myBoltToLightening.get(thunderbolt.getUin()) != null) {
                DebugLog.logSevere("LighteningBox.onBoltFlathStart(), myBoltToLightening map item is already reserved");
            }
            // put replaces any earlier entry for this uin after the duplicate has been logged.
            myBoltToLightening.put(thunderbolt.getUin(), lightening);

            addChild(lightening);

            // The sprite is centred on the pan mapped across the width: with width 800, pan 0.5
            // and a 100-wide sprite, x = 800 * 1.5 / 2 - 50 = 550.
            lightening.setX(getWidth() * (thunderbolt.pan + 1) / 2 - background.getWidth() / 2);

            // Scale and y are not set here; they come only from doLayout.
            invalidate();
        }
    };


    private EventListener onBoltFlashEnd = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {

            // 1. get thunderbolt
            if(myPreloadTask == null) {
                return;
            }

            ThunderboltEvent event = (ThunderboltEvent) e;

            Thunderbolt thunderbolt = event.getBolt();

            // 2. get background
            DisplayObject lightening = myBoltToLightening.get(thunderbolt.getUin());

            // No entry means the flash was skipped at its start, for example while the atlas was
            // still loading.
            if(lightening == null) {
                return;
            }

            if(lightening.parent != null) {
                removeChild(lightening);
            } else {
                DebugLog.logSevere("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + thunderbolt.getUin());
            }

            myBoltToLightening.remove(thunderbolt.getUin());
        }
    };

    private EventListener onBoltFinish = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {

            if(myPreloadTask == null) {
                return;
            }

        }
    };

    private Task2.FinishCallback onPreloadFinish = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent event) {

            // On success myAtlas is filled and isPreloaded turns true; on error myAtlas stays
            // null, and later flash starts return at the getError check.
            if(myPreloadTask.getError() == null) {
                myAtlas = myPreloadTask.getAtlas();
            } else {
                DebugLog.logSevere("LighteningBox texture load error...\n" + myPreloadTask.getError());

            }

        }
    };

    private int myLightningFrameIndex = 1;
    /**
     * Maps each bolt uin to the Lightening shown for its current flash.
     */
    private HashMap<String, Lightening> myBoltToLightening = new HashMap<String, Lightening>();

    /**
     * Builds a Lightening from the frame numbered index; it requires isPreloaded() to be true.
     */
    public Lightening createLightening(int index) {

        String name = "lightening_" + TextUtil.Companion.formatNumber(index);

        TextureFrame bd = myAtlas.createTextureRegion(name);

        TextureSprite bodyFill = new TextureSprite(bd);

        Lightening result = new Lightening(bodyFill);

        return result;
    }
}
