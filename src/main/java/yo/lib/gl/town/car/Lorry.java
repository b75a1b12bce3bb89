/*
 * Draws a lorry carrying one trade decoration: pizza, ice cream, hot dog, bread, milk, meat or
 * post. Each decoration has an offset and its own list of colour styles. randomiseStyle picks a
 * decoration by weight from styleProbabilities, picks a style from that decoration's list, then
 * builds and places the decoration clip. doUpdateLight tints the three body layers with the style
 * colours and the current light. The decoration picked also selects the tap sounds and how the
 * neon logo faces.
 */
package yo.lib.gl.town.car;

import java.util.HashMap;
import java.util.Map;

import app.color.HslColor;

import rs.lib.gl.atlas.SpriteTree;
import rs.lib.mp.w.ColorMatrix;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.util.NameUtil;
import rs.lib.util.RandomUtil;

import yo.lib.gl.town.street.StreetLife;

public class Lorry extends Car {
	public static final int beigeDark = 0xc7b390;
	public static final int beigeLight = 0xecd6af;
	public static final int blue = 0x84b8d1;
	public static final int brown = 0xbf8055;
	private static final int dirtyLightOrange = 0xe38168;
	public static final int ice = 0xdbe3ea;
	public static final int milk = 0xf2e8cd;
	public static final int niceBlue = 0x4e7eaf;
	public static final int pink = 0xffb4bf;
	public static final int salad = 0xa4d2a8;
	private static final HslColor ourTempHsl = new HslColor();
	/**
	 * These default styles are used by decorations built without their own list, such as bread.
	 */
	private static final LorryStyle[] STYLES = new LorryStyle[]{
			new LorryStyle(beigeLight, beigeLight, blue),
			new LorryStyle(milk, beigeLight, blue),
			new LorryStyle(brown),
			new LorryStyle(milk),
			new LorryStyle(beigeDark)};
	private static final LorryStyle[] MILK_STYLES = new LorryStyle[]{
			new LorryStyle(ice)};
	private static final LorryStyle[] MEAT_STYLES = new LorryStyle[]{
			new LorryStyle(0xb5595e),
			new LorryStyle(beigeLight),
			new LorryStyle(beigeDark)};
	private static final LorryStyle[] PIZZA_STYLES = createPizzaStyles();
	private static final LorryStyle[] ICE_CREAM_STYLES = new LorryStyle[]{
			new LorryStyle(milk, pink, pink),
			new LorryStyle(milk, salad, salad),
			new LorryStyle(milk, blue, blue)
	};
	private static final LorryStyle[] HOT_DOG_STYLES = new LorryStyle[]{
			new LorryStyle(beigeDark)
	};
	private static final LorryStyle[] POST_STYLES = new LorryStyle[]{
			new LorryStyle(niceBlue, blue, blue)
	};
	/**
	 * Each increment hands out the next id, from PIZZA = 0 to POST = 6, and leaves
	 * DECORATION_COUNT at 7. The ids serve as keys and as indices into styleProbabilities.
	 */
	private static int DECORATION_COUNT = 0;
	public static final int PIZZA = DECORATION_COUNT++;
	public static final int ICE_CREAM = DECORATION_COUNT++;
	public static final int HOT_DOG = DECORATION_COUNT++;
	public static final int BREAD = DECORATION_COUNT++;
	public static final int MILK = DECORATION_COUNT++;
	public static final int MEAT = DECORATION_COUNT++;
	public static final int POST = DECORATION_COUNT++;

	/**
	 * Static fields start up in the order they are written. This map must stay below the id
	 * constants and the style arrays, or every key would read 0 and the styles would be null.
	 */
	private static final Map<Integer, Decoration> ourDecorations = createDecorations();

	private Decoration myDecoration;
	private DisplayObject myDecorationMc;
	private LorryStyle myStyle;
	private int myDecorationId = -1;
	private int myPizzaHonkCounter = 0;
	public float[] styleProbabilities;

	public Lorry(StreetLife streetLife) {
		super(streetLife, "LorrySymbol");
		
		setVectorIdentityWidth(160.55f);
		addHeadlight(72, -27);
		// The array is sized by DECORATION_COUNT. Ids that are not assigned here, such as
		// ICE_CREAM, keep the default 0f.
		styleProbabilities = new float[DECORATION_COUNT];
		float value = 0.5f;
		styleProbabilities[PIZZA] = value;
		styleProbabilities[POST] = value;
		styleProbabilities[PIZZA] = value;
		styleProbabilities[MILK] = value;
		styleProbabilities[MEAT] = value;
		styleProbabilities[BREAD] = value;
		styleProbabilities[HOT_DOG] = 0.1f;
		honkSoundNames = new String[]{"honk-chrysler"};
	}

	private static HashMap<Integer, Decoration> createDecorations() {
		HashMap<Integer, Decoration> res = new HashMap<Integer, Decoration>();
		res.put(PIZZA, new Decoration("pizza", -65.75f, -128.05f, PIZZA_STYLES));
		res.put(ICE_CREAM, new Decoration("iceCream", -70.3f, -113.65f, ICE_CREAM_STYLES));
		res.put(HOT_DOG, new Decoration("hotDog", -109.6f, -138.05f, HOT_DOG_STYLES));
		res.put(BREAD, new Decoration("bread", -66.2f, -91.9f));
		res.put(MILK, new Decoration("milk", -69.45f, -96.6f, MILK_STYLES));
		res.put(MEAT, new Decoration("meat", -75.25f, -96.9f, MEAT_STYLES));
		res.put(POST, new Decoration("post", -31.8f, -79f, POST_STYLES));
		return res;
	}

	private static LorryStyle[] createPizzaStyles() {
		LorryStyle[] styles = new LorryStyle[]{
				new LorryStyle(milk, 0x927d58, 0x927d58),
				new LorryStyle(milk),
				new LorryStyle(beigeLight),
				new LorryStyle(beigeDark),
				new LorryStyle(milk, blue, blue),
				new LorryStyle(beigeLight, 0xd96446, 0x388d38)
		};
		return styles;
	}

	/**
	 * Only the visible parts are tinted. For example, a pizza decoration with its flag hidden
	 * gives airLight to the neon logo and light to the pizza, and leaves the clip as a whole
	 * untouched.
	 */
	private void updateDecorationLight() {
		// The whole decoration is tinted only when no visible part was tinted on its own
		boolean innerCallOk = false;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			DisplayObject logoMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("neonLogo");
			if (logoMc != null && logoMc.isVisible()) {
				logoMc.setColorTransform(airLight);
				innerCallOk = true;
			}
			DisplayObject flagMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("flag");
			if (flagMc != null && flagMc.isVisible()) {
				flagMc.setColorTransform(light);
				innerCallOk = true;
			}
			DisplayObject pizzaMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("pizza");
			if (pizzaMc != null && pizzaMc.isVisible()) {
				pizzaMc.setColorTransform(light);
				innerCallOk = true;
			}
		}
		// Precondition: myDecorationMc is set by randomiseStyle before any light update.
		if (!innerCallOk) {
			myDecorationMc.setColorTransform(light);
		}
	}

	private void updateLogoDirection() {
		DisplayObject neonLogoMc = null;
		if (myDecorationMc instanceof DisplayObjectContainer) {
			neonLogoMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("neonLogo");
		}
		if (neonLogoMc != null) {
			int scaleX = (getDirection() == 2) ? 1 : -1;
			neonLogoMc.setScaleX(scaleX);
		}
	}

	@Override
	protected void doTapSound() {
		String name;
		if (myDecorationId == PIZZA) {
			if (getState() == 1) {
				// The counter only counts taps in state 1, so these alternate "tarantella-02" (odd
				// count) and "tarantella-03" (even count). Taps in other states always play
				// "tarantella-01".
				myPizzaHonkCounter++;
				name = (myPizzaHonkCounter % 2 == 0) ? "tarantella-03" : "tarantella-02";
			} else {
				name = "tarantella-01";
			}
			honk(name);
		} else if (myDecorationId == ICE_CREAM) {
			if (getState() == 1) {
				name = "entertainer-03";
			} else {
				name = "entertainer-01";
			}
			// There is a 20% override in every state, applied after the state choice.
			if (Math.random() < 0.2) name = "entertainer-02";
			honk(name);
		} else if (myDecorationId == MILK) {
			int number = RandomUtil.randomIntBetween(1, 4);
			String numberName = NameUtil.INSTANCE.nameOf(number);
			honk("moo-" + numberName);
		} else {
			super.doTapSound();
		}
	}

	@Override
	protected void doUpdateLight() {
		super.doUpdateLight();
		DisplayObjectContainer c = getContainer();
		DisplayObject mc;
		mc = c.getChildByNameOrNull("color1");
		if (mc != null) {
			// colorTransform is one buffer reused for all three layers. It is rebuilt from the
			// style's RGB and multiplied by light just before each set. This needs myStyle to be
			// set first, through randomise or setDecorationAndStyle.
			ColorMatrix.setFromRgb(colorTransform, myStyle.color1);
			ColorMatrix.multiply(colorTransform, light);
			mc.setColorTransform(colorTransform);
		}
		mc = c.getChildByNameOrNull("color2");
		if (mc != null) {
			ColorMatrix.setFromRgb(colorTransform, myStyle.color2);
			ColorMatrix.multiply(colorTransform, light);
			mc.setColorTransform(colorTransform);
		}
		mc = c.getChildByNameOrNull("color3");
		if (mc != null) {
			ColorMatrix.setFromRgb(colorTransform, myStyle.color3);
			ColorMatrix.multiply(colorTransform, light);
			mc.setColorTransform(colorTransform);
		}
		updateDecorationLight();
	}

	@Override
	public void randomise() {
		// The style is chosen before the base randomise runs, so myStyle is already in place for
		// the lighting that follows.
		randomiseStyle();
		super.randomise();
	}

	public void randomiseStyle() {
		float scale = getLandscapeVectorScale() * 0.85f;
		SpriteTree decorationTree = streetLife.getActorsSpriteTree();
		myDecorationId = RandomUtil.weightedIndexUnseeded(styleProbabilities);
		myDecoration = ourDecorations.get(myDecorationId);
		// A decoration without its own styles falls back to the general STYLES list.
		LorryStyle[] styles = (myDecoration.styles != null) ? myDecoration.styles : STYLES;
		myStyle = RandomUtil.pickRandom(styles);
		// The symbol name is "Lorry" followed by the display form of the decoration name. Each
		// call builds a new clip and adds it to the container.
		myDecorationMc = decorationTree.buildDob("Lorry" + NameUtil.INSTANCE.displayNameOf(myDecoration.name));
		myDecorationMc.setX(myDecoration.x * scale);
		myDecorationMc.setY(myDecoration.y * scale);
		getContainer().addChild(myDecorationMc);
		if (myDecorationId == PIZZA) {
			DisplayObject neonLogoMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("neonLogo");
			// The pizza's neon logo and flag are each shown half the time, on their own. When the
			// flag is hidden, the logo moves down 8 * scale, for example 6.8 with a scale of 1.
			neonLogoMc.setVisible(Math.random() < 0.5);
			DisplayObject flagMc = ((DisplayObjectContainer)myDecorationMc).getChildByNameOrNull("flag");
			flagMc.setVisible(Math.random() < 0.5);
			if (!flagMc.isVisible()) {
				neonLogoMc.setY(neonLogoMc.getY() + 8 * scale);
			}
		}
	}

	/**
	 * Sets the id, decoration and style only; no decoration clip is built here. A null style means
	 * a random pick from the decoration's list, or from STYLES.
	 */
	public void setDecorationAndStyle(int decorationId, LorryStyle style) {
		myDecorationId = decorationId;
		myDecoration = ourDecorations.get(decorationId);
		if (style == null) {
			LorryStyle[] styles = (myDecoration.styles != null) ? myDecoration.styles : STYLES;
			style = RandomUtil.pickRandom(styles);
		}
		myStyle = style;
	}

	@Override
	public void setDirection(int value) {
		if (getDirection() == value) return;
		super.setDirection(value);
		updateLogoDirection();
	}

	/**
	 * Holds one decoration: the name used for the symbol, an unscaled offset, and the styles it
	 * may take.
	 */
	private static class Decoration {
		public String name;
		public float x;
		public float y;
		public LorryStyle[] styles;

		public Decoration(String name, float x, float y) {
			this(name, x, y, STYLES);
		}

		public Decoration(String name, float x, float y, LorryStyle[] styles) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.styles = styles;
		}
	}
}
