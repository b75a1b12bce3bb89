/*
 * Landscape part that builds the tree symbol from a shared sprite atlas and wraps it in a
 * NewyearTree. Content is wanted only while the new-year monitor says garlands should show.
 * updateContent re-checks this on garland-visibility events and on full or day stage-model
 * changes. The visibility listener lives from doAttach to doDetach. The tree is created in
 * doCreateContent and disposed in doBeforeRemoveContent.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	
	private NewyearTree myTree;

	public NewyearTreePart(float distance, String trackName, String addKeyword) {
		super("landscape/share/newyearTree", trackName,addKeyword);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		this.stageModel.newYearMonitor.onGarlandsVisibleChange.addListener(this.onGarlandsVisibleChange);
	}

	@Override
	protected void doBeforeRemoveContent() {
		myTree.dispose();
		myTree = null;
	}

	@Override
	protected void doAfterAddContent() {
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree sprite) {
		sprite.getTexture().setFiltering(2);
		DisplayObjectContainer branchesContainer = (DisplayObjectContainer) sprite.buildDob("NewyearTreeSymbol");
		// If the atlas has no such symbol, no tree is created and myTree keeps its old value.
		if (branchesContainer == null) return null;
        myTree = new NewyearTree(getView(), branchesContainer);
        branchesContainer.setScaleX(scale);
        branchesContainer.setScaleY(scale);
        // The tree's color lookups use this distance, so it is copied from the part.
        myTree.distance = getDistance();
        // Starts the garland in the part's current play state.
        myTree.setPlay(isPlay());
		return branchesContainer;
	}

	@Override
	protected void doPlay(boolean play) {
		// Play changes can arrive while no content exists.
		if (myTree == null) return;
        myTree.setPlay(play);
	}

	@Override
	protected void doDetach() {
		this.stageModel.newYearMonitor.onGarlandsVisibleChange.removeListener(this.onGarlandsVisibleChange);
		super.doDetach();
	}
	
	private EventListener<Event> onGarlandsVisibleChange = (Event event) -> {
        updateContent();
    };

	@Override
	protected boolean doNeedContent() {
		return getStageModel().newYearMonitor.toShowGarlands();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
        // Other kinds of model change cannot affect whether the tree is needed, so they are
        // ignored here.
        if (!delta.all && !delta.day) return;
        updateContent();
    }
}
