/*
 * Defines the shared catalogue for goods vans: colour constants, string keys for van types, tank
 * and container designs and open-wagon loads, and package-private Point2 offsets for each kind of
 * cargo. Most choices are held in Randomiser instances built from (float weight, value) pairs, so
 * the odds can be changed by editing one weight here. Plain Integer arrays and a fixed list cover
 * the sets that have no weights. Static getters hand out the same instances to every caller, so
 * all vans draw from one shared set of randomisers and arrays.
 */
package yo.lib.gl.town.train;

import java.util.List;

import app.core.random.Randomiser;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import rs.lib.mp.display.Point2;

public final class GoodsVanKt {
	public static final int COLOR_BLACK = 4604218;
	public static final int COLOR_COAL = 2236962;
	public static final int COLOR_SAND = 10914876;
	public static final int COLOR_CHINESE_SKY_BLUE = 5213879;
	public static final int COLOR_FLAT_CAR = 7885888;
	public static final int COLOR_BARRELS = 9400647;
	/**
	 * Aliases are compile-time constants, so any class that uses them has the value copied in when
	 * it is built; after changing COLOR_BLACK, recompile those classes too, or oil and oink-black
	 * will keep the old value.
	 */
	public static final int COLOR_OIL = COLOR_BLACK;
	public static final int COLOR_WELL = 16768107;
	public static final int COLOR_WOOD = 14259783;
	public static final int COLOR_CONTAINER_GREEN = 3841119;
	public static final int COLOR_BROWN_CONTAINER = 6373435;
	public static final int COLOR_VEG_OIL = 7127808;
	public static final int COLOR_BROWN = COLOR_FLAT_CAR;
	public static final int COLOR_WATER = 203835;
	public static final int COLOR_SOFT_BLACK = 89478485;

	/**
	 * Several keys in different groups share the value "empty" (NTV_EMPTY, TANK_EMPTY,
	 * CONTAINER_EMPTY, LOAD_EMPTY), so a key string alone cannot tell which group it came from; it
	 * only has meaning next to the van type it was picked for.
	 */
	public static final String NTV_EMPTY = "empty";
	public static final String NTV_POST = "post";

	public static final String TANK_EMPTY = "empty";
	public static final String TANK_WELL = "well";
	public static final String TANK_OIL = "oil";
	public static final String TANK_OINK = "oink";
	public static final String TANK_MILK = "milk";
	public static final String TANK_WATER = "water";
	public static final String TANK_CHEM = "chem";
	public static final String TANK_VEG_OIL = "vegOil";
	public static final String TANK_ALCOHOL = "alcohol";
	public static final String TANK_SULFURIC = "sulfuric";
	public static final String TANK_PROPANE = "propane";

	public static final String CONTAINER_HORIZON = "horizon";
	public static final String CONTAINER_CHINESE = "chinese";
	public static final String CONTAINER_GREEN = "green";
	public static final String CONTAINER_SUNRISE = "sunrise";
	public static final String CONTAINER_COLOMBOS = "colombos";
	public static final String CONTAINER_WHEAT = "wheat";
	public static final String CONTAINER_EMPTY = "empty";
	public static final String CONTAINER_BANANAS = "bananas";

	public static final String LOAD_EMPTY = "empty";
	public static final String LOAD_COAL = "coal";
	public static final String LOAD_SAND = "sand";

	/**
	 * TYPE_RANDOM is not among the entries of vanTypeRandomiser, so that randomiser can never
	 * return it.
	 */
	public static final String TYPE_RANDOM = "random";
	public static final String TYPE_CONTAINER = "container";
	public static final String TYPE_OPEN_CONTAINER = "openContainer";
	public static final String TYPE_TANK = "tank";
	public static final String TYPE_NTV = "ntv";
	public static final String TYPE_WOOD = "wood";
	public static final String TYPE_BARRELS = "barrels";

	/**
	 * These offsets are package-private, so only classes in this train package can read them; each
	 * one belongs to the cargo or car part named in it.
	 */
	static final Point2 COAL_POINT = new Point2(23.75F, -99.9F);
	static final Point2 SAND_POINT = new Point2(23.7F, -97.55F);
	static final Point2 OPEN_CONTAINER_POINT = new Point2(10.55F, -86.05F);
	static final Point2 CONTAINER_POINT = new Point2(45, -107);
	static final Point2 TANK_POINT = new Point2(11.65F, -116.25F);
	static final Point2 TANK_CENTER_POINT = new Point2(116, 39);
	static final Point2 FLAT_CAR_POINT = new Point2(11.65F, -47.4F);
	static final Point2 FLAT_CAR_POLES_POINT = new Point2(11.65F, -99.05F);
	static final Point2 WOOD_POINT = new Point2(49.65F, -86.1F);
	static final Point2 BARRELS_POINT = new Point2(21.55F, -73.45F);
	static final Point2 NTV_POINT = new Point2(11.65F, -98.9F);


	/**
	 * The weights add up to 4.2. Tank, ntv and container each weigh 1, which is five times barrels
	 * (0.2) and 2.5 times wood (0.4). Raising one weight makes that type more likely at the
	 * expense of all the others.
	 */
	private static final Randomiser<String> vanTypeRandomiser = new Randomiser<>(new Pair[] {
			new Pair<>(0.6F, TYPE_OPEN_CONTAINER),
			new Pair<>(0.4F, TYPE_WOOD),
			new Pair<>(1F, TYPE_TANK),
			new Pair<>(1F, TYPE_NTV),
			new Pair<>(1F, TYPE_CONTAINER),
			new Pair<>(0.2F, TYPE_BARRELS),
	});


	/**
	 * Eleven designs with weights summing to 6.8. Oil, oink, milk and chem weigh 1 each, while
	 * well weighs 0.1, a tenth of any of those four.
	 */
	private static final Randomiser<String> tankDesignRandomiser = new Randomiser<>(new Pair[] {
			new Pair<>(0.4F, TANK_EMPTY),
			new Pair<>(0.1F, TANK_WELL),
			new Pair<>(1F, TANK_OIL),
			new Pair<>(1F, TANK_OINK),
			new Pair<>(1F, TANK_MILK),
			new Pair<>(0.5F, TANK_WATER),
			new Pair<>(1F, TANK_CHEM),
			new Pair<>(0.5F, TANK_ALCOHOL),
			new Pair<>(0.5F, TANK_SULFURIC),
			new Pair<>(0.5F, TANK_PROPANE),
			new Pair<>(0.3F, TANK_VEG_OIL)
	});


	/**
	 * All eight designs weigh 0.1, so none is favoured over another. Only the ratios between the
	 * weights matter, not their total.
	 */
	private static final Randomiser<String> containerDesignRandomiser = new Randomiser<>(new Pair[] {
			new Pair<>(0.1F, CONTAINER_EMPTY),
			new Pair<>(0.1F, CONTAINER_HORIZON),
			new Pair<>(0.1F, CONTAINER_CHINESE),
			new Pair<>(0.1F, CONTAINER_GREEN),
			new Pair<>(0.1F, CONTAINER_SUNRISE),
			new Pair<>(0.1F, CONTAINER_COLOMBOS),
			new Pair<>(0.1F, CONTAINER_WHEAT),
			new Pair<>(0.1F, CONTAINER_BANANAS)
	});


	/**
	 * Lists the three loads an open container can carry, in a fixed order and without weights,
	 * unlike the randomisers above.
	 */
	private static final List<String> openContainerTypes = CollectionsKt.listOf(new String[] {
			LOAD_EMPTY, LOAD_COAL, LOAD_SAND
	});


	/**
	 * The getters from here on return the field itself rather than a copy, so every caller shares
	 * one instance.
	 */
	public static final Randomiser<String> getContainerDesignRandomiser() {
		return containerDesignRandomiser;
	}

	public static final Randomiser<String> getTankDesignRandomiser() {
		return tankDesignRandomiser;
	}

	public static final Randomiser<String> getVanTypeRandomiser() {
		return vanTypeRandomiser;
	}

	public static final List<String> getOpenContainerTypes() {
		return openContainerTypes;
	}

	public static final int COLOR_OINK_PINK = 14121634;
	public static final int COLOR_OINK_WHITE = 16777215;
	public static final int COLOR_OINK_BLACK = COLOR_OIL;
	/**
	 * Milk tanks weigh the first colour at 1 against 0.5 for white, which makes it twice as
	 * likely.
	 */
	private static final Randomiser<Integer> COLORS_MILK = new Randomiser<>(new Pair[] {
			new Pair<>(1F, 14341365),
			new Pair<>(0.5F, COLOR_OINK_WHITE)
	});
	/**
	 * The first chem colour weighs 1, which is ten times the last one (0.1).
	 */
	private static final Randomiser<Integer> COLORS_CHEM = new Randomiser<>(new Pair[] {
			new Pair<>(1F, 6974058),
			new Pair<>(0.5F, 13854611),
			new Pair<>(0.2F, 15632944),
			new Pair<>(0.2F, 2785476),
			new Pair<>(0.1F, 5289836)
	});
	private static final Randomiser<String> ICONS_CHEM = new Randomiser<>(new Pair[] {
			new Pair<>(1F, "atom"),
			new Pair<>(0.5F, "biohazard"),
			new Pair<>(0.5F, "scull")
	});
	/**
	 * Sky blue weighs 1 against 0.2 for each alternative, making it five times as likely as either
	 * of them.
	 */
	private static final Randomiser<Integer> COLORS_CHINESE_CONTAINER = new Randomiser<>(new Pair[] {
			new Pair<>(1F, COLOR_CHINESE_SKY_BLUE),
			new Pair<>(0.2F, 3953788),
			new Pair<>(0.2F, 5407310),
	});

	/**
	 * With a single entry, every pick from this randomiser can only return that one colour; the
	 * colombos, wheat and bananas randomisers below work the same way.
	 */
	private static final Randomiser<Integer> COLORS_SUNRISE_CONTAINER = new Randomiser<>(new Pair[] {
			new Pair<>(1F, 12299169),
	});

	private static final int COLOR_COLOMBO_RED = 11681866;
	private static final Randomiser<Integer> COLORS_COLOMBOS_CONTAINER = new Randomiser<>(new Pair[] {
			new Pair<>(1F, COLOR_COLOMBO_RED),
	});

	private static final int COLOR_WHEAT_CONTAINER = 5931355;
	private static final Randomiser<Integer> COLORS_WHEAT_CONTAINER = new Randomiser<>(new Pair[] {
			new Pair<>(1F, COLOR_WHEAT_CONTAINER),
	});

	private static final Randomiser<Integer> COLORS_BANANAS_CONTAINER = new Randomiser<>(new Pair[] {
			new Pair<>(1F, 4625508),
	});

	/**
	 * Unlike the randomisers, these colour sets are plain arrays without weights.
	 */
	private static final Integer[] COLORS_NTV = new Integer[] {
			7816756, 5399106
	};

	private static final int COLOR_BEIGE = 10915693;
	private static final int COLOR_PALE_LIGHT_BLUE = 6789014;
	/**
	 * Reuses COLOR_BEIGE, COLOR_COLOMBO_RED and COLOR_PALE_LIGHT_BLUE, so changing one of those
	 * constants also changes this set.
	 */
	private static final Integer[] COLORS_CONTAINER = new Integer[] {
			COLOR_BEIGE,
			3564691,
			COLOR_COLOMBO_RED,
			COLOR_PALE_LIGHT_BLUE,
			12991812,
			1535340,
			13593915
	};

	private static final Integer[] COLORS_DULL_CONTAINER = new Integer[] {
			4023431,
			5404238,
			COLOR_BEIGE,
			10388050,
			6568748
	};


	public static final Randomiser<Integer> getCOLORS_MILK() {
		return COLORS_MILK;
	}

	public static final Randomiser<Integer> getCOLORS_CHEM() {
		return COLORS_CHEM;
	}

	public static final Randomiser<String> getICONS_CHEM() {
		return ICONS_CHEM;
	}

	public static final Randomiser<Integer> getCOLORS_CHINESE_CONTAINER() {
		return COLORS_CHINESE_CONTAINER;
	}

	public static final int getCOLOR_BEIGE() {
		return COLOR_BEIGE;
	}

	public static final Randomiser<Integer> getCOLORS_SUNRISE_CONTAINER() {
		return COLORS_SUNRISE_CONTAINER;
	}

	public static final int getCOLOR_PALE_LIGHT_BLUE() {
		return COLOR_PALE_LIGHT_BLUE;
	}

	public static final Randomiser<Integer> getCOLORS_COLOMBOS_CONTAINER() {
		return COLORS_COLOMBOS_CONTAINER;
	}

	public static final int getCOLOR_COLOMBO_RED() {
		return COLOR_COLOMBO_RED;
	}

	public static final Randomiser<Integer> getCOLORS_BANANAS_CONTAINER() {
		return COLORS_BANANAS_CONTAINER;
	}

	public static final Randomiser<Integer> getCOLORS_WHEAT_CONTAINER() {
		return COLORS_WHEAT_CONTAINER;
	}

	public static final int getCOLOR_WHEAT_CONTAINER() {
		return COLOR_WHEAT_CONTAINER;
	}

	/**
	 * Returns the array itself, so writing into it changes the colours for every caller. The same
	 * holds for the two array getters below.
	 */
	public static final Integer[] getCOLORS_CONTAINER() {
		return COLORS_CONTAINER;
	}

	public static final Integer[] getCOLORS_DULL_CONTAINER() {
		return COLORS_DULL_CONTAINER;
	}

	public static final Integer[] getCOLORS_NTV() {
		return COLORS_NTV;
	}
}
