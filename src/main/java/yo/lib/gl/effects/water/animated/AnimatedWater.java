/*
 * Builds a water surface from several layers: a colored quad covering the whole area, a reflection
 * container above it, and optional wave and moon-wave sheets on top. doLayout sizes the quad and
 * the reflection to the container and puts each sheet's origin at the bottom edge. Content play
 * and visibility are forwarded to whichever sheets exist, both on change and when a sheet is set.
 * setWaveSheet disposes the sheet it replaces, while setMoonWaveSheet only removes its old sheet
 * from the display list.
 */
package yo.lib.gl.effects.water.animated;

import app.gl.ColoredQuad;

import rs.lib.gl.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Point2;

public class AnimatedWater extends Container {
	private ColoredQuad myColorSheetQuad;
	private WaveSheet myWaveSheet;
	private WaveSheet myMoonWaveSheet;
	/**
	 * Holds clips moved in by addClipToReflection and is sized to the water's full bounds in
	 * doLayout.
	 */
	private Container myReflection;

	public AnimatedWater() {
		super();
		
		myColorSheetQuad = new ColoredQuad();
		myColorSheetQuad.setColor(0x7DA8);
		myColorSheetQuad.name = "sheet_mc";
		
		addChild(myColorSheetQuad);
		
		myReflection = new Container();
		addChild(myReflection);
	}
	
	/**
	 * The clip's origin goes through global space into this container's coordinates, so after
	 * reparenting it keeps its screen position. For example, with no scaling, a clip at global
	 * (100, 300) in water whose origin is at global (0, 250) ends at (100, 50).
	 */
	public void addClipToReflection(DisplayObject clip) {
		Point2 p = new Point2(0, 0);
		p = clip.localToGlobal(p);
		p = globalToLocal(p);
		clip.setX(p.x);
		clip.setY(p.y);
		myReflection.addChild(clip);
	}
	
	@Override
	protected void doContentPlay(boolean value) {
		if (myWaveSheet != null)
			myWaveSheet.play = value;
		
		if (myMoonWaveSheet != null)
			myMoonWaveSheet.play = value;
	}
	
	@Override
	protected void doContentVisible(boolean value) {
		if (myWaveSheet != null)
			myWaveSheet.setEnabled(value);
		
		if (myMoonWaveSheet != null)
			myMoonWaveSheet.setEnabled(value);
	}

	@Override
	protected void doDispose() {
		if (myWaveSheet != null && !myWaveSheet.isDisposed()) {
			myWaveSheet.dispose();
			myWaveSheet = null;
		}
		
		if (myMoonWaveSheet != null) {
			if (!myMoonWaveSheet.isDisposed())
				myMoonWaveSheet.dispose();
			myMoonWaveSheet = null;
		}
		
		myReflection = null;
		
		super.doDispose();
	}
	
	@Override
	protected void doLayout() {
		myColorSheetQuad.setSize(getWidth(), getHeight());
		
		myReflection.setBounds(0, 0, getWidth(), getHeight());
		
		if (myWaveSheet != null)
			myWaveSheet.setY(getHeight());
		
		if (myMoonWaveSheet != null)
			myMoonWaveSheet.setY(getHeight());
	}

	public ColoredQuad getColorSheet() {
		return myColorSheetQuad;
	}

	public WaveSheet getMoonWaveSheet() {
		return myMoonWaveSheet;
	}

	public Container getReflection() {
		return myReflection;
	}

	public WaveSheet getWaveSheet() {
		return myWaveSheet;
	}
	
	public void setMoonWaveSheet(WaveSheet value) {
		// Returning early on the same sheet avoids removing it and adding it again.
		if (myMoonWaveSheet == value) return;
		
		if (myMoonWaveSheet != null)
			removeChild(myMoonWaveSheet);
		
		myMoonWaveSheet = value;
		
		if (myMoonWaveSheet == null) return;
		
		myMoonWaveSheet = value;
		addChild(myMoonWaveSheet);
		
		myMoonWaveSheet.setEnabled(isContentVisible());
		myMoonWaveSheet.play = isContentPlay();
	}
	
	public void setWaveSheet(WaveSheet value) {
		if (myWaveSheet == value) return;
		
		if (myWaveSheet != null) {
			removeChild(myWaveSheet);
			myWaveSheet.dispose();
		}
		
		myWaveSheet = value;
		
		if (myWaveSheet == null) return;
		
		// A new sheet takes the container's current visible and play state, so it matches the
		// other layers from the start.
		myWaveSheet.setEnabled(isContentVisible());
		myWaveSheet.play = isContentPlay();
		
		addChild(myWaveSheet);
		
		invalidate();
	}

}
