/*
 * Marks a street location inside a wait area, on the area's street. A man who enters it runs a
 * script that starts ManWaitAreaScript for this area. Reserving and releasing the location are
 * passed on to the area, which keeps track of its own spots.
 */
package yo.lib.gl.town.waitarea;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManScript;
import yo.lib.gl.town.street.StreetLocation;

public final class WaitAreaLocation extends StreetLocation {
    private final WaitArea area;

    public WaitAreaLocation(WaitArea area) {
        super();
        this.area = area;
        this.road = area.getStreet();
    }

    public final WaitArea getArea() {
        return this.area;
    }

    @Override
    public Script createEnterScript(final Man man) {
        return new ManScript(man) {
            @Override
            protected void doStart() {
                runSubScript(new ManWaitAreaScript(WaitAreaLocation.this.getArea(), man));
            }
        };
    }

    @Override
    public void reserve() {
        this.area.reserveLocation(this);
    }

    @Override
    public void release() {
        this.area.releaseLocation(this);
    }
}
