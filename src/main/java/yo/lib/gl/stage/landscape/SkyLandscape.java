/*
 * Builds a landscape that shows only sky. The constructor creates its own info with a fixed id and
 * a manifest named "Sky", then initializes the base landscape with it. doInit installs a
 * SkyLandscapeView built on this landscape.
 */
package yo.lib.gl.stage.landscape;

import kotlin.jvm.internal.DefaultConstructorMarker;

import yo.lib.gl.stage.YoStage;

public final class SkyLandscape extends Landscape {
    public static final String ID = "com.yowindow.sky";
    private static final String NAME = "Sky";
    public static final Companion Companion = new Companion(null);

    public SkyLandscape(YoStage stage) {
        LandscapeInfo info = new LandscapeInfo(ID);
        LandscapeManifest manifest = new LandscapeManifest();
        manifest.setName(NAME);
        info.setManifest(manifest);
        this.name = "SkyLandscape";
        // The manifest and name are set before init, so init receives an info that is already
        // complete.
        super.init(stage, info);
        this.info = info;
    }

    @Override
    protected void doInit() {
        setView(new SkyLandscapeView(this));
    }

    @Override
    public String toString() {
        return "SkyLandscape";
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
