package app.landscape.parts;

import app.town.secondline.SecondLineLandscape;
import app.town.streetlife.TownStreetLife;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.LandPart;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.parts.BirdsPart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.gl.stage.util.DynamicWindModel;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.SimpleHousePart;
import yo.lib.gl.town.lantern.Lanterns;
import yo.lib.sound.town.TownClockSoundController;
import yo.lib.sound.town.TownSoundController;

/**
 * The town: a street of shops and houses in front, with its traffic and walkers, a second line of
 * houses with the town hall behind, lanterns, garlands and the New Year angel, its bird and town
 * sounds and the town hall chimes.
 */
public class TownLandscape extends Landscape {
	/**
	 * Distance of the front street's houses.
	 */
	public static final float HOUSE_DISTANCE = 225;
	/**
	 * The doors open onto the street at this height, vector units: on the street life's curve
	 * projector, screen y 1160 lies just beyond the shops' walking street (z 805), so a man walks
	 * in (away) to enter and out (toward the viewer) to leave.
	 */
	public static final float DOOR_Y = 1160;

	public Houses houses;
	private DynamicWindModel myWindModel;
	private TownSoundController mySoundController;
	private TownClockSoundController myClockSoundController;

	/**
	 * A house of the front street with a shop room and a door to the street; door and frontDoor
	 * are the same door.
	 */
	public static class StreetHouse extends SimpleHousePart {
		public Door door;
		public Door frontDoor;
		private Room myRoom;
		private final float myDoorX;

		/**
		 * @param doorX where the door opens onto the street, vector units
		 */
		public StreetHouse(String id, float doorX) {
			super(id, HOUSE_DISTANCE);
			myDoorX = doorX;
		}

		@Override
		protected void doAddRooms() {
			myRoom = myHouse.getRoomFactory().oneWindow("w1", Room.TYPE_SHOP);
			door = new Door(myRoom);
			float k = getVectorScale();
			door.enterScreenPoint = new Point2(myDoorX * k, DOOR_Y * k);
			door.enterRadius = 8;
			frontDoor = door;
			myRoom.addChild(door);
		}

		public Room getRoom() {
			return myRoom;
		}
	}

	/**
	 * The houses of the front street.
	 */
	public static class Houses extends LandscapePart {
		public final StreetHouse pizza = new StreetHouse("pizza", 150f);
		public final StreetHouse house2 = new StreetHouse("house2", 260f);
		public final StreetHouse cafe1 = new StreetHouse("cafe1", 360f);
		public final StreetHouse cafe2 = new StreetHouse("cafe2", 560f);
		public final StreetHouse fineFoods = new StreetHouse("fineFoods", 760f);
		public final StreetHouse shoes = new StreetHouse("shoes", 980f);

		public Houses() {
			super();
			setDistance(HOUSE_DISTANCE);
			add(pizza);
			add(house2);
			add(cafe1);
			add(cafe2);
			add(fineFoods);
			add(shoes);
		}
	}

	@Override
	protected void doInit() {
		LandscapeView view = new LandscapeView(this);
		setView(view);
		view.setParallaxFocalLength(1.0f);
		view.setParallaxDistanceToLand(400f);
		view.addSkyPart(new ClassicSkyPart("sky"));
		LandPart land = new LandPart("land");
		view.addLandPart(land);
		LandscapePart book = new SpriteTreeSeasonBook("seasonBook");
		land.add(book);

		myWindModel = new DynamicWindModel();
		myWindModel.setStageModel(getStageModel());
		myWindModel.setPlay(isContentPlay());

		book.add(new SecondLineLandscape());
		houses = new Houses();
		book.add(houses);
		book.add(new Lanterns(3, HOUSE_DISTANCE, myWindModel));
		book.add(new GarlandsPart());
		book.add(new NewYearPart("newYear"));
		book.add(new NotableDatePart());
		book.add(new TownStreetLife("street"));
		BirdsPart birds = new BirdsPart(300f, "birds", null);
		birds.setVectorHeight(300);
		book.add(birds);
		if (getStageModel().eggHuntModel.isEnabled()) book.add(new EggHuntPart());

		if (getStageModel().soundManager != null) {
			mySoundController = new TownSoundController(getStageModel(), myWindModel);
			mySoundController.setPlay(isContentPlay());
			mySoundController.start();
			myClockSoundController = new TownClockSoundController(getStageModel().soundManager, getStageModel());
			myClockSoundController.setPlay(isContentPlay());
		}
	}

	@Override
	protected void doContentPlay(boolean play) {
		super.doContentPlay(play);
		myWindModel.setPlay(play);
		if (mySoundController != null) mySoundController.setPlay(play);
		if (myClockSoundController != null) myClockSoundController.setPlay(play);
	}

	@Override
	protected void doDispose() {
		myWindModel.dispose();
		if (mySoundController != null) mySoundController.dispose();
		if (myClockSoundController != null) myClockSoundController.dispose();
		super.doDispose();
	}
}
