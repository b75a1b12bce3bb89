/*
 * Loads the options JSON from disk, or from a test asset, for the Options instance created in the
 * constructor. onJsonParsed hands the parsed object to Options.getToLoad(). doFinish then marks it
 * loaded, enables modifications and applies it, reporting an analytics assert when the load
 * failed.
 */
package yo.host.options;

import java.io.File;

import org.json.JSONObject;

import app.core.DebugLog;
import app.json.JsonDiskLoad;
import rs.lib.mp.task.TaskEvent;
import yo.host.HostManager;
import yo.lib.model.repository.Options;

public class OptionsLoadTask extends JsonDiskLoad {

	public OptionsLoadTask() {
		// The options file is named "options.json" in the app's files directory.
		Options options = Options.instantiate(HostManager.getInstance().getContext().getFilesDir().getAbsolutePath() + "/options.json");
		if (Options.LOAD_TEST_FILE) {
			setAssetsPath("test_options.js");
		} else {
			String path = options.getPath();
			File file = new File(path);
			// If the main file is missing but path + ".oldFile" exists, that copy is loaded
			// instead.
			if (!file.exists()) {
				File oldFile = new File(path + ".oldFile");
				if (oldFile.exists()) file = oldFile;
			}

			setFile(file);
			setFailIfMissing(true);
		}
	}

	@Override
	protected void doFinish(TaskEvent event) {
		Options options = Options.getToLoad();
		options.setLoaded(true);
		// From here on the app may change and save the options.
		options.enableModifications();
		options.apply();
		// The options are marked loaded and applied even when the load failed; the error is only
		// reported.
		if (!isSuccess()) {
			DebugLog.analyticsAssert2("Options read, error", "error...\n" + getError().toString());
		}
	}

	@Override
	protected void onJsonParsed(JSONObject json) {
		Options options = Options.getToLoad();
		if (options == null) {
			throw new IllegalStateException("options is null");
		}
		if (json == null) {
			throw new IllegalStateException("OptionsLoadTask, myJson is null, skipped");
		}
		options.setJson(json);
	}

}
