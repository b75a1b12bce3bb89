/*
 * Holds named animation tracks and shows one at a time. Tracks are stored by name, and only the
 * selected track's clip is a child of this container. Selecting another name stops and removes the
 * old clip and adds the new one. Disposal runs through removeAll, which disposes every track and
 * drops the map.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.gl.AnimatedBitmap;
import java.util.HashMap;
import java.util.Iterator;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.CommonUtils;

public class TrackStack extends DisplayObjectContainer {
	private boolean locked = false;
	private HashMap<String,Track> tracksByName;
	private String selectedName;
	
	public TrackStack(AnimatedBitmap[] mcs) {
		 tracksByName = new HashMap<String, Track>();
		 
		 if (mcs != null) addTracks(mcs);
	}
	
	/**
	 * Rejects null, nameless and duplicate tracks with a log entry. Only a track whose name is the
	 * selected name (the same reference) is shown right away.
	 */
	public void addTrack(Track track) {
		if (track == null) {
			DebugLog.logSevere("TrackStack.add(), track missing");
			return;
		}
		
		String name = track.getName();
		
		if (name == null) {
			DebugLog.logSevere("TrackStack.add(), name missing, track.mc=" + track.getMc());
			return;
		}
		
		if (tracksByName.get(name) != null) {
			DebugLog.logSevere("TrackStack.add(), track is already added, name=" + name);
			return;
		}

		tracksByName.put(name, track);
		
		if (selectedName == name) addChild(track.getMc());
	}
	
	public void addTracks(AnimatedBitmap[] mcs) {
		for (int i=0;i<mcs.length;i++) {
			AnimatedBitmap mc = mcs[i];
			Track track = new Track(mc);
			addTrack(track);
		}
	}
	
	public Track getSelectedTrack() {
		return selectedName == null ? null : tracksByName.get(selectedName); 
	}
	
	public Track getTrack(String name) {
		return tracksByName.get(name);
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		removeAll();
	}
	
	public void removeTrack(Track track) {
		selectTrack(track.getName());
	}
	
	/**
	 * Re-selecting the current name returns its track without changes. A name with no stored track
	 * is still recorded as selected, but nothing is shown and null is returned. Passing null just
	 * deselects.
	 */
	public Track selectTrack(String name) {
		if (locked) return null;

		if (CommonUtils.safeEquals(selectedName, name)) {
			return tracksByName.get(selectedName);
		}
		
		if (selectedName != null) {
			Track t = tracksByName.get(selectedName);
			if (t == null) {
				DebugLog.logSevere("TrackStack.selectTrackByName(), not found, name=" + selectedName);
				return null;
			}
			// The outgoing track is stopped before its clip is detached, so it does not keep
			// playing off screen.
			t.setPlay(false);
			removeChild(t.getMc());
		}
		
		selectedName = name;
		if (name == null) return null;
		
		Track t = tracksByName.get(name);
		
		if (t == null) return null;
		
		addChild(t.getMc());
		
		return t;
	}

	
	/**
	 * Must run on each clip's own thread; otherwise it throws IllegalThreadStateException partway
	 * through. The map is set to null at the end, so a second call only logs.
	 */
	public void removeAll() {
		if (tracksByName == null) {
			DebugLog.logSevere("TrackStack.removeAll(), myNameToTrack==null");
			return;
		}
		
		Track selected = getSelectedTrack();
		if (selected != null) {
			removeChild(selected.getMc());
		}
		
		Iterator it = tracksByName.keySet().iterator();
		while (it.hasNext()) {
			String name = (String)it.next();
			Track t = tracksByName.get(name);
			if (t != null) {
				
				if (!t.getMc().getThreadController().isCurrentThread()) throw new IllegalThreadStateException("not an mc thread");
				
				t.dispose();
			}
		}
		tracksByName.clear();
		tracksByName = null;
	}
}
