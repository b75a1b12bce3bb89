package rs.lib.gl.display;

import java.util.HashMap;

import app.gl.AnimatedBitmap;
import app.gl.TextureFrame;

import rs.lib.gl.atlas.SpriteAtlas;

/**
 * The animation frames of one kind of horse (a horse or a cow), by track name, taken from an atlas
 * whose regions are named "track/frame". Each horse gets its own bitmaps over the shared frames.
 */
public class HorseSource {
	public interface Callback {
		void onReady(HorseSource source);
	}

	public final int role;
	private final HashMap<String, TextureFrame[]> myTracks = new HashMap<>();

	public HorseSource(int role, SpriteAtlas atlas, String[] trackNames) {
		this.role = role;
		for (String name : trackNames) {
			TextureFrame[] frames = atlas.collectRegions(name + "/", null);
			if (frames.length != 0) myTracks.put(name, frames);
		}
	}

	/**
	 * New bitmaps, one a track, named after their tracks.
	 */
	public AnimatedBitmap[] createBitmaps() {
		AnimatedBitmap[] result = new AnimatedBitmap[myTracks.size()];
		int i = 0;
		for (String name : myTracks.keySet()) {
			AnimatedBitmap mc = new AnimatedBitmap(myTracks.get(name));
			mc.name = name;
			result[i++] = mc;
		}
		return result;
	}

	public void dispose() {
		myTracks.clear();
	}
}
