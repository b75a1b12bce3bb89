package rs.lib.gl.atlas;

import app.core.DebugLog;
import app.gl.Texture;
import app.gl.TextureFrame;
import app.gl.TextureSprite;
import rs.lib.gl.flatbuffers.DobChildIndex;
import rs.lib.gl.flatbuffers.FbDob;
import rs.lib.gl.flatbuffers.FbProps;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;

/**
 * Display objects described by a dob tree over one texture. A node with a meta rect
 * (x, y, width, height in its icon, color, label and value fields) is a sprite of that region;
 * any other node is a container. A node's first entry holds x, y, scaleX and scaleY, its second
 * pivotX, pivotY, rotation in degrees and alpha; absent numbers keep the defaults. The named
 * symbols are the top-level children of the root.
 */
public final class SpriteTree {
    private final Texture texture;
    private final FbDob tree;
    private final DobChildIndex index;
    private DisplayObjectContainer root;

    public SpriteTree(Texture texture, FbDob tree) {
        this.texture = texture;
        this.tree = tree;
        this.index = new DobChildIndex(tree);
    }

    public Texture getTexture() {
        return texture;
    }

    public FbDob getTree() {
        return tree;
    }

    /**
     * The whole tree as one container, built on first use.
     */
    public DisplayObjectContainer getRoot() {
        if (root == null) {
            root = (DisplayObjectContainer) buildDob(tree, true);
        }
        return root;
    }

    /**
     * The node of a named symbol, or null.
     */
    public FbDob findSymbol(String name) {
        return index.getChild(name);
    }

    /**
     * A new instance of the named symbol, or null when there is none.
     */
    public DisplayObject buildDob(String name) {
        FbDob node = index.getChild(name);
        if (node == null) {
            DebugLog.logSevere("SpriteTree.buildDob(), symbol not found, name=" + name);
            return null;
        }
        return buildDob(node, true);
    }

    /**
     * Builds one node; deep also builds its children.
     */
    public DisplayObject buildDob(FbDob node, boolean deep) {
        FbProps region = node.meta();
        DisplayObjectContainer dob;
        if (region != null) {
            Rect2 rect = new Rect2(number(region.icon(), 0f), number(region.color(), 0f),
                    number(region.label(), 0f), number(region.value(), 0f));
            dob = new TextureSprite(new TextureFrame(texture, rect));
        } else {
            dob = new DisplayObjectContainer();
        }
        dob.name = node.name();
        if (node.entryLength() > 0) {
            FbProps t = node.entry(0);
            dob.setX(number(t.icon(), 0f));
            dob.setY(number(t.color(), 0f));
            dob.setScaleX(number(t.label(), 1f));
            dob.setScaleY(number(t.value(), 1f));
        }
        if (node.entryLength() > 1) {
            FbProps t = node.entry(1);
            dob.setPivotX(number(t.icon(), 0f));
            dob.setPivotY(number(t.color(), 0f));
            dob.setRotation((float) Math.toRadians(number(t.label(), 0f)));
            dob.setAlpha(number(t.value(), 1f));
        }
        if (deep) {
            int n = node.childrenLength();
            for (int i = 0; i < n; i++) {
                dob.addChild(buildDob(node.children(i), true));
            }
        }
        return dob;
    }

    /**
     * The child node of parent with the given name, or null.
     */
    public static FbDob findNode(FbDob parent, String name) {
        if (parent == null) {
            return null;
        }
        int n = parent.childrenLength();
        for (int i = 0; i < n; i++) {
            FbDob child = parent.children(i);
            if (name.equals(child.name())) {
                return child;
            }
        }
        return null;
    }

    public static float number(String s, float fallback) {
        if (s == null || s.isEmpty()) {
            return fallback;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void dispose() {
        if (root != null) {
            root.dispose();
            root = null;
        }
        index.clear();
        texture.dispose();
    }
}
