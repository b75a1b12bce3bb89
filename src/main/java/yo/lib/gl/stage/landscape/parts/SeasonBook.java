package yo.lib.gl.stage.landscape.parts;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * A part that shows one page per season: subclasses load the page for the season of the moment's
 * day and set it as the content container of the book's children.
 */
public abstract class SeasonBook extends LandscapePart {
	/**
	 * Directory of the season files; the landscape's own directory when null.
	 */
	public String assetsDir;
	/**
	 * The season that is shown.
	 */
	protected String mySeasonId;

	public SeasonBook(String path) {
		this(path, null);
	}

	public SeasonBook(String path, String assetsDir) {
		super(path);
		this.assetsDir = assetsDir;
		// The content container is the season page, set once it is loaded.
		isAutoContentContainer = false;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	protected String resolveSeasonId() {
		return stageModel.getDay().getSeasonId();
	}

	@Override
	protected DisplayObject doCreateDob() {
		return new DisplayObjectContainer();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) doPossibleSeasonChange();
	}

	/**
	 * Called when the day changed, and with it maybe the season.
	 */
	protected abstract void doPossibleSeasonChange();
}
