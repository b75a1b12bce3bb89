/*
 * Parks a man in a wait area. He faces front standing still, joins the area, and waits for a
 * random time before leaving along a route through the street. He leaves either when the wait ends
 * without being cancelled or when he is tapped; in both cases exit removes him from the area
 * first.
 */
package yo.lib.gl.town.waitarea;

import java.util.ArrayList;

import app.core.script.Script;

import rs.lib.gl.dragonbones.ArmatureContainer;
import rs.lib.mp.x.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.StreetLocation;

public final class ManWaitAreaScript extends ManScript {
    private final WaitArea area;

    public ManWaitAreaScript(WaitArea area, Man man) {
        super(man);
        this.area = area;
    }

    public final WaitArea getArea() {
        return this.area;
    }

    @Override
    protected void doStart() {
        ArmatureContainer manBody = getMan().getManBody();
        manBody.selectArmature("Front");
        manBody.getCurrentArmature().getAnimation().gotoAndStop("default");
        this.area.add(getMan());
        ManWaitScript script = new ManWaitScript(getMan());
        // Random 20 to 120 seconds, turned into milliseconds for the wait timeout.
        script.setTimeoutMs(RandomUtil.randomLong$default(RandomUtil.INSTANCE, 20L, 120L, 0.0F, 4, null) * 1000L);
        script.onFinishSignal.addOnceListener(new EventListener<rs.lib.mp.x.Event>() {
            @Override
            public void onEvent(rs.lib.mp.x.Event event) {
                if (event == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // A cancelled wait does not send the man away, so only a wait that ran to the end
                // calls exit.
                if (((Script.ScriptEvent) event).script.isCancelled()) {
                    return;
                }
                ManWaitAreaScript.this.exit();
            }
        });
        runSubScript(script);
    }

    @Override
    protected void doTap() {
        exit();
    }

    private final void exit() {
        MenController menController = this.area.getStreetLife().getMenController();
        this.area.remove(getMan());
        // The route starts from the man's current world position, as a location in this area, so
        // he walks off from where he stands.
        WaitAreaLocation start = new WaitAreaLocation(this.area);
        start.x = getMan().getWorldX();
        start.z = getMan().getWorldZ();
        StreetLocation finish = menController.randomiseRouteFinish(getMan(), start);
        ArrayList<StreetLocation> buildRoute = menController.getRouter().buildRoute(start, finish);
        ManRouteScript script = new ManRouteScript(getMan(), buildRoute);
        getMan().runScript(script);
    }
}
