package yo.lib.gl.stage;

import app.gl.GlRenderer;
import app.gl.TextureBase;
import app.gl.TextureLoadTask;

import rs.lib.gl.atlas.SpriteTreeDiskLoadTask;
import rs.lib.gl.atlas.TextureAtlasLoadTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;

/**
 * Loads and holds the textures that every landscape of a stage shares: the sky atlas, the
 * overcast, rainbow, star, snow and rain textures, the aircraft symbols and the landscape share atlas.
 * They are files under assets/landscape.
 */
public class YoStageTextureController {
	public final TextureAtlasLoadTask skyAtlasTask;
	public final TextureBase overcastTextureTask;
	public final TextureBase rainbowTextureTask;
	public final TextureBase starTextureTask;
	public final TextureBase snowTextureTask;
	public final TextureBase rainTextureTask;
	public final SpriteTreeDiskLoadTask aircraftsTask;
	public final TextureAtlasLoadTask landscapeShareTask;
	private CompositeTask myLoadTask;

	public YoStageTextureController(GlRenderer renderer) {
		skyAtlasTask = new TextureAtlasLoadTask(renderer, "landscape/sky/sky");
		overcastTextureTask = new TextureLoadTask(renderer, "landscape/sky/overcast.png", true, -1);
		rainbowTextureTask = new TextureLoadTask(renderer, "landscape/sky/rainbow.png", true, -1);
		starTextureTask = new TextureLoadTask(renderer, "landscape/sky/star.png", true, -1);
		snowTextureTask = new TextureLoadTask(renderer, "landscape/sky/snow.png", true, -1);
		rainTextureTask = new TextureLoadTask(renderer, "landscape/sky/rain.png", true, -1);
		aircraftsTask = new SpriteTreeDiskLoadTask(renderer, "landscape/share/aircrafts");
		landscapeShareTask = new TextureAtlasLoadTask(renderer, "landscape/share/share");
	}

	/**
	 * One task that loads all the shared textures; the same task is returned until it is disposed.
	 */
	public CompositeTask requestLoadTask() {
		if (myLoadTask != null) return myLoadTask;
		CompositeTask task = new CompositeTask();
		task.setName("YoStageTextureController.loadTask");
		Task2[] tasks = new Task2[] {skyAtlasTask, overcastTextureTask, rainbowTextureTask, starTextureTask,
				snowTextureTask, rainTextureTask, aircraftsTask, landscapeShareTask};
		for (Task2 t : tasks) {
			if (!t.isFinished()) task.add(t);
		}
		myLoadTask = task;
		return task;
	}

	public void dispose() {
		if (myLoadTask != null && myLoadTask.isRunning()) myLoadTask.cancel();
		myLoadTask = null;
		TextureBase[] textures = new TextureBase[] {overcastTextureTask, rainbowTextureTask, starTextureTask, snowTextureTask, rainTextureTask};
		for (TextureBase t : textures) {
			if (t.texture != null) t.texture.dispose();
		}
		if (skyAtlasTask.getAtlas() != null) skyAtlasTask.getAtlas().dispose();
		if (landscapeShareTask.getAtlas() != null) landscapeShareTask.getAtlas().dispose();
		aircraftsTask.dispose();
	}
}
