/*
 * Wraps a sun glow box as a landscape part that is kept at the same size as its view.
 */
package yo.lib.gl.stage.landscape;

import yo.lib.gl.stage.sky.space.SunGlowBox;

public final class SunGlowBoxPart extends LandscapePart {
    private SunGlowBox box;

    public SunGlowBoxPart() {
        super();
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doAttach() {
        SunGlowBox glowBox = new SunGlowBox(getView());
        getContentContainer().addChild(glowBox);
        this.box = glowBox;
        // Sizes the new box at once so that it does not wait for the next layout pass.
        doLayout();
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doDetach() {
        // Attach creates the box, so detach must follow an attach.
        this.box.dispose();
    }

    @Override // yo.lib.gl.stage.landscape.LandscapePart
    protected void doLayout() {
        LandscapeView view = getView();
        SunGlowBox glowBox = this.box;
        glowBox.setSize(view.getWidth(), view.getHeight());
    }
}
