package dragonBones;

import dragonBones.objects.DragonBonesData;
import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.flatbuffers.FbDob;

/**
 * Builds armatures of one skeleton. Their skins come from the sprite tree symbol named after the
 * skeleton, whose children are the armatures' nodes.
 */
public final class ArmatureFactory {
    public String skeletonName;
    /**
     * When set, armatures start without skins and their users add the ones they need.
     */
    public boolean lazyDisplayObjects;
    /**
     * When set, the armatures' bones keep the pivots that their nodes in the sprite tree give;
     * otherwise a bone's skins are placed from the bone's origin.
     */
    public boolean includePivot;
    private SpriteTree spriteTree;
    private DragonBonesData skeletonData;

    public void setSpriteTree(SpriteTree spriteTree) {
        this.spriteTree = spriteTree;
    }

    public void setSkeletonData(DragonBonesData skeletonData) {
        this.skeletonData = skeletonData;
    }

    public Armature buildArmature(String name) {
        DragonBonesData.ArmatureData data = skeletonData == null ? null : skeletonData.getArmature(name);
        if (data == null) {
            throw new IllegalStateException("Armature not found, name=" + name + ", skeleton=" + skeletonName);
        }
        FbDob skeletonNode = spriteTree.findSymbol(skeletonName);
        return new Armature(data, skeletonData.frameRate, skeletonData.scale, SpriteTree.findNode(skeletonNode, name), spriteTree, lazyDisplayObjects, includePivot);
    }

    /**
     * The sprite tree is shared and stays; the skeleton data goes only when asked.
     */
    public void dispose(boolean disposeData) {
        if (disposeData && skeletonData != null) {
            skeletonData.dispose();
        }
        skeletonData = null;
        spriteTree = null;
    }
}
