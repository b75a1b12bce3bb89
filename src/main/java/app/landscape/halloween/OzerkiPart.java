/*
 * Draws the lit windows of a distant building group at distance 1200. On attach it creates a
 * BuildingLights display and adds it to the content container. Eight grid methods then fill its
 * window sheet, placing windows at layout coordinates multiplied by the vector scale, each with a
 * random distant window colour. Once the sheet is completed, update passes the stage moment and
 * location info to the lights and recolours the body, the optional snow and the lights' air
 * transform. Later stage changes rerun the full update or only the light step, play state is
 * passed on to the lights, and detach removes the lights and disposes the display object.
 */
package app.landscape.halloween;

import rs.lib.mp.w.ColorMatrix;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class OzerkiPart extends LandscapePart {
    /**
     * Multiplier from layout units to display units. It is read once in doAttach before any grid
     * is built, and every window coordinate and size depends on it.
     */
    private float vectorScale;
    private BuildingLights lights;
    /**
     * Window sheet owned by lights. Each grid method appends to it and increments its room count
     * once per window.
     */
    private BuildingWindowSheet windows;
    /**
     * Reused buffer for the 'light' colour transform. It starts as identity and is overwritten on
     * each light update.
     */
    private float[] airColorTransform;

    public OzerkiPart() {
        super("ozerki");
        setDistance(1200);
        airColorTransform = ColorMatrix.identity();
    }

    /**
     * Builds two grids: a 2x3 block and then a 3x3 block, 15 windows in all. dx and dy are derived
     * so the column and row pitch land on fixed start coordinates. At vectorScale 1, dx = 24 -
     * (8.3 + 14.45) = 1.25, so the second column starts at 24, and dy = 56.1 - 48 = 8.1, so the
     * second row starts at 56.1.
     */
    private void addWindowGridA() {
        float x = 8.3f * vectorScale;
        float y = 41.1f * vectorScale;
        float w = 14.45f * vectorScale;
        float h = 6.9f * vectorScale;
        float dx = 24 * vectorScale - (x + w);
        float dy = 56.1f * vectorScale - (y + h);

        int colCount = 2;
        int rowCount = 3;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;
                int color = BlFactory.randomiseDistantWindowColor();
                // Position keeps its fractional value, while width and height are rounded up to
                // whole units, so a window is never smaller than its computed size.
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));
                xx += w + dx;
            }
            y += h + dy;
        }

        x = 44.7f * vectorScale;
        y = 45.75f * vectorScale;
        w = 14.3f * vectorScale;
        h = 7.8f * vectorScale;
        dx = 60.25f * vectorScale - (x + w);
        dy = 61.75f * vectorScale - (y + h);

        colCount = 3;
        rowCount = 3;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds a 5-row band of 10 windows per row, 50 in all, by dividing one 95.95-unit span into
     * equal touching cells. At vectorScale 1, w becomes 9.595 per window, and dx is 0.
     */
    private void addWindowGridB() {
        float x = 199.65f * vectorScale;
        float y = 40.05f * vectorScale;
        float w = 95.95f * vectorScale;
        float h = 6.95f * vectorScale;
        float dx = 0;
        float dy = 55.05f * vectorScale - (y + h);

        int colCount = 10;
        int rowCount = 5;

        w /= colCount;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;

            // After the second and third rows, the next row moves down one extra unit. This offset
            // is not multiplied by vectorScale.
            if (i == 1) {
                y += 1;
            }
            if (i == 2) {
                y += 1;
            }
        }
    }

    /**
     * Builds three rows of 8 touching windows, 24 in all. The 67.65-unit span gives each window
     * 8.45625 units at vectorScale 1.
     */
    private void addWindowGridC() {
        float x = 323 * vectorScale;
        float y = 25.05f * vectorScale;
        float w = 67.65f * vectorScale;
        float h = 6.65f * vectorScale;
        float dx = 0;
        float dy = 40.05f * vectorScale - (y + h);

        int colCount = 8;
        int rowCount = 3;

        w /= colCount;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds two rows of four windows, 8 in all: one separate window at x, then three touching
     * windows. At vectorScale 1 those three start at 525.65, 535.3 and 544.95. Only the row step
     * is derived, from rows starting at 20.5 and 34.5.
     */
    private void addWindowGridD() {
        float x = 506.45f * vectorScale;
        float y = 20.5f * vectorScale;
        float w = 9.65f * vectorScale;
        float h = 6f * vectorScale;
        float dx = 0;
        float dy = 34.5f * vectorScale - (y + h);

        int colCount = 3;
        int rowCount = 2;

        w /= 1;

        for (int i = 0; i < rowCount; i++) {
            windows.currentRoomCount++;
            int firstColor = BlFactory.randomiseDistantWindowColor();
            windows.addWindow(firstColor, x, y, (float) Math.ceil(w), (float) Math.ceil(h));
            float xx = 525.65f * vectorScale;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds three rows of 12 touching windows, 36 in all, each 7.625 units wide at vectorScale 1
     * (91.5 / 12).
     */
    private void addWindowGridE() {
        float x = 568.75f * vectorScale;
        float y = 6f * vectorScale;
        float w = 91.5f * vectorScale;
        float h = 7.65f * vectorScale;
        float dx = 0;
        float dy = 21f * vectorScale - (y + h);

        int colCount = 12;
        int rowCount = 3;

        w /= colCount;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds a 2x4 grid of 8 windows. The pitch is set so the second column starts at 756.5 and
     * the second row at 61.7 in layout units.
     */
    private void addWindowGridF() {
        float x = 725.10f * vectorScale;
        float y = 46.7f * vectorScale;
        float w = 22.3f * vectorScale;
        float h = 6.5f * vectorScale;
        float dx = 756.5f * vectorScale - (x + w);
        float dy = 61.7f * vectorScale - (y + h);

        int colCount = 2;
        int rowCount = 4;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds a 3x4 grid of 12 windows, followed by a 2x2 grid of 4, both using fixed pitches
     * derived from start coordinates.
     */
    private void addWindowGridG() {
        float x = 1009.35f * vectorScale;
        float y = 54.45f * vectorScale;
        float w = 14.2f * vectorScale;
        float h = 6.1f * vectorScale;
        float dx = 1024.8f * vectorScale - (x + w);
        float dy = 66.45f * vectorScale - (y + h);

        int colCount = 3;
        int rowCount = 4;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }

        x = 1063.95f * vectorScale;
        y = 49.7f * vectorScale;
        w = 12.9f * vectorScale;
        h = 6f * vectorScale;
        dx = 1078f * vectorScale - (x + w);
        dy = 61.7f * vectorScale - (y + h);

        colCount = 2;
        rowCount = 2;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Builds six rows of 8 touching windows, 48 in all. Together with the other grids this makes
     * 205 windows, the number passed to the BuildingLights constructor.
     */
    private void addWindowGridH() {
        float x = 1142.9f * vectorScale;
        float y = 40.3f * vectorScale;
        float w = 55.7f * vectorScale;
        float h = 7.05f * vectorScale;
        float dx = 0;
        float dy = 54.3f * vectorScale - (y + h);

        int colCount = 8;
        int rowCount = 6;

        w /= colCount;

        for (int i = 0; i < rowCount; i++) {
            float xx = x;
            for (int j = 0; j < colCount; j++) {
                windows.currentRoomCount++;

                int color = BlFactory.randomiseDistantWindowColor();
                windows.addWindow(color, xx, y, (float) Math.ceil(w), (float) Math.ceil(h));

                xx += w + dx;
            }
            y += h + dy;
        }
    }

    /**
     * Full refresh: the lights receive the current moment and location info before the colour step
     * runs.
     */
    private void update() {
        lights.setMoment(stageModel.moment);
        lights.setLocationInfo(stageModel.getLocation().getInfo());
        updateLight();
    }

    private void updateLight() {
        // The body defaults to dob. When a content container exists, its child named body is used
        // instead, and an optional snow child gets its own snow transform.
        DisplayObject body = dob;
        DisplayObjectContainer content = getContentContainer();
        if (content != null) {
            body = content.getChildByNameOrNull("body");
            DisplayObject snow = content.getChildByNameOrNull("snow");
            if (snow != null) {
                setDistanceColorTransform(snow, 1200f, "snow");
            }
        }
        setDistanceColorTransform(body, 1200f);
        // The shared buffer is filled in place with the light transform at distance 1200 and
        // handed to the lights.
        float[] a = airColorTransform;
        stageModel.findColorTransform(a, 1200f, "light");
        lights.updateAirColorTransform(a);
    }

    @Override
    protected void doAttach() {
        // The lights must exist, and be in the content container, before the grids run, because
        // the grids write into its window sheet.
        lights = new BuildingLights(205);
        windows = lights.windowSheet;
        lights.name = "ozerki_lights";
        getContentContainer().addChild(lights);

        // Read before any grid call, because every grid coordinate is multiplied by it.
        vectorScale = getVectorScale();
        addWindowGridA();
        addWindowGridB();
        addWindowGridC();
        addWindowGridD();
        addWindowGridE();
        addWindowGridF();
        addWindowGridG();
        addWindowGridH();

        // Called once, after all eight grids have added their windows.
        windows.complete();

        // Runs the first update so the lights show the current moment and colours right after
        // attach.
        update();
    }

    @Override
    protected void doDetach() {
        // Reverses doAttach: the lights leave the content container and the reference is dropped,
        // then the part's display object is disposed and cleared.
        getContentContainer().removeChild(lights);
        lights = null;

        dob.dispose();
        dob = null;
    }

    @Override
    protected void doPlay(boolean play) {
        lights.setPlay(play);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // A full change reruns update, which already includes the light step, so it returns
        // without calling updateLight a second time.
        if (delta.all) {
            update();
            return;
        }
        if (delta.light) {
            updateLight();
        }
    }
}
