package yo.app.header;

/**
 * A part of the HUD that ControllerRefreshAction refreshes later.
 */
public interface HudLayer {
    void refresh();
}
