/*
 * A composite task that holds a renderer and an optional SpriteTree, and disposes that tree
 * together with the task.
 */
package rs.lib.gl.atlas;

import app.gl.GlRenderer;
import rs.lib.mp.task.CompositeTask;

public class RenderTask extends CompositeTask {
	protected GlRenderer renderer;
	public SpriteTree spriteTree;

	public RenderTask(GlRenderer renderer) {
		super();
		this.renderer = renderer;
	}


	@Override
	protected void doDispose() {
		// The tree may still be null if loading never completed.
		if (spriteTree != null) {
			spriteTree.dispose();
		}
		spriteTree = null;
		super.doDispose();

	}
}
