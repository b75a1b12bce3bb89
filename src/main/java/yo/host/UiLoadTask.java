/*
 * Loads the UI texture atlas that matches the device density, as the single child of a composite
 * task. doInit picks a density index from DeviceProfile.sizeClass, builds a TextureAtlasLoadTask
 * from the matching PNG and binary raw resources, and adds it. doFinish marks this task cancelled
 * when that child was cancelled. getAtlas and getUiLoader are valid only after doInit has run and
 * before release is called.
 */
package yo.host;

import app.core.DeviceProfile;
import app.core.SystemContext;
import app.gl.GlRenderer;
import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.atlas.TextureAtlasLoadTask;
import rs.lib.mp.Density;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import yo.app.R;

public class UiLoadTask extends CompositeTask {
    /**
     * Holds the density index actually loaded, from 0 to 4. A size class of 5 is stored as 4.
     */
    public int dpiId;
    private TextureAtlasLoadTask uiLoader;
    private GlRenderer resourceSource;

    public UiLoadTask(GlRenderer resourceSource) {
        this.resourceSource = resourceSource;
    }

    /**
     * Indices 0 to 4 map to ldpi through xxhdpi. Any other index throws, and the message includes
     * its scale factor.
     */
    private int getBinResId(int index) {
        if (index == 0) {
            return R.raw.ldpi_ui_bin;
        }
        if (index == 1) {
            return R.raw.mdpi_ui_bin;
        }
        if (index == 2) {
            return R.raw.hdpi_ui_bin;
        }
        if (index == 3) {
            return R.raw.xhdpi_ui_bin;
        }
        if (index == 4) {
            return R.raw.xxhdpi_ui_bin;
        }
        throw new IllegalStateException("Unexpected dpiId=" + index + ", dpiScale=" + Density.instance.getScaleFactor(index));
    }

    /**
     * Loader priority comes from a 512-pixel base, e.g. a scale factor of 2.0 gives 1024. The int
     * cast drops any fraction.
     */
    private int getScaledSize(int index) {
        return (int) (Density.instance.getScaleFactor(index) * 512.0f);
    }

    /**
     * Uses the same index mapping as getBinResId, so the PNG and the binary always come from the
     * same density.
     */
    private int getPngResId(int index) {
        if (index == 0) {
            return R.raw.ldpi_ui_png;
        }
        if (index == 1) {
            return R.raw.mdpi_ui_png;
        }
        if (index == 2) {
            return R.raw.hdpi_ui_png;
        }
        if (index == 3) {
            return R.raw.xhdpi_ui_png;
        }
        if (index == 4) {
            return R.raw.xxhdpi_ui_png;
        }
        throw new IllegalStateException("Unexpected dpiId=" + index + ", dpiScale=" + Density.instance.getScaleFactor(index));
    }

    public SpriteAtlas getAtlas() {
        return this.uiLoader.getAtlas();
    }

    public TextureAtlasLoadTask getUiLoader() {
        return this.uiLoader;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        // The child's cancellation is passed on so that observers of this composite see it as
        // cancelled too.
        if (this.uiLoader.isCancelled()) {
            setCancelled(true);
        }
    }

    @Override
    protected void doInit() {
        int sizeClass = DeviceProfile.sizeClass;
        float hackScale = 1.0f;
        // The highest density has no own atlas, the next one is scaled up instead
        if (sizeClass == 5) {
            Density density = Density.instance;
            // hackScale is the ratio of the two scale factors, e.g. factors 4.0 and 3.0 give about
            // 1.33, and it is handed to the xxhdpi loader.
            hackScale = density.getScaleFactor(5) / density.getScaleFactor(4);
            sizeClass = 4;
        }
        this.dpiId = sizeClass;
        TextureAtlasLoadTask it = new TextureAtlasLoadTask(resourceSource, SystemContext.requireInstance().getContext(), getPngResId(sizeClass), getBinResId(sizeClass));
        it.hackScale = hackScale;
        it.priority = getScaledSize(sizeClass);
        this.uiLoader = it;
        add(this.uiLoader);
    }

    /**
     * Drops the loader reference; calling getAtlas after this throws a NullPointerException.
     */
    public void release() {
        this.uiLoader = null;
    }
}
