package yo.lib.gl.animals.horse;

import java.util.ArrayList;

import app.gl.AnimatedBitmap;
import app.gl.TextureFrame;

import rs.lib.gl.atlas.SpriteAtlas;
import rs.lib.gl.display.HorseSource;
import rs.lib.gl.display.Track;
import rs.lib.gl.display.TrackScript;
import rs.lib.gl.display.TrackStack;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * A horse or a cow, drawn by the tracks of its source. Its scripts walk it, turn it and lower or
 * raise its head; firstLeg is the leg it leads with, 0 while it stands.
 */
public class Horse extends LandscapeActor {
	public static final int ROLE_HORSE = 0;
	public static final int ROLE_COW = 1;
	public static final String[] TRACKS = new String[] {"walk", "walk_head_down", "start_walk_left",
			"start_walk_right", "start_walk_head_down_left", "start_walk_head_down_right", "stop",
			"stop_head_down", "turn", "head_down", "graze_left"};

	public int firstLeg = 0;
	public boolean headDown = false;
	public float vectorScale;
	private final int myRole;
	private final TrackStack myTrackStack;

	public Horse(LandscapeView view, HorseSource source) {
		super(view, new TrackStack(createBitmaps(source.atlas)));
		myRole = source.role;
		myTrackStack = (TrackStack) content;
		vectorScale = view.getVectorScale();
		name = myRole == ROLE_COW ? "cow" : "horse";
		// The frames look to the left.
		setMcDirection(1);
		myTrackStack.selectTrack("walk").goToStart();
	}

	public static HorseSource createHorseSource(int role, SpriteAtlas atlas) {
		return new HorseSource(role, atlas);
	}

	/**
	 * A bitmap for each track the atlas has frames of; the frames of a track are its regions named
	 * "track/frame".
	 */
	private static AnimatedBitmap[] createBitmaps(SpriteAtlas atlas) {
		ArrayList<AnimatedBitmap> result = new ArrayList<>();
		for (String track : TRACKS) {
			TextureFrame[] frames = atlas.collectRegions(track + "/", null);
			if (frames.length == 0) continue;
			AnimatedBitmap mc = new AnimatedBitmap(frames);
			mc.name = track;
			result.add(mc);
		}
		return result.toArray(new AnimatedBitmap[0]);
	}

	public int getRole() {
		return myRole;
	}

	public TrackStack getTrackStack() {
		return myTrackStack;
	}

	public TrackScript createStopTrackScript() {
		Track track = myTrackStack.selectTrack(headDown ? "stop_head_down" : "stop");
		return new TrackScript(track);
	}
}
