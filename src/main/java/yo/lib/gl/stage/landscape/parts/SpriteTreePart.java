package yo.lib.gl.stage.landscape.parts;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.gl.atlas.SpriteTreeDiskLoadTask;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.Task2;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * A part whose content is built from a sprite tree of its own (an assets file), only while the
 * content is wanted: subclasses say when (doNeedContent) and what (doCreateContent). The tree is
 * loaded the first time content is wanted, and kept until the part is disposed.
 */
public abstract class SpriteTreePart extends LandscapePart {
	/**
	 * Scale of the content, for the subclasses that apply it.
	 */
	public float scale = 1;
	private final String myAssetsPath;
	private SpriteTree mySpriteTree;
	private SpriteTreeDiskLoadTask myLoadTask;
	private DisplayObjectContainer myContent;

	public SpriteTreePart(String assetsPath, String path, String anchor) {
		super(path, anchor);
		myAssetsPath = assetsPath;
	}

	protected abstract boolean doNeedContent();

	protected abstract DisplayObjectContainer doCreateContent(SpriteTree tree);

	protected abstract void doAfterAddContent();

	protected abstract void doBeforeRemoveContent();

	public DisplayObjectContainer getContent() {
		return myContent;
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		removeContent();
	}

	/**
	 * Adds or removes the content as doNeedContent() says now.
	 */
	protected void updateContent() {
		if (!isAttached) return;
		boolean need = doNeedContent();
		if (need == (myContent != null)) return;
		if (!need) {
			removeContent();
			return;
		}
		if (mySpriteTree != null) {
			addContent();
			return;
		}
		if (myLoadTask != null) return;
		SpriteTreeDiskLoadTask task = new SpriteTreeDiskLoadTask(getYostage().getRenderer(), myAssetsPath);
		myLoadTask = task;
		task.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent event) {
				myLoadTask = null;
				if (!task.isSuccess() || task.spriteTree == null) return;
				if (isDisposed) {
					task.spriteTree.dispose();
					return;
				}
				mySpriteTree = task.spriteTree;
				// The tree now belongs to the part, so the task must not dispose it.
				task.spriteTree = null;
				updateContent();
			}
		};
		task.start();
	}

	private void addContent() {
		DisplayObjectContainer content = doCreateContent(mySpriteTree);
		if (content == null) return;
		myContent = content;
		((DisplayObjectContainer) dob).addChild(content);
		doAfterAddContent();
	}

	private void removeContent() {
		if (myContent == null) return;
		doBeforeRemoveContent();
		if (myContent.parent != null) myContent.parent.removeChild(myContent);
		myContent.dispose();
		myContent = null;
	}

	@Override
	protected void doDispose() {
		if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
		myLoadTask = null;
		if (mySpriteTree != null) mySpriteTree.dispose();
		mySpriteTree = null;
	}
}
