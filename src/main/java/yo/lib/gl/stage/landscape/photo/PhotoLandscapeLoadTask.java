package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;

/**
 * Loads a photo landscape from its URI (a local folder or file, a document, or a server URL):
 * creates the landscape with its info and runs its preload, which reads the manifest and photos.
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
		if (info == null) {
			info = new LandscapeInfo(landscapeId);
			LandscapeInfoCollection.put(info);
		}
		PhotoLandscape landscape = new PhotoLandscape(myUri);
		this.landscape = landscape;
		landscape.init(yostage, info);
		add(landscape.createPreloadTask(yostage), false);
	}
}
