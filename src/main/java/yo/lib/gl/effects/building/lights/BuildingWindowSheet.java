package yo.lib.gl.effects.building.lights;

import java.util.ArrayList;

import app.gl.ColoredQuad;

import rs.lib.mp.display.DisplayObjectContainer;

/**
 * The lit windows of a building: rectangles in their room colours, of which roomLitCount are lit,
 * picked in a fixed shuffled order shifted by roomIndexOffset. The air veil over the building is
 * set by updateAirColorTransform.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
	public final int type;
	public int roomLitCount = 0;
	public int roomIndexOffset = 0;
	/**
	 * Rooms counted while windows are added.
	 */
	public int currentRoomCount = 0;
	private final ArrayList<ColoredQuad> myWindows = new ArrayList<>();
	private final ArrayList<Integer> myOrder = new ArrayList<>();
	private int myShownLitCount = -1;
	private int myShownOffset = -1;

	public BuildingWindowSheet(int type) {
		this.type = type;
		isUpdateEnabled = true;
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		ColoredQuad quad = new ColoredQuad();
		quad.setX(x);
		quad.setY(y);
		quad.setWidth(width);
		quad.setHeight(height);
		for (int i = 0; i < 4; i++) quad.setVertexColor(i, color);
		quad.setVisible(false);
		addChild(quad);
		myWindows.add(quad);
		myOrder.add((int) (Math.random() * (myOrder.size() + 1)), myWindows.size() - 1);
		myShownLitCount = -1;
	}

	/**
	 * All windows are added: the next frame shows the lit ones.
	 */
	public void complete() {
		myShownLitCount = -1;
	}

	public int getWindowCount() {
		return myWindows.size();
	}

	public void updateAirColorTransform(float[] ctv) {
		setColorTransform(ctv);
	}

	@Override
	protected void doUpdateTransform() {
		if (roomLitCount == myShownLitCount && roomIndexOffset == myShownOffset) return;
		myShownLitCount = roomLitCount;
		myShownOffset = roomIndexOffset;
		int n = myWindows.size();
		for (int rank = 0; rank < n; rank++) {
			int index = myOrder.get(rank);
			int shifted = ((rank - roomIndexOffset) % n + n) % n;
			myWindows.get(index).setVisible(shifted < roomLitCount);
		}
	}
}
