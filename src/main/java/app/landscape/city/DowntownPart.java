/*
 * Builds the downtown skyline by turning four building clips into lit buildings with procedurally
 * placed windows, and keeps their tint in step with the stage model. On doAttach, each build
 * method looks up its clip and collects any light, neon and snow sub-clips into lists. It then
 * lays out a window sheet row by row and hands the building to addBuilding. Next, update pushes
 * time, location and play state into every building's lights and recolours everything. The part
 * owns the lists and empties them on doDetach, so each attach starts fresh; later model changes
 * either rerun update or only the recolouring.
 */
package app.landscape.city;

import java.util.ArrayList;

import app.gl.ColorTransformUtil;
import app.gl.GlStage;
import app.gl.TextureSprite;
import app.core.platform.util.Util;

import rs.lib.gl.display.TapListener;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

import yo.lib.gl.effects.building.Building;
import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DowntownPart extends LandscapePart {
	private ArrayList<Building> buildings;
	private ArrayList<DisplayObject> lightLayers;
	private ArrayList<DisplayObject> neonClips;
	private ArrayList<DisplayObject> snowLayers;
	
	/**
	 * One listener serves the neon sign: setupNeon attaches it and stopNeon detaches it.
	 */
	private TapListener neonEffect = new TapListener();
	private TapListener.Handler neonClickHandler = v -> Util.openUrl("http://weather-vendor.example?ref=airport_neon");
	
	public DowntownPart() {
		
		super("downtown_mc");
		setParallaxDistance(1000);
		
		buildings = new ArrayList<Building>();
		lightLayers = new ArrayList<DisplayObject>();
		neonClips = new ArrayList<DisplayObject>();
		snowLayers = new ArrayList<DisplayObject>();
	}
	
	/**
	 * Registers a finished building and gives its lights the current play state, moment and
	 * location from stageModel, so it can only run once the part has a model. Each build method
	 * calls it after its window loop, so the window sheet is completed only once all windows
	 * exist.
	 */
	private void addBuilding(Building building) {
		buildings.add(building);
		BuildingLights lights = building.lights;
		BuildingWindowSheet windowSheet = lights.windowSheet;
		windowSheet.complete();
		lights.setPlay(isPlay());
		lights.setMoment(stageModel.moment);
		lights.setLocationInfo(stageModel.getLocation().getInfo());
		
		
	}
	
	/**
	 * Lays out b4_mc as 23 floors of 11 rooms. Ten rooms have a pair of windows and the last has
	 * one, and both windows of a room share one random business colour, giving 253 rooms and 483
	 * windows.
	 */
	private void buildDowntown4 () {
		
		DisplayObjectContainer c = getContentContainer();
		
		DisplayObject b = c.getChildByNameOrNull("b4_mc");
		// If b4_mc is a container, its neon, light and snow sub-clips are collected and b becomes
		// its body_mc; otherwise b stays as found and the building wraps it.
		if(b instanceof DisplayObjectContainer) {
			DisplayObjectContainer bp = (DisplayObjectContainer)b;
			{
				DisplayObject neon = bp.getChildByNameOrNull("neon_mc");
				// neon_mc must be a container here, since the result is cast without a check.
				setupNeon((DisplayObjectContainer)neon);
			}
			
			{
				DisplayObject lightLayer = bp.getChildByNameOrNull("lights_mc");
				if(lightLayer != null) lightLayers.add(lightLayer);
			}
			
			b = bp.getChildByNameOrNull("body_mc");
			// The snow layer is collected only when a body clip exists.
			if(b != null) {
				DisplayObject snow = bp.getChildByNameOrNull("snow_mc");
				if(snow != null) snowLayers.add(snow);
			}
		}

		float scale = getVectorScale();
		BuildingLights lights = new BuildingLights(438);
		
		BuildingWindowSheet windowSheet = lights.windowSheet;
		lights.name = "Downtown 4";
		windowSheet.name = "Downtown 4";
		lights.type = 2;
		Building building = new Building(b, lights);
		
		float x, y;
		float w = 4.45f * scale;
		float h = 4.65f * scale;
		float dx = 5.85f * scale;
		float dx2 = 5.15f * scale;
		float gap1 = 1.5f * scale;
		float gap2 = 8.55f * scale;
		y = 20.45f * scale;

		for (int i = 0; i < 23; i++) {
			
			windowSheet.currentRoomCount++;
			
			int col = BlFactory.randomiseBusinessWindowColor();
			x = 2.7f * scale;
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx, y, w, h);
			
			windowSheet.currentRoomCount++;
			
			x = 14.4f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx, y, w, h);

			windowSheet.currentRoomCount++;
			
			x = 26.05f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx, y, w, h);
			
			windowSheet.currentRoomCount++;
			
			x = 37.7f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx, y, w, h);

			windowSheet.currentRoomCount++;
			x = 49.35f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			// The fifth room's second window is narrower: 2.65 units instead of 4.45.
			windowSheet.addWindow(col, x + dx, y, 2.65f * scale, h);
			
			windowSheet.currentRoomCount++;
			x = 59.45f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			// From the sixth room on, the second window sits dx2 (5.15) to the right of the first
			// instead of dx (5.85).
			windowSheet.addWindow(col, x + dx2, y, w, h);
			
			windowSheet.currentRoomCount++;
			x = 70.1f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx2, y, w, h);
			
			windowSheet.currentRoomCount++;
			x = 80.8f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx2, y, w, h);
			
			windowSheet.currentRoomCount++;
			x = 91.5f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			windowSheet.addWindow(col, x + dx2, y, w, h);
			
			windowSheet.currentRoomCount++;
			x = 102.15f * scale;
			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.addWindow(col, x, y, w, h);
			
			// Floors step by gap2, but after floors 19 and 21 the step shrinks by gap1. At scale
			// 1, floor 1 is at 29.0, and floor 20 sits 7.05 beyond floor 19 instead of 8.55.
			if(i == 19 || i == 21) y -= gap1;
			y += gap2;
		}
		
		addBuilding(building);
	}
	
	/**
	 * Lays out b5_mc as 26 rows 7 units apart. Rows 0 to 23 hold four rooms of 6, 2, 2 and 1
	 * windows, while rows 24 and 25 stop after the second room, giving 24*4 + 2*2 = 100 rooms and
	 * 280 windows.
	 */
	private void buildDowntown5 () {

		DisplayObjectContainer c = getContentContainer();
		
		DisplayObject b = c.getChildByNameOrNull("b5_mc");
		if(b instanceof DisplayObjectContainer) {
			DisplayObjectContainer bp = (DisplayObjectContainer)b;
			
			// Light and snow layers are collected only when body_mc exists, and b becomes body_mc
			// either way.
			b = bp.getChildByNameOrNull("body_mc");
			if(b != null) {
				{
					DisplayObject lightLayer = bp.getChildByNameOrNull("lights_mc");
					if(lightLayer != null) lightLayers.add(lightLayer);
				}
				
				DisplayObject snow = bp.getChildByNameOrNull("snow_mc");
				if(snow != null) snowLayers.add(snow);
			}
		}

		float scale = getVectorScale();
		BuildingLights lights = new BuildingLights(283);
		BuildingWindowSheet windowSheet = lights.windowSheet;
		lights.name = "Downtown 5";
		windowSheet.name = "Downtown 5";
		lights.type = 2;
		Building building = new Building(b, lights);
		
		float x, y;
		float w = 11.45f * scale;
		float h = 7.25f * scale;
		float hx = 4.65f * scale;
		float gap2 = 8.95f * scale;

		y = 43.7f * scale;

		for (int i = 0; i < 26; i++) {
			int col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.currentRoomCount++;
			x = 0;
			// The first five windows of a row step 8.95 units apart from x 1.9 (1.9, 10.85, 19.8,
			// 28.75, 37.7 at scale 1). They pass h as width and hx as height, so each is 7.25 wide
			// and 4.65 high.
			for (int j = 0; j < 5; j++) {
				windowSheet.addWindow(col, 1.9f * scale + x, y, h, hx);
				x += gap2;
			}
			y += 0;
			
			// The sixth window reuses the first room's colour, so all six of its windows light
			// alike.
			windowSheet.addWindow(col, 46.649998f * scale, y, w, hx);

			col = BlFactory.randomiseBusinessWindowColor();
			windowSheet.currentRoomCount++;
			windowSheet.addWindow(col, 61.65f * scale, y, w, hx);
			windowSheet.addWindow(col, 74.7f * scale, y, w, hx);

			if (i < 24) {
				col = BlFactory.randomiseBusinessWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(col, 87.75f * scale, y, w, hx);
				windowSheet.addWindow(col, 100.8f * scale, y, w, hx);

				col = BlFactory.randomiseBusinessWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(col, 113.85f * scale, y, w, hx);
			}
			// The double product is narrowed back to float by the compound assignment.
			y += 7.0 * scale;
		}
		
		addBuilding(building);
	}
	
	/**
	 * Lays out b6_mc with living and duty colours over 11 rows. Row 0 has taller windows (9.4
	 * instead of 4.65 units) and only six rooms, and rows 1 to 10 add three more rooms from x
	 * 141.9 on, giving 6 + 10*9 = 96 rooms.
	 */
	private void buildDowntown6 () {
		DisplayObjectContainer c = getContentContainer();
		
		DisplayObject b = c.getChildByNameOrNull("b6_mc");
		if(b instanceof DisplayObjectContainer) {
			DisplayObjectContainer bp = (DisplayObjectContainer)b;
			DisplayObject body = bp.getChildByNameOrNull("body_mc");
			// without a body clip the whole container is lit
			if(body != null) {
				
				DisplayObject snow = bp.getChildByNameOrNull("snow_mc");
				if(snow != null) snowLayers.add(snow);
				b = body;
			}
		}
		
		float scale = getVectorScale();
		
		BuildingLights lights = new BuildingLights(129);
		BuildingWindowSheet windowSheet = lights.windowSheet;
		lights.name = "Downtown 6";
		windowSheet.name = "Downtown 6";
		lights.type = 2;
		Building building = new Building(b, lights);

		float x, y;
		float w = 2.9f * scale; 
		float w2 = 4.05f * scale;
		float h = 9.4f * scale;
		float h2 = 4.65f * scale;
		float gap2 = 9.95f * scale;

		y = 7.05f * scale;
		
		for (int i = 0; i < 11; i++) {
			windowSheet.currentRoomCount++;			
			int col = BlFactory.randomiseLivingWindowColor();

			float hw = h2;
			if (i == 0) hw = h;
			
			x = 4.45f * scale;
			windowSheet.addWindow(col, x, y, w, hw);
			x = 11.1f * scale;
			windowSheet.addWindow(col, x, y, w, hw);
			
			windowSheet.currentRoomCount++;
			x = 18.45f * scale;
			col = BlFactory.randomiseLivingWindowColor();
			windowSheet.addWindow(col, x, y, w, hw);

			windowSheet.currentRoomCount++;
			x = 31.05f * scale;
			// The rooms at x 31.05, 76.35 and 170.75 use duty colours; the rest use living
			// colours.
			windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), x, y, w, hw);

			windowSheet.currentRoomCount++;
			x = 76.35f * scale;
			windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), x, y, w2, hw);

			windowSheet.currentRoomCount++;
			x = 93.95f * scale;
			windowSheet.addWindow(BlFactory.randomiseLivingWindowColor(), x, y, w2, hw);

			windowSheet.currentRoomCount++;
			x = 104.25f * scale;
			col = BlFactory.randomiseLivingWindowColor();
			windowSheet.addWindow(col, x, y, w2, hw);
			x = 113.55f * scale;
			windowSheet.addWindow(col, x, y, w2, hw);
			
			if (i != 0) { 	
				windowSheet.currentRoomCount++;
				x = 141.9f * scale;
				windowSheet.addWindow(BlFactory.randomiseLivingWindowColor(), x, y, w2, hw);

				windowSheet.currentRoomCount++;
				x = 151.0f * scale;
				col = BlFactory.randomiseLivingWindowColor();
				windowSheet.addWindow(col, x, y, w2, hw);						

				x = 159.25f * scale;
				windowSheet.addWindow(col, x, y, w2, hw);

				windowSheet.currentRoomCount++;
				x = 170.75f * scale;
				windowSheet.addWindow(BlFactory.randomiseDutyWindowColor(), x, y, w2, hw);
			}
			y += gap2;
			// Row 0 sits at 7.05, and the next row is pinned to 21.65 instead of 7.05 + 9.95 =
			// 17.0; later rows step by 9.95.
			if (i == 0) y = 21.65f * scale;
		}
		
		addBuilding(building);
	}
	
	/**
	 * Lays out b7_mc as 23 rows 7 units apart. Each row has four rooms 10.2 units apart from x
	 * 3.45 and seven wider rooms 10.85 apart from x 49.75, with one window and one colour per
	 * room, for 253 rooms in all.
	 */
	private void buildDowntown7 () {
		DisplayObjectContainer c = getContentContainer();
		
		DisplayObject b = c.getChildByNameOrNull("b7_mc");
		if(b instanceof DisplayObjectContainer) {
			DisplayObjectContainer bp = (DisplayObjectContainer)b;
			// body_mc must be a TextureSprite or absent, otherwise the cast throws
			// ClassCastException.
			TextureSprite body = (TextureSprite)bp.getChildByNameOrNull("body_mc");
			// without a body clip the whole container is lit
			if(body != null) {
				{
					DisplayObject lightLayer = bp.getChildByNameOrNull("lights_mc");
					if(lightLayer != null) lightLayers.add(lightLayer);
				}
				
				DisplayObject snow = bp.getChildByNameOrNull("snow_mc");
				if(snow != null) snowLayers.add(snow);
				b = body;
			}
		}
		
		float scale = getVectorScale();
		
		BuildingLights lights = new BuildingLights(254);
		BuildingWindowSheet windowSheet = lights.windowSheet;
		lights.name = "Downtown 7";
		windowSheet.name = "Downtown 7";
		lights.type = 2;
		Building building = new Building(b, lights);

		float x, y;
		float w1 = 6.05f * scale;
		float w2 = 5.7f * scale;
		float h = 4 * scale;

		y = 14.3f * scale;

		for (int i = 0; i < 23; i++) {
			x = 3.45f * scale;
			
			for (float j = 0; j < 4f; j++) {
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w2, h);
				x += 10.2f * scale;
			}

			x = 49.75f * scale;

			for (float j = 0; j < 7f; j++) {
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w1, h);
				x += 10.849998f * scale;
			}

			y += 7f * scale;
		}
		
		addBuilding(building);
	}
	
	
	/**
	 * Records the neon clip for tinting and makes it interactive. The tap handler is attached only
	 * when appRole is not 4, which matches the same check in stopNeon.
	 */
	private void setupNeon(DisplayObjectContainer c) {
		neonClips.add(c);

		c.setInteractive(true);
		if(stageModel.appRole != 4) neonEffect.attach(c, neonClickHandler);
	}
	
	/**
	 * Finds b4_mc and neon_mc again by name rather than reading neonClips, and assumes both are
	 * present and are containers.
	 */
	private void releaseNeon() {
		DisplayObjectContainer c = getContentContainer();
		DisplayObject b = c.getChildByNameOrNull("b4_mc");
		DisplayObject neon = ((DisplayObjectContainer)b).getChildByNameOrNull("neon_mc");
		stopNeon((DisplayObjectContainer)neon);
	}
	
	private void stopNeon(DisplayObjectContainer c) {
		if(stageModel.appRole != 4) neonEffect.detach();
	}
	
	/**
	 * Recolours everything from the stage model. colorTransform and airColorDelta are buffers held
	 * by the stage instance and refilled in place. The general transform uses distance 1000, the
	 * same value the constructor passes to setParallaxDistance, and the "light" air transform uses
	 * 200.
	 */
	private void updateLight() {
		boolean isDark = stageModel.light.isDarkForHuman();
		GlStage.Companion stageCompanion = GlStage.Companion;
		float[] colorTransform = stageCompanion.getInstance().getV();
		stageModel.findColorTransform(colorTransform, 1000);
		
		float[] airColorDelta = stageCompanion.getInstance().getAirColorBuffer();
		stageModel.findColorTransform(airColorDelta, 200, "light");
		
		int n = buildings.size();
		for(int i = 0; i < n; i++) {
			Building building = buildings.get(i);
			// Building bodies take the general transform, while their window lights take the air
			// transform.
			ColorTransformUtil.applyColorTransform(building.dob, colorTransform);
			building.lights.updateAirColorTransform(airColorDelta);
		}
		
		n = lightLayers.size();
		for(int i = 0; i < n; i++) {
			DisplayObject dob = lightLayers.get(i);
			// Light layers show only when it is dark for a human, and are tinted only then.
			dob.setVisible(isDark);
			if(!isDark) continue;
			ColorTransformUtil.applyColorTransform(dob, airColorDelta);
		}
		
		n = neonClips.size();
		for(int i = 0; i < n; i++) {
			DisplayObject dob = neonClips.get(i);
			// Neon is tinted with the air transform whether or not it is dark.
			ColorTransformUtil.applyColorTransform(dob, airColorDelta);
		}
		
		// This refills the buffer the buildings just used, so the building loop must stay above
		// it; the snow layers get the "snow" variant.
		stageModel.findColorTransform(colorTransform, 1000, "snow");
		n = snowLayers.size();
		for(int i = 0; i < n; i++) {
			DisplayObject dob = snowLayers.get(i);
			ColorTransformUtil.applyColorTransform(dob, colorTransform);
		}
	}
	
	@Override
	protected void doAttach () {
		
		// The buildings are created before update, so update finds every building to push state
		// into and recolour.
		buildDowntown5();
		buildDowntown4();
		buildDowntown6();
		buildDowntown7();
		
		update();
	}
	
	@Override
	protected void doDetach() {
		// Neon is released before the lists are replaced.
		releaseNeon();
		int n = buildings.size();
		for(int i = 0; i < n; i++) {
			Building b = buildings.get(i);
			b.dispose();
		}
		// Fresh lists keep a later doAttach from adding the same clips and buildings twice.
		buildings = new ArrayList<Building>();
		lightLayers = new ArrayList<DisplayObject>();
		neonClips = new ArrayList<DisplayObject>();
		snowLayers = new ArrayList<DisplayObject>();
		
	}
	
	@Override
	protected void doPlay(boolean play) {
		int n = buildings.size();
		for(int i = 0; i < n; i++) {
			Building b = buildings.get(i);
			b.lights.setPlay(play);
		}
	}
	
	/**
	 * Pushes the current moment, location info and play state into every building's lights, then
	 * recolours. It runs on attach and whenever the whole model changes.
	 */
	private void update() {
		for(int i = 0; i < buildings.size(); i++) {
			BuildingLights lights =  buildings.get(i).lights;
			lights.setMoment(stageModel.moment);
			lights.setLocationInfo(stageModel.getLocation().getInfo());
			lights.setPlay(isPlay());
		}
		
		updateLight();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		
		// A full change reruns update; otherwise only a light change recolours, and any other
		// delta is ignored.
		if(delta.all) {
			update();
		}
		else {
			if(delta.light) updateLight();
		}
	}

}
