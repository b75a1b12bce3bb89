/*
 * A landscape part that tracks the land's size, position, scale, sky horizon level and sky level
 * range, and mirrors position and scale onto its display object once one exists. On init it takes
 * its size, horizon level and sky range from the manifest's default view, multiplied by the vector
 * scale. Setting size, horizon, sky range or full height only marks the part invalid. apply() then
 * runs layout() once and clears the flag, so several setters can be batched before one apply().
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.FloatRange;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;

public class LandPart extends LandscapePart {
    /**
     * Starts true, so apply() does nothing until a setter calls invalidate().
     */
    private boolean myIsValid;
    private int myFullHeight;
    private float myScale;
    /**
     * -1 means unset, in which case getSkyHorizonLevel falls back to the height.
     */
    private int mySkyHorizonLevel;
    private FloatRange mySkyLevelRange;
    private int myX;
    private int myY;
    /**
     * Width and height stay -1 until setSize is called, which doInit does.
     */
    private int width;
    private int height;

    public LandPart(String name) {
        super(name);

        this.width = -1;
        this.height = -1;
        this.myScale = 1.0f;
        this.mySkyHorizonLevel = -1;
        this.myIsValid = true;
    }

    /**
     * The flag is set back to true before layout() runs, so only the first apply() after an
     * invalidation lays out again.
     */
    public final void apply() {
        if (this.myIsValid) {
            return;
        }
        this.myIsValid = true;
        this.layout();
    }

    @Override
    protected void doAttach() {
        super.doAttach();
        DisplayObject dob = this.dob;
        if (dob == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Position and scale set while no display object existed were only stored, so they are
        // pushed onto it here.
        dob.setX(this.myX);
        dob.setY(this.myY);
        dob.setScaleX(this.myScale);
        dob.setScaleY(this.myScale);
    }

    @Override
    protected void doInit() {
        super.doInit();
        float vectorScale = this.getVectorScale();
        LandscapeInfo info = this.getLandscape().info;
        if (info == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LandscapeViewManifest defaultView = info.getManifest().getDefaultView();
        // For example, a 1000x600 default view at vector scale 2 gives a 2000x1200 part. The int
        // casts truncate any fractional result.
        this.setSize((int) (defaultView.getWidth() * vectorScale), (int) (defaultView.getHeight() * vectorScale));
        LandPart localLandPart = this;
        localLandPart.setSkyHorizonLevel((int) (defaultView.getHorizonLevel() * vectorScale));
        FloatRange skyLevelRange = defaultView.getSkyLevelRange();
        if (skyLevelRange != null) {
            localLandPart.setSkyLevelRange(new FloatRange(skyLevelRange.getStart() * vectorScale, skyLevelRange.getEnd() * vectorScale));
        }
    }

    public final int getHeight() {
        return this.height;
    }

    protected final int getMyFullHeight() {
        return this.myFullHeight;
    }

    protected final float getMyScale() {
        return this.myScale;
    }

    public final float getScale() {
        return this.myScale;
    }

    public final int getSkyHorizonLevel() {
        int skyHorizonLevel = this.mySkyHorizonLevel;
        // For example, with no horizon level set and a height of 600, this returns 600, placing
        // the horizon at the bottom edge.
        return skyHorizonLevel == -1 ? this.height : skyHorizonLevel;
    }

    public final FloatRange getSkyLevelRange() {
        return this.mySkyLevelRange;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getX() {
        return this.myX;
    }

    public final int getY() {
        return this.myY;
    }

    public final void invalidate() {
        this.myIsValid = false;
    }

    public final Point2 projectShiftAtDistance(float distance) {
        return this.getView().projectShiftAtDistance(distance);
    }

    public final void setFullHeight(int value) {
        // Only a real change invalidates, so setting the same full height again does not force a
        // layout.
        if (this.myFullHeight == value) {
            return;
        }
        this.myFullHeight = value;
        this.invalidate();
    }

    /**
     * Unlike setSize, this does not invalidate, so no layout is scheduled.
     */
    protected final void setHeight(int value) {
        this.height = value;
    }

    protected final void setMyFullHeight(int value) {
        this.myFullHeight = value;
    }

    protected final void setMyScale(float value) {
        this.myScale = value;
    }

    /**
     * Scale goes straight to the display object and does not invalidate, so no layout runs for a
     * scale change.
     */
    public final void setScale(float value) {
        if (this.myScale == value) {
            return;
        }
        this.myScale = value;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setScaleX(value);
            dob.setScaleY(value);
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.invalidate();
    }

    public final void setSkyHorizonLevel(int value) {
        this.mySkyHorizonLevel = value;
        this.invalidate();
    }

    public final void setSkyLevelRange(FloatRange floatRange) {
        this.mySkyLevelRange = floatRange;
        this.invalidate();
    }

    protected final void setWidth(int value) {
        this.width = value;
    }

    public final void setX(int value) {
        this.myX = value;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setX(value);
        }
    }

    public final void setY(int value) {
        this.myY = value;
        DisplayObject dob = this.dob;
        if (dob != null) {
            dob.setY(value);
        }
    }
}
