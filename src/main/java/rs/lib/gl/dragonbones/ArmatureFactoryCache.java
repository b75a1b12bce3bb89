/*
 * Creates one ArmatureFactory per skeleton name on first request and reuses it afterwards. Each
 * factory is wired to a shared sprite tree and to skeleton data registered earlier under the same
 * name.
 */
package rs.lib.gl.dragonbones;

import dragonBones.ArmatureFactory;
import dragonBones.objects.DragonBonesData;
import java.util.HashMap;
import java.util.Map;
import rs.lib.gl.atlas.SpriteTree;

public final class ArmatureFactoryCache {
	private SpriteTree spriteTree;
	private final HashMap<String, ArmatureFactory> factories;
	private HashMap<String, DragonBonesData> skeletonData;
	
	public ArmatureFactoryCache(SpriteTree spriteTree) {
		this.spriteTree = spriteTree;

		this.factories = new HashMap<String, ArmatureFactory>();
		this.skeletonData = new HashMap<String, DragonBonesData>();
	}
	
	private final void disposeFactories() {
		for (Map.Entry<String,ArmatureFactory> entry : factories.entrySet()) {
			entry.getValue().dispose(false);
		}
		factories.clear();
	}

	public final void addSkeletonData(String name, DragonBonesData data) {
		skeletonData.put(name, data);
	}

	public final void dispose() {
		disposeFactories();
		for (Map.Entry<String,DragonBonesData> entry : skeletonData.entrySet()) {
			entry.getValue().dispose();
		}
	}

	/**
	 * Throws IllegalStateException when the sprite tree is null or no skeleton data was added
	 * under this name; a factory is cached only after both succeed.
	 */
	public final ArmatureFactory getFactory(String name) {
		ArmatureFactory res = factories.get(name);
		if (res == null) {
			res = new ArmatureFactory();
			if (spriteTree != null) {
				res.setSpriteTree(spriteTree);
			} else {
				throw new IllegalStateException("Required value was null.");
			}

			res.skeletonName = name;
			DragonBonesData skeletonData = this.skeletonData.get(name);
			if (skeletonData != null) {
				res.setSkeletonData(skeletonData);
			} else {
				throw new IllegalStateException("Required value was null.");
			}

			factories.put(name, res);
		}

		return res;
	}

	/**
	 * Existing factories are disposed and cleared so later requests build new ones using the new
	 * tree.
	 */
	public final void setSpriteTree(SpriteTree value) {
		disposeFactories();
		this.spriteTree = value;
	}
}
