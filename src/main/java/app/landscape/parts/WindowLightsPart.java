/*
 * Builds a layer of lit windows for a distant building scene. On attach it creates a
 * BuildingLights object, adds it under the "body" child or the content itself, and fills its
 * window sheet with twenty hand-placed groups laid out in rows. Every window gets a randomised
 * distant color, and all coordinates are vector units multiplied by the part's vector scale. After
 * the sheet is completed, moment changes refresh the moment, location info and colors, and
 * light-only changes refresh just the color transforms. Playback is forwarded to the lights, and
 * detach removes and disposes them.
 */
package app.landscape.parts;

import app.gl.GlStage;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WindowLightsPart extends LandscapePart {
	/**
	 * Read in doAttach before any group is laid out. Every group method multiplies its coordinates
	 * by it, so calling one earlier would place all windows at 0.
	 */
	private float scale;
	/**
	 * Created in doAttach and set to null in doDetach, so update, doPlay and doStageModelChange
	 * depend on the part being attached.
	 */
	private BuildingLights lights;
	/**
	 * The sheet owned by lights. Each group appends windows to it and raises currentRoomCount once
	 * per window.
	 */
	private BuildingWindowSheet windowSheet;

	public WindowLightsPart(String name) {
		super(name);
		// Both distances are 1200, the same depth updateLight passes to its color transforms.
		setParallaxDistance(1200f);
		this.setDistance(1200f);
	}
	
	/**
	 * Lays out 4 rows of 3 windows. Padding comes from the next window's known start: paddingX =
	 * 31.2 - (16.35 + 10.55) = 4.3, so the second column starts at 31.2. paddingY = 42.25 - (26.25
	 * + 6.45) = 9.55, so the second row starts at 42.25 (all times scale).
	 */
	private void addWindowGroup1() {
		float startX = 16.35f * this.scale;
		float startY = 26.25f * this.scale;
		float windowWidth = 10.55f * this.scale;
		float windowHeight = 6.45f * this.scale;
		float paddingX = (31.2f * this.scale) - (startX + windowWidth);
		float paddingY = 42.25f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			// x resets on each row while y keeps accumulating, giving 12 windows.
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				// The drawn width and height are rounded up with Math.ceil, but x advances by the
				// unrounded width. Positions therefore keep fractional values while sizes are
				// whole.
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * Lays out two blocks with the same window size. The first has 3 rows of 6 windows in pairs.
	 * paddingX_1 = 621.7 - (605.2 + 2 * 7.575) = 1.35 is added after each pair, so the third
	 * window starts at 621.7. Rows step by 4.6 + 4.95 = 9.55.
	 */
	private void addWindowGroup9() {
		float startX = 605.2f * this.scale;
		float startY = 53.35f * this.scale;
		float windowWidth = 7.575f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX_1 = (621.7f * this.scale) - (startX + windowWidth * 2);
		float paddingY = 62.9f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 3; room++) {
			x = startX;
			for (int i = 0; i < 6; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth;
				// (i + 1) % 2 == 0 holds for i = 1, 3 and 5, so the gap follows each pair.
				if ((i + 1) % 2 == 0) {
					x += paddingX_1;
				}
			}
			y += windowHeight + paddingY;
		}
		// Second block: jumps down after the first row, narrows to two windows after the third row
		int windowsInRow = 4;
		// After the first block, y is 53.35 + 3 * 9.55 = 82.0 scaled. This block's first row is
		// drawn there, starting at x = 621.7.
		float rowStartX = 621.7f * this.scale;
		for (int room = 0; room < 7; room++) {
			x = rowStartX;
			for (int i = 0; i < windowsInRow; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth;
				if ((i + 1) % 2 == 0) {
					x += paddingX_1;
				}
			}
			y += windowHeight + paddingY;
			// After room 0 the normal step is overridden by a jump to 94.85, so rooms 1 and 2 sit
			// at 94.85 and 104.4.
			if (room == 0) {
				y = 94.85f * this.scale;
			}
			// From room 3 on, rows start at 638.2 with two windows. The block adds 3 * 4 + 4 * 2 =
			// 20 windows, giving 38 for the group.
			if (room == 2) {
				rowStartX = 638.2f * this.scale;
				windowsInRow = 2;
			}
		}
	}
	
	/**
	 * 8 rows of 5 adjacent windows (paddingX 0). Rows step by 77.05 - 69.45 = 7.6 scaled, for 40
	 * windows.
	 */
	private void addWindowGroup11() {
		float startX = 665.05f * this.scale;
		float startY = 69.45f * this.scale;
		float windowWidth = 9.74f * this.scale;
		float windowHeight = 5.58f * this.scale;
		float paddingX = 0f;
		float paddingY = 77.05f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 8; room++) {
			x = startX;
			for (int i = 0; i < 5; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 6 rows of 3 windows. paddingX = 765.5 - (746.8 + 13.3) = 5.4, and rows step by 40.95 - 29.5
	 * = 11.45, for 18 windows.
	 */
	private void addWindowGroup12() {
		float startX = 746.8f * this.scale;
		float startY = 29.5f * this.scale;
		float windowWidth = 13.3f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX = (765.5f * this.scale) - (startX + windowWidth);
		float paddingY = 40.95f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 6; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 8 rows of 5 adjacent windows. Rows step by 56.1 - 48.5 = 7.6, for 40 windows.
	 */
	private void addWindowGroup13() {
		float startX = 811.45f * this.scale;
		float startY = 48.5f * this.scale;
		float windowWidth = 11.96f * this.scale;
		float windowHeight = 5.58f * this.scale;
		float paddingX = 0f;
		float paddingY = 56.1f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 8; room++) {
			x = startX;
			for (int i = 0; i < 5; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 8 rows of 5 adjacent windows. Rows step by 56.7 - 50.15 = 6.55, for 40 windows.
	 */
	private void addWindowGroup14() {
		float startX = 906.95f * this.scale;
		float startY = 50.15f * this.scale;
		float windowWidth = 8.76f * this.scale;
		float windowHeight = 3.15f * this.scale;
		float paddingX = 0f;
		float paddingY = 56.7f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 8; room++) {
			x = startX;
			for (int i = 0; i < 5; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 6 rows of 4 adjacent windows. Rows step by 27.8 - 16.45 = 11.35, for 24 windows.
	 */
	private void addWindowGroup15() {
		float startX = 959.25f * this.scale;
		float startY = 16.45f * this.scale;
		float windowWidth = 8.6375f * this.scale;
		float windowHeight = 5.45f * this.scale;
		float paddingX = 0;
		float paddingY = 27.8f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 6; room++) {
			x = startX;
			for (int i = 0; i < 4; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * The same grid as group 15, moved to x 1002.8: 24 windows.
	 */
	private void addWindowGroup16() {
		float startX = 1002.8f * this.scale;
		float startY = 16.45f * this.scale;
		float windowWidth = 8.6375f * this.scale;
		float windowHeight = 5.45f * this.scale;
		float paddingX = 0f;
		float paddingY = 27.8f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 6; room++) {
			x = startX;
			for (int i = 0; i < 4; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * The same window size as group 1. paddingX = 1058.55 - (1043.7 + 10.55) = 4.3, and rows step
	 * by 73.7 - 57.7 = 16, for 12 windows.
	 */
	private void addWindowGroup17() {
		float startX = 1043.7f * this.scale;
		float startY = 57.7f * this.scale;
		float windowWidth = 10.55f * this.scale;
		float windowHeight = 6.45f * this.scale;
		float paddingX = (1058.55f * this.scale) - (startX + windowWidth);
		float paddingY = 73.7f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * paddingX = 1111.85 - (1102.55 + 6.65) = 2.65, and rows step by 43.15 - 29.75 = 13.4. 6 rows
	 * of 3 give 18 windows.
	 */
	private void addWindowGroup18() {
		float startX = 1102.55f * this.scale;
		float startY = 29.75f * this.scale;
		float windowWidth = 6.65f * this.scale;
		float windowHeight = 5.4f * this.scale;
		float paddingX = (1111.85f * this.scale) - (startX + windowWidth);
		float paddingY = 43.15f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 6; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 4 rows of 2 adjacent windows. Rows step by 64.5 - 55.55 = 8.95, for 8 windows.
	 */
	private void addWindowGroup19() {
		float startX = 1133.2f * this.scale;
		float startY = 55.55f * this.scale;
		float windowWidth = 9.95f * this.scale;
		float windowHeight = 4.3f * this.scale;
		float paddingX = 0f;
		float paddingY = 64.5f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			x = startX;
			for (int i = 0; i < 2; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 4 rows of 3 adjacent windows. Rows step by 61.8 - 52.25 = 9.55, for 12 windows.
	 */
	private void addWindowGroup2() {
		float startX = 62.0f * this.scale;
		float startY = 52.25f * this.scale;
		float windowWidth = 8.766666f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX = 0;
		float paddingY = 61.8f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * paddingX = 1178.25 - (1166.35 + 8.45) = 3.45, and rows step by 40.9 - 29.45 = 11.45. 5 rows
	 * of 3 give 15 windows.
	 */
	private void addWindowGroup20() {
		float startX = 1166.35f * this.scale;
		float startY = 29.45f * this.scale;
		float windowWidth = 8.45f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX = (1178.25f * this.scale) - (startX + windowWidth);
		float paddingY = 40.9f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 5; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 4 rows of 2 adjacent windows. Rows step by 71.55 - 64.3 = 7.25, for 8 windows.
	 */
	private void addWindowGroup3() {
		float startX = 94.25f * this.scale;
		float startY = 64.3f * this.scale;
		float windowWidth = 7.4f * this.scale;
		float windowHeight = 3.95f * this.scale;
		float paddingX = 0;
		float paddingY = 71.55f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			x = startX;
			for (int i = 0; i < 2; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * paddingX = 143.75 - (131.4 + 8.75) = 3.6, and rows step by 29.6 - 15.25 = 14.35. 6 rows of 3
	 * give 18 windows.
	 */
	private void addWindowGroup4() {
		float startX = 131.4f * this.scale;
		float startY = 15.25f * this.scale;
		float windowWidth = 8.75f * this.scale;
		float windowHeight = 5.8f * this.scale;
		float paddingX = (143.75f * this.scale) - (startX + windowWidth);
		float paddingY = 29.6f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 6; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 5 rows of 3 adjacent windows. Rows step by 52.4 - 42.85 = 9.55, for 15 windows.
	 */
	private void addWindowGroup5() {
		float startX = 171.9f * this.scale;
		float startY = 42.85f * this.scale;
		float windowWidth = 8.783334f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX = 0;
		float paddingY = 52.4f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 5; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * The largest group: 16 rows of 5 adjacent windows. Rows step by 34.15 - 28.15 = 6, for 80
	 * windows.
	 */
	private void addWindowGroup6() {
		float startX = 292.35f * this.scale;
		float startY = 28.15f * this.scale;
		float windowWidth = 7.25f * this.scale;
		float windowHeight = 3.3f * this.scale;
		float paddingX = 0;
		float paddingY = 34.15f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 16; room++) {
			x = startX;
			for (int i = 0; i < 5; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 7 rows of 3 adjacent windows. Rows step by 37.6 - 28.5 = 9.1, for 21 windows.
	 */
	private void addWindowGroup7() {
		float startX = 432.9f * this.scale;
		float startY = 28.5f * this.scale;
		float windowWidth = 8.766666f * this.scale;
		float windowHeight = 4.6f * this.scale;
		float paddingX = 0;
		float paddingY = 37.6f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 7; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * 4 rows of 3 adjacent windows. Rows step by 53.15 - 45.55 = 7.6, for 12 windows.
	 */
	private void addWindowGroup8() {
		float startX = 472.95f * this.scale;
		float startY = 45.55f * this.scale;
		float windowWidth = 8.316667f * this.scale;
		float windowHeight = 5.58f * this.scale;
		float paddingX = 0;
		float paddingY = 53.15f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 4; room++) {
			x = startX;
			for (int i = 0; i < 3; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth + paddingX;
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * paddingX_1 = 589.15 - (572.65 + 2 * 7.575) = 1.35 is added only after i == 1, splitting each
	 * row into two pairs. Rows step by 58.4 - 48.9 = 9.5, and 3 rows give 12 windows.
	 */
	private void addWindowGroup10() {
		float startX = 572.65f * this.scale;
		float startY = 48.9f * this.scale;
		float windowWidth = 7.575f * this.scale;
		float windowHeight = 4.55f * this.scale;
		float paddingX_1 = (589.15f * this.scale) - (startX + windowWidth * 2);
		float paddingY = 58.4f * this.scale - (startY + windowHeight);
		float x = startX;
		float y = startY;
		for (int room = 0; room < 3; room++) {
			x = startX;
			for (int i = 0; i < 4; i++) {
				int color = BlFactory.randomiseDistantWindowColor();
				this.windowSheet.currentRoomCount++;
				this.windowSheet.addWindow(color, x, y, (float)Math.ceil(windowWidth), (float)Math.ceil(windowHeight));
				x += windowWidth;
				if (i == 1) {
					x += paddingX_1;
				}
			}
			y += windowHeight + paddingY;
		}
	}
	
	/**
	 * A full refresh: passes the stage moment and location info to the lights, then recomputes
	 * every color transform through updateLight.
	 */
	private void update() {
		this.lights.setMoment(this.stageModel.moment);
		this.lights.setLocationInfo(this.stageModel.getLocation().getInfo());
		this.updateLight();
	}
	
	private void updateLight() {
		DisplayObjectContainer container = this.getContentContainer();
		DisplayObject content = container.getChildByNameOrNull("body_mc");
		// When a "body_mc" child exists, it and an optional "snow_mc" sibling are tinted
		// separately. Otherwise the whole content container gets the distance transform.
		if (content == null) {
			content = container;
		}
		else {
			DisplayObject snowMc = container.getChildByNameOrNull("snow_mc");
			if (snowMc != null) {
				this.setDistanceColorTransform(snowMc, 1200f, "snow");
			}
		}
		this.setDistanceColorTransform(content, 1200f);
	
		// The array from GlStage is filled with the "light" transform at the same 1200 distance.
		// It is then handed to the lights as their air color transform.
		float[] matrix = GlStage.getInstance().getV();
		this.stageModel.findColorTransform(matrix, 1200f, "light");
		this.lights.updateAirColorTransform(matrix);
	}
	
	@Override
	protected void doAttach() {
		// The twenty group methods together add 467 windows, the same number passed here.
		this.lights = new BuildingLights(467);
		this.windowSheet = this.lights.windowSheet;
		this.lights.name = "Ozerki";
		DisplayObjectContainer target = (DisplayObjectContainer)this.getContentContainer().getChildByNameOrNull("body");
		// Falls back to the content container when there is no "body" child, so the lights are
		// added either way.
		if (target == null) {
			target = this.getContentContainer();
		}
		target.addChild(this.lights);
		// Must be set before the group calls below, because each of them scales by it.
		this.scale = this.getVectorScale();
		
		this.addWindowGroup1();
		this.addWindowGroup2();
		this.addWindowGroup3();
		this.addWindowGroup4();
		this.addWindowGroup5();
		this.addWindowGroup6();
		this.addWindowGroup7();
		this.addWindowGroup8();
		// Windows are appended in this call order, with group 10 before group 9.
		this.addWindowGroup10();
		this.addWindowGroup9();
		this.addWindowGroup11();
		this.addWindowGroup12();
		this.addWindowGroup13();
		this.addWindowGroup14();
		this.addWindowGroup15();
		this.addWindowGroup16();
		this.addWindowGroup17();
		this.addWindowGroup18();
		this.addWindowGroup19();
		this.addWindowGroup20();
		
		// complete() runs after every window is added and before update sets the moment and colors
		// on the sheet.
		this.windowSheet.complete();
		this.update();
	}
	
	@Override
	protected void doDetach() {
		// Removes the lights from whichever parent doAttach chose, then disposes them. The null
		// leaves the field unset until the next attach.
		this.lights.parent.removeChild(this.lights);
		this.lights.dispose();
		this.lights = null;

	}
	
	@Override
	protected void doPlay(boolean playOn) {
		this.lights.setPlay(playOn);
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full or moment change needs the whole update. A light-only change needs just the color
		// transforms, which updateLight recomputes.
		if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.moment)) {
			this.update();
		} else {
			if (delta.light) {
				this.updateLight();
			}
		}
	}
}
