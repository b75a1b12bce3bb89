package yo.lib.gl.effects.garland;

import app.core.time.Ticker;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.landscape.monitors.NewYearMonitor;

/**
 * The lamps of a festive garland, the children of its container. They take the colors of the
 * style, blink over the period (each lamp is off for offPhase of it, the lamps shifted by
 * frameFraction of it one after another), and glow when it is dark. The garland shows while the
 * New Year monitor wants garlands.
 */
public class Garland {
	private static final int[][] STYLE_COLORS = new int[][] {
			{0xff3030, 0x30ff30, 0x3070ff, 0xffe030},
			{0xff3030, 0x30ff30, 0x3070ff, 0xffe030},
			{0xffffff, 0x99ccff},
			{0xff3030, 0xffffff},
			{0xffd866}};
	private static final int OFF_COLOR = 0x404040;

	/**
	 * Blink period in ms; 0 keeps the lamps on.
	 */
	public long period = 0;
	public float offPhase = 0.5f;
	public float frameFraction = 0.25f;
	private final DisplayObjectContainer myContainer;
	private final Ticker myTicker;
	private NewYearMonitor myMonitor;
	private int[] myColors = STYLE_COLORS[1];
	private final float[] myLightTransform = ColorMatrix.identity();
	private final float[] myTempTransform = ColorMatrix.identity();
	private boolean myIsDark = false;
	private boolean myIsPlay = false;

	private final EventListener<Event> onTick = e -> updateLamps();
	private final EventListener<Event> onVisibleChange = e -> updateVisibility();

	public Garland(DisplayObjectContainer container, Ticker ticker) {
		myContainer = container;
		myTicker = ticker;
	}

	public void setNewYearMonitor(NewYearMonitor monitor) {
		if (myMonitor != null) myMonitor.onGarlandsVisibleChange.removeListener(onVisibleChange);
		myMonitor = monitor;
		if (monitor != null) monitor.onGarlandsVisibleChange.addListener(onVisibleChange);
		updateVisibility();
	}

	public void setStyle(int style) {
		myColors = STYLE_COLORS[Math.max(0, Math.min(STYLE_COLORS.length - 1, style))];
		updateLamps();
	}

	public void setPlay(boolean play) {
		if (myIsPlay == play) return;
		myIsPlay = play;
		if (play) myTicker.onTick.addListener(onTick);
		else myTicker.onTick.removeListener(onTick);
	}

	/**
	 * @param lightTransform the light for the garland's distance
	 * @param dark whether the lamps glow
	 */
	public void updateLight(float[] lightTransform, boolean dark) {
		System.arraycopy(lightTransform, 0, myLightTransform, 0, Math.min(lightTransform.length, myLightTransform.length));
		myIsDark = dark;
		updateLamps();
	}

	private void updateVisibility() {
		myContainer.setVisible(myMonitor == null || myMonitor.toShowGarlands());
	}

	boolean isLampOn(int index, long timeMs) {
		if (period <= 0) return true;
		float phase = (float) (timeMs % period) / period;
		phase = (phase + index * frameFraction) % 1f;
		return phase >= offPhase;
	}

	private void updateLamps() {
		long time = System.currentTimeMillis();
		int n = myContainer.getChildren().size();
		for (int i = 0; i < n; i++) {
			DisplayObject lamp = myContainer.getChildAt(i);
			boolean on = isLampOn(i, time);
			int color = on ? myColors[i % myColors.length] : OFF_COLOR;
			ColorMatrix.setFromRgb(myTempTransform, color);
			// By day the lamps are lit like everything else; in the dark a lamp that is on glows.
			if (!(myIsDark && on)) ColorMatrix.multiply(myTempTransform, myLightTransform, myTempTransform);
			lamp.setColorTransform(myTempTransform);
		}
	}

	public void dispose() {
		setPlay(false);
		setNewYearMonitor(null);
	}
}
