package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import app.core.SystemContext;
import rs.lib.mp.task.DeferredTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;

/**
 * Loads a photo landscape from its URI (a local folder or file, a document, or a server URL):
 * reads its manifest first when its info has none (on the main thread; a server landscape's is
 * fetched), as its views are made from it; then creates the landscape with its info and runs its
 * preload, which reads the photos.
 */
public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
	private final Uri myUri;

	public PhotoLandscapeLoadTask(YoStage yostage, Uri uri) {
		super(yostage, uri.toString());
		myUri = uri;
		setName("PhotoLandscapeLoadTask, uri=" + uri);
	}

	@Override
	protected void doInit() {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
		if (info != null && info.hasManifest()) {
			initLandscape(info);
			return;
		}
		DeferredTask manifestLoad = new DeferredTask(SystemContext.requireInstance().controller, () -> new LandscapeManifestLoadTask(landscapeId));
		manifestLoad.onFinishCallback = event -> {
			if (manifestLoad.isSuccess()) initLandscape(LandscapeInfoCollection.get(landscapeId));
		};
		add(manifestLoad);
	}

	private void initLandscape(LandscapeInfo info) {
		PhotoLandscape landscape = new PhotoLandscape(myUri);
		this.landscape = landscape;
		landscape.init(yostage, info);
		add(landscape.createPreloadTask(yostage), false);
	}
}
