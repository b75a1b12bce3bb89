/*
 * Builds a LandscapeInfo from the "landscape.ywlj" manifest stored inside a landscape zip archive,
 * either from a local file path or by streaming a Uri. Both methods parse that entry with
 * LandscapeManifest.loadJson and attach the result to a new LandscapeInfo. When the entry is
 * absent or reading fails, they log the problem and return null instead of throwing.
 */
package app.landscape.local;

import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;
import yo.valdero.core.source.InputStreamHelper;

public class LandscapeInfoLoader {
	public LandscapeInfo loadFromFile(String id) {
		if (!id.startsWith("file://"))
			throw new RuntimeException("NOT implemented: " + id);
		
		File file = new File(id.replace("file://",""));

		LandscapeInfo result = null;
		InputStream i = null;
		try {
			ZipFile zip = new ZipFile(file);
			ZipEntry e = zip.getEntry("landscape.ywlj");
			if (e == null) {
				DebugLog.logSevere("LandscapeInfoHelper" + "manifest missing, name=" + file.getName() +", skipped");
				return result;
			}
			i = zip.getInputStream(e);
			if (i == null) {
				DebugLog.logSevereTagged("LandscapeInfoHelper" + "problem reading %s", "landscape.ywlj");
				return result;
			}
			String darksaberId = "file://" + file.getAbsolutePath();
			LandscapeManifest manifest = LandscapeManifest.loadJson(i);
			result = new LandscapeInfo(darksaberId);
			result.setManifest(manifest);
		}
		catch (Exception e) {
			DebugLog.logSevere("LandscapeInfoHelper" + "loadItems: error " + e);
			e.printStackTrace();
		}
		finally {
			IoUtils.closeSilently(i);
		}
		return result;
	}

	/**
	 * Reads entries in order until the manifest appears; other entries are skipped without being
	 * decoded. If no entry matches, the loop ends on a null entry and null is returned. The id is
	 * the Uri's string form, unchanged.
	 */
	public LandscapeInfo loadFromUri(InputStreamHelper inputStreamHelper, Uri uri) {
		LandscapeInfo result = null;
		ZipInputStream i = null;
		try {
			i = new ZipInputStream(inputStreamHelper.openStream(uri));

			while (true) {
				ZipEntry ze = i.getNextEntry();
				if(ze == null) break;

				if (!ze.getName().equals("landscape.ywlj")) {
					continue;
				}
				
				LandscapeManifest manifest = LandscapeManifest.loadJson(i);
				result = new LandscapeInfo(uri.toString());
				result.setManifest(manifest);

				break;
			}
		}
		catch (Exception e) {
			DebugLog.logSevereWithException("LandscapeInfoHelper" + "loadItems: error %s", e);
			e.printStackTrace();
		}
		finally {
			IoUtils.closeSilently(i);
		}
		return result;
	}
}
