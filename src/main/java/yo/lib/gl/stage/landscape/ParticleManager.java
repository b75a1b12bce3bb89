/*
 * Caps the number of particles shown in a landscape view and tints their containers to match the
 * current light. add records a particle and its parent container. Once more than maxParticleCount
 * are held, the oldest moves to a dissolving list. A ticker listener, attached only while that
 * list is non-empty, fades those particles by alphaSpeed per millisecond. At zero alpha it removes
 * each particle from its parent and detaches particle containers left empty. Light changes in the
 * stage model recolor every tracked container by its depth. After dispose, the lists and view are
 * null and the manager can't be used again.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import app.core.DebugLog;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.DeltaEvent;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.model.YoStageModelDelta;

public class ParticleManager {
    public static final String PARTICLE_CONTAINER_NAME = "particleContainer";
    /**
     * Alpha lost per millisecond of tick time. At 0.001, a fully opaque particle fades out in 1000
     * ms.
     */
    public float alphaSpeed = 0.001f;
    public int maxParticleCount = 50;
    private boolean myTicking;
    private ArrayList<DisplayObjectContainer> myContainers;
    private ArrayList<DisplayObject> myParticles;
    private ArrayList<DisplayObject> myDissolvingParticles;
    private LandscapeView myLandscapeView;
    private float[] colorTransform;
    /**
     * Recolors only when the change touches light or everything.
     */
    private final EventListener<Event> onStageModelChange = (EventListener<Event>) event -> {
        YoStageModelDelta delta = (YoStageModelDelta) ((DeltaEvent) event).delta;
        if (delta.all || delta.light) {
            updateLight();
        }
    };
    private EventListener<Event> tick = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            float l = myLandscapeView.getStageModel().ticker.deltaMs;
            int n = myDissolvingParticles.size();
            for (int i = 0; i < n; i++) {
                DisplayObject p = myDissolvingParticles.get(i);
                float a = p.getAlpha();
                a -= l * alphaSpeed;
                // A particle that reaches zero is taken out of the dissolving list and its parent.
                // The alpha is still clamped to 0 below.
                if (a <= 0) {
                    a = 0;
                    myDissolvingParticles.remove(i);
                    DisplayObjectContainer parent = p.parent;
                    if (parent != null) {
                        parent.removeChild(p);
                        // Only an emptied container named with the PARTICLE_CONTAINER_NAME
                        // constant is detached from its own parent and dropped from the tracked
                        // list.
                        if (parent.getChildren().size() == 0 && parent.name == PARTICLE_CONTAINER_NAME) {
                            int i2 = myContainers.indexOf(parent);
                            if (i2 == -1) {
                                DebugLog.logSevere("container not found");
                            }
                            parent.parent.removeChild(parent);
                            myContainers.remove(i2);
                        }
                    }
                    // The removal shifted the next particle into slot i, so stepping i and n back
                    // makes the loop visit it instead of skipping it.
                    i--;
                    n--;
                }
                p.setAlpha(a);
            }
            // Unsubscribes once nothing is left to fade; add resubscribes when the cap is exceeded
            // again.
            if (myDissolvingParticles.size() == 0) {
                myLandscapeView.getStageModel().ticker.onTick.removeListener(tick);
                myTicking = false;
            }
        }

    };

    public ParticleManager(LandscapeView landscapeView) {
        colorTransform = ColorMatrix.INSTANCE.identity();
        myTicking = false;
        myContainers = new ArrayList<DisplayObjectContainer>();
        myParticles = new ArrayList<DisplayObject>();
        myDissolvingParticles = new ArrayList<DisplayObject>();
        myLandscapeView = landscapeView;
        myLandscapeView.getStageModel().onChange.addListener(onStageModelChange);
    }

    private void updateContainerLight(DisplayObject cnt) {
        // Depth for the light lookup is pseudoZ in pixels converted to meters. For example,
        // pseudoZ 200 at 50 pixels per meter gives 4. colorTransform is one scratch array refilled
        // for each container.
        float vectorZ = cnt.pseudoZ / myLandscapeView.getPixelsPerMeter();
        myLandscapeView.getStageModel().findColorTransform(colorTransform, vectorZ);
        cnt.setColorTransform(colorTransform);
    }

    private void updateLight() {
        int n = myContainers.size();
        for (int i = 0; i < n; i++) {
            DisplayObjectContainer cnt = myContainers.get(i);
            updateContainerLight(cnt);
        }
    }

    /**
     * The particle must already be in a container, because its parent is read here. The first time
     * a container is seen, it is tracked and lit at once.
     */
    public void add(DisplayObject o) {
        myParticles.add(o);
        DisplayObjectContainer parent = o.parent;
        int i = myContainers.indexOf(parent);
        if (i == -1) {
            myContainers.add(parent);
            updateContainerLight(parent);
        }
        // Each add moves at most one particle, the oldest at index 0, so the live list stays at
        // maxParticleCount + 1 only until this step.
        if (myParticles.size() > maxParticleCount) {
            DisplayObject p = myParticles.remove(0);
            myDissolvingParticles.add(p);
            if (!myTicking) {
                myLandscapeView.getStageModel().ticker.onTick.addListener(tick);
                myTicking = true;
            }
        }

    }

    /**
     * Removes live and dissolving particles from their parents at once, with no fade. Tracked
     * containers stay in the list, and a running tick unsubscribes itself on its next pass because
     * the dissolving list is empty.
     */
    public void clean() {
        int n = myParticles.size();
        for (int i = 0; i < n; i++) {
            DisplayObject p = myParticles.get(i);
            DisplayObjectContainer parent = p.parent;
            if (parent != null) {
                parent.removeChild(p);
                DebugLog.logSevere("particle, removed, p=" + p.name);
            } else {
                DebugLog.logSevere("particle, no parent, p=" + p.name);
            }
        }
        myParticles.clear();
        n = myDissolvingParticles.size();
        for (int i = 0; i < n; i++) {
            DisplayObject p = myDissolvingParticles.get(i);
            DisplayObjectContainer parent = p.parent;
            if (parent != null) {
                parent.removeChild(p);
            }
        }
        myDissolvingParticles.clear();
    }

    public void dispose() {
        myLandscapeView.getStageModel().onChange.removeListener(onStageModelChange);
        if (myTicking) {
            myLandscapeView.getStageModel().ticker.onTick.removeListener(tick);
            myTicking = false;
        }
        // clean does not use the view, so the view can be nulled before clean runs.
        myLandscapeView = null;
        clean();
        myParticles = null;
        myDissolvingParticles = null;
        myContainers = null;
    }
}
