package dragonBones;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import dragonBones.objects.DragonBonesData;

/**
 * One bone of an armature. Its root container carries the animated transform and holds the bone's
 * display (the skins, built from the bone's node in the sprite tree) followed by the roots of its
 * child bones, so children draw above their parent.
 */
public final class Bone {
    public final String name;
    final DragonBonesData.TransformData setup;
    final DisplayObjectContainer root = new DisplayObjectContainer();
    private final DisplayObjectContainer display = new DisplayObjectContainer();
    private final FbDob node;
    private final SpriteTree spriteTree;

    /**
     * With pivot set, the bone takes the pivot of its node (see SpriteTree): it turns and scales
     * about that point, which its setup position places.
     */
    Bone(DragonBonesData.TransformData setup, FbDob node, SpriteTree spriteTree, boolean lazy, boolean pivot) {
        this.name = setup.name;
        this.setup = setup;
        this.node = node;
        this.spriteTree = spriteTree;
        root.name = name;
        display.name = name;
        root.addChild(display);
        if (pivot && node != null && node.entryLength() > 1) {
            root.setPivotX(SpriteTree.number(node.entry(1).icon(), 0f));
            root.setPivotY(SpriteTree.number(node.entry(1).color(), 0f));
        }
        if (!lazy && node != null) {
            for (int i = 0; i < node.childrenLength(); i++) {
                display.addChild(spriteTree.buildDob(node.children(i), true));
            }
        }
        setPose(0f, 0f, 0f, 1f, 1f);
    }

    /**
     * The setup pose plus the given offsets; scales multiply. Rotation is in degrees.
     */
    void setPose(float dx, float dy, float dRotation, float scaleX, float scaleY) {
        root.setX(setup.x + dx);
        root.setY(setup.y + dy);
        root.setRotation((float) Math.toRadians(setup.rotation + dRotation));
        root.setScaleX(setup.scaleX * scaleX);
        root.setScaleY(setup.scaleY * scaleY);
    }

    public DisplayObject getDisplay() {
        return display;
    }

    public boolean isVisible() {
        return display.isVisible();
    }

    public void setVisible(boolean visible) {
        display.setVisible(visible);
    }

    /**
     * The node of one of this bone's skins in the sprite tree, or null.
     */
    public FbDob getFbChildByName(String name) {
        return SpriteTree.findNode(node, name);
    }

    public DisplayObject addDob(String name) {
        DisplayObject dob = addDobOrNull(name);
        if (dob == null) {
            throw new IllegalStateException("Bone skin not found, bone=" + this.name + ", name=" + name);
        }
        return dob;
    }

    public DisplayObject addDobOrNull(String name) {
        return add(display, name, true);
    }

    /**
     * Adds only the container of a skin; its parts are added into it with the calls taking a
     * container.
     */
    public DisplayObject addShallowDob(String name) {
        DisplayObject dob = add(display, name, false);
        if (dob == null) {
            throw new IllegalStateException("Bone skin not found, bone=" + this.name + ", name=" + name);
        }
        return dob;
    }

    public DisplayObject addWithLight(String name, int light) {
        return addWithLight(display, name, light);
    }

    public DisplayObject addWithLight(DisplayObjectContainer parent, String name, int light) {
        DisplayObject dob = add(parent, name, true);
        if (dob != null) {
            dob.setColorLight(light);
        }
        return dob;
    }

    public DisplayObject addWithColor(String name, int color) {
        return addWithColor(display, name, color);
    }

    public DisplayObject addWithColor(DisplayObjectContainer parent, String name, int color) {
        DisplayObject dob = add(parent, name, true);
        if (dob != null) {
            dob.setColor(color);
        }
        return dob;
    }

    /**
     * Skins of a shallow container are looked up under that container's node.
     */
    private DisplayObject add(DisplayObjectContainer parent, String name, boolean deep) {
        FbDob parentNode = parent.data instanceof FbDob ? (FbDob) parent.data : node;
        FbDob child = SpriteTree.findNode(parentNode, name);
        if (child == null) {
            return null;
        }
        DisplayObject dob = spriteTree.buildDob(child, deep);
        if (!deep) {
            dob.data = child;
        }
        parent.addChild(dob);
        return dob;
    }
}
