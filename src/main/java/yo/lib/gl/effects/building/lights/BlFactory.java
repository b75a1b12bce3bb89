/*
 * Supplies window colors for building lights from fixed tables: random picks for living and
 * distant windows, darkened random picks for business windows, and a fixed entry for duty windows.
 */
package yo.lib.gl.effects.building.lights;

import app.color.ColorUtil;

public class BlFactory {
	
	public final static int[] LIVING_ROOM_COLORS = new int[] { 16179407, 15982522, 15196889, 16169829, 15525080, 10605269, 12894416, 16244394, 15917265, 16764062, 15900553, 15445889, 15373426, 16111837, 13816285, 12966617, 16703964, 15854038, 16769996, 16766861, 16773294, 16768656, 16772221, 16439411, 16707757, 16768153, 14019516, 13954269, 9029085,
			9821916, 16764822, 16764326 };
	
	public final static int[] BUSINESS_ROOM_COLORS = new int[] { 15398088, 15660025, 14276327, 15659517, 15130607, 10941416, 15659486, 12316393, 14479089, 15396548, 14545637, 12515071, 11334643, 14153449, 13562323, 15463916, 13956853, 15660763, 13956344, 14873588, 15660540, 14546687, 15136511, 13030897, 6406384, 13559282,
			15462133, 14087931, 13367039, 15263230, 11923196, 13498111 };

	public final static int[] DUTY_ROOM_COLORS = new int[] { 9029085, 0 };

	public static int randomiseDistantWindowColor() {
		// floor(random * length) gives an index from 0 to length - 1, so every table entry can be
		// chosen.
		int index = (int) Math.floor(Math.random() * LIVING_ROOM_COLORS.length);
		return LIVING_ROOM_COLORS[index];
	}

	public static int randomiseBusinessWindowColor() {
		int index = (int) Math.floor(Math.random() * BUSINESS_ROOM_COLORS.length);
		int color = BUSINESS_ROOM_COLORS[index];
		// The brightness argument lies from -0.5 up to but not including 0, so this call never
		// brightens a business color.
		color = ColorUtil.applyBrightness2(color, (float) (-0.5 + (0.5 * Math.random())));
		return color;
	}

	public static int randomiseDutyWindowColor() {
		return randomiseDutyWindowColor(-1);
	}

	public static int randomiseLivingWindowColor() {
		return randomiseLivingWindowColor(-1);
	}

	/**
	 * -1 means "choose a color"; any other value, 0 included, is returned unchanged, so -1 cannot
	 * be passed as a real color. The choice here is always the first duty entry, with no
	 * randomness.
	 */
	public static int randomiseDutyWindowColor(int color) {
		if (color == -1) color = DUTY_ROOM_COLORS[0];
		return color;
	}

	/**
	 * Same -1 rule; the random pick has the same distribution as randomiseDistantWindowColor.
	 */
	public static int randomiseLivingWindowColor(int color) {
		if (color == -1) {
			int index = (int) Math.floor(Math.random() * LIVING_ROOM_COLORS.length);
			color = LIVING_ROOM_COLORS[index];
		}
		return color;
	}

}
