package rs.lib.gl;

import rs.lib.mp.display.Stage;

/**
 * Holds the stage a GL view draws; disposing the host disposes the stage.
 */
public class GlStageHost {
    public Stage stage;

    public void dispose() {
        if (stage != null) {
            stage.dispose();
            stage = null;
        }
    }
}
