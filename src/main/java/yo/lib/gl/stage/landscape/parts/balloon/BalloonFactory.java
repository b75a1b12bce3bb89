/*
 * Paints a balloon's body by colouring a 5-by-9 grid of cells named "p<row>_<col>" inside its
 * "body_mc" child, and shows or hides its "sign_mc" child. randomiseBalloon is the entry point: it
 * draws one random number to choose random-cell painting, a flag, or stripes and solid fills. Each
 * painter ends in one grid walker: fillStripes, fillMatrix, fillRandomCells or fillUsa. Cells
 * missing from the template are skipped, so a body with fewer cells still paints. The stage model
 * is read only while choosing a flag.
 */
package yo.lib.gl.stage.landscape.parts.balloon;

import app.color.ColorUtil;
import app.core.DebugLog;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.util.RandomUtil;

import yo.lib.gl.stage.model.YoStageModel;

public class BalloonFactory {
	private static final int WHITE = 0xffffff;
	private static final int PASTEL_BLUE = 0x1d89d5;
	private static final int PASTEL_RED = 0xdc6569;
	private static final int PASTEL_YELLOW = 0xf6ea38;
	private static final int PASTEL_GREEN = 0x69b24c;
	private static final int PASTEL_PURPLE = 0x8b75a5;
	private static final int PASTEL_ORANGE = 0xfeaa42;
	private static final int PASTEL_BLACK = 0x3f3f3f;

	private static final int INDEX_RUSSIA = 5;

	/**
	 * Palette for paintSolid, which passes a one-colour array to fillStripes so that every cell
	 * gets the same colour.
	 */
	private static int[] SOLID_COLORS = {
		PASTEL_BLUE,
		PASTEL_RED,
		PASTEL_GREEN,
		WHITE,
		PASTEL_PURPLE,
		PASTEL_ORANGE};

	/**
	 * Each entry is a two-colour int[] that fillStripes cycles, so the stripes alternate between
	 * the two colours; paintStripes casts the picked entry back to int[].
	 */
	private static Object[] PAIR_PATTERNS = {
		new int[]{PASTEL_ORANGE, WHITE},
		new int[]{PASTEL_GREEN, ColorUtil.applyBrightness2(PASTEL_GREEN, 0.2f)},
		new int[]{PASTEL_BLUE, ColorUtil.applyBrightness2(PASTEL_BLUE, 0.2f)},
		new int[]{PASTEL_RED, ColorUtil.applyBrightness2(PASTEL_RED, 0.2f)},
		new int[]{PASTEL_BLUE, PASTEL_RED},
		new int[]{PASTEL_RED, WHITE}
		};

	/**
	 * Laid out like the 5x9 body grid: fillMatrix gives cells marked 1 color1 and cells marked 0
	 * color2. Row 2 and columns 3 and 4 (zero-based) are all 1s, which forms the cross.
	 */
	private static final int[][] CROSS = {
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{1, 1, 1, 1, 1, 1, 1, 1, 1},
		{0, 0, 0, 1, 1, 0, 0, 0, 0},
		{0, 0, 0, 1, 1, 0, 0, 0, 0}
	};

	private final YoStageModel myStageModel; 
	
	public BalloonFactory(YoStageModel stageModel) {
		myStageModel = stageModel;
	}

	/**
	 * The matrix must have at least 5 rows of at least 9 entries, or indexing throws.
	 */
	private static void fillMatrix(DisplayObjectContainer balloon, int[][] matrix, int color1, int color2) {

		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloon.getChildByNameOrNull("body_mc");

		for (int i = 0; i < 5; i++) {
			int[] row = matrix[i];
			for (int j = 0; j < 9; j++) {
				DisplayObject cell = bodyMc.getChildByNameOrNull("p" + (i + 1) + "_" + (j + 1));
				if (cell == null) continue;
				cell.setColor(row[j] == 1 ? color1 : color2);
			}
		}
	}

	private static void fillRandomCells(DisplayObjectContainer balloon, int[] colors) {

		DisplayObjectContainer bodyMc = (DisplayObjectContainer) balloon.getChildByNameOrNull("body_mc");

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 9; j++) {
				DisplayObject cell = bodyMc.getChildByNameOrNull("p" + (i + 1) + "_" + (j + 1));
				if (cell == null)
					continue;
				// Each cell draws its colour independently, so neighbouring cells can repeat a
				// colour.
				cell.setColor(colors[(int) Math.floor(Math.random() * colors.length)]);
			}
		}
	}

	private static void fillStripes(DisplayObjectContainer largeStick, int[] colors, boolean isVertical) {
		fillStripes(largeStick, colors, isVertical, false);
	}

	private static void fillUsa(DisplayObjectContainer balloon) {
		int topFill = 0x0263b4;

		DisplayObjectContainer bodyMc = (DisplayObjectContainer) balloon.getChildByNameOrNull("body_mc");

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 9; j++) {
				DisplayObject cell = bodyMc.getChildByNameOrNull("p" + (i + 1) + "_" + (j + 1));
				if (cell == null)
					continue;
				int color = topFill;
				// Rows 0 and 1 keep topFill; rows 2 to 4 alternate by column, with even columns
				// white and odd columns red, so j=0 is white and j=1 is red.
				if (i > 1)
					color = ((j % 2) == 0) ? WHITE : 0xdd2853;
				cell.setColor(color);
			}
		}
	}

	private static void paintRainbowSquares(DisplayObjectContainer balloon) {
		fillRandomCells(balloon, new int[]{PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE});
	}

	private static void paintRainbowStripes(DisplayObjectContainer balloon) {
		boolean isVertical = (Math.random() < 0.5);
		fillStripes(balloon, new int[]{PASTEL_RED, PASTEL_ORANGE, PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE}, isVertical, true);
	}

	private void paintRandomFlag(DisplayObjectContainer balloon) {
		// Uniform over 0..8, which matches cases 0 to 8, so the default branch is reached only if
		// this range changes.
		int flagIndex = (int) Math.floor(Math.random() * 9);

		if (flagIndex == INDEX_RUSSIA) {
			// If the location info reports isSpecialRegionSecond, or the language code contains
			// "uk", index 5 becomes 4, so case 4 comes up twice as often.
			if (myStageModel.getLocation().getInfo().isSpecialRegionSecond() || LocaleStrings.getLanguage().toLowerCase().indexOf("uk") != -1)
				flagIndex = 4;
		}

		switch (flagIndex) {
		case 0:
			// Vertical stripes index by row i, so five entries give one colour per row; row 2 is
			// WHITE.
			fillStripes(balloon, new int[]{PASTEL_RED, PASTEL_RED, WHITE, PASTEL_RED, PASTEL_RED}, true);
			break;

		case 1:
			// Horizontal stripes index by column j, so nine entries give one colour per column:
			// columns 0-2 red, 3-5 white, 6-8 blue.
			fillStripes(balloon, new int[]{PASTEL_RED, PASTEL_RED, PASTEL_RED, WHITE, WHITE, WHITE, PASTEL_BLUE, PASTEL_BLUE, PASTEL_BLUE}, false);
			break;

		case 2:
			fillStripes(balloon, new int[]{PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED, PASTEL_YELLOW, PASTEL_YELLOW}, true);
			break;

		case 3:
			fillStripes(balloon, new int[]{PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN, WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED}, false);
			break;

		case 4:// Paraguay, Netherlands
			fillStripes(balloon, new int[]{PASTEL_RED, PASTEL_RED, WHITE, PASTEL_BLUE, PASTEL_BLUE}, true);
			break;

		case 5:// Russia
			fillStripes(balloon, new int[]{WHITE, WHITE, PASTEL_BLUE, PASTEL_RED, PASTEL_RED}, true);
			break;

		case 6:// Sweden
			fillMatrix(balloon, CROSS, PASTEL_YELLOW, PASTEL_BLUE);
			break;

		case 7:
			fillMatrix(balloon, CROSS, PASTEL_BLUE, PASTEL_RED);
			break;

		case 8:// US american
			fillUsa(balloon);
			break;

		default:
		    DebugLog.logSevere("Unexpected balloon flag");
		}
	}

	private static void paintSolid(DisplayObjectContainer largeStick) {
		int color = RandomUtil.pickInt(SOLID_COLORS);
		fillStripes(largeStick, new int[]{color}, false);
	}

	private static void paintStripes(DisplayObjectContainer balloon) {
		int[] stripeAndFill = (int[]) RandomUtil.pickRandom(PAIR_PATTERNS);
		boolean isVertical = (Math.random() < 0.5);
		fillStripes(balloon, stripeAndFill, isVertical, true);
	}

	public void randomiseBalloon(DisplayObjectContainer balloon) {
		
		// About one balloon in five shows the sign. Its visibility also decides whether the solid
		// fill can be chosen below.
		boolean withSign = (Math.random() < 0.2);
		DisplayObject signMc = balloon.getChildByNameOrNull("sign_mc");
		signMc.setVisible(withSign);
		
		// Below 0.2 paints random cells, from 0.2 up to 0.7 paints a flag, and the rest paints
		// stripes or a solid fill.
		float  fillPatternIndex = (float)Math.random();

		if (fillPatternIndex < 0.2) {
			if (fillPatternIndex < 0.5)
				paintRainbowSquares(balloon);
			else
				paintRainbowStripes(balloon);
		}
		else if (fillPatternIndex < 0.7) {
			paintRandomFlag(balloon);
		} 
		else {
		    // Without a sign, count is 1 and patternIndex is always 0, so only stripes are
		    // painted. With a sign, stripes and the solid fill are equally likely.
		    int count = withSign ? 2 : 1;
			int patternIndex = (int) Math.floor(Math.random() * count);
			switch (patternIndex) {
			case 0:
				paintStripes(balloon);
				break;
			case 1:
				paintSolid(balloon);
				break;
			}
		}
	}

	/**
	 * Each cell takes stripeAndFill[(shift + index) % n]. Example: two colours, shift 1,
	 * horizontal: column 0 gets colour 1, column 1 gets colour 0, and so on. With n = 1 every cell
	 * gets the same colour; an empty array makes the modulo throw ArithmeticException.
	 */
	private static void fillStripes(DisplayObjectContainer balloon, int[] stripeAndFill, boolean isvertical, boolean withShift) {

		int n = stripeAndFill.length;
		int shift = 0;
		if (withShift) {
			// shift is in 0..n-1 and rotates which colour starts the cycle.
			shift = (int) Math.floor(Math.random() * n);
		}

		DisplayObjectContainer bodyMc = (DisplayObjectContainer)balloon.getChildByNameOrNull("body_mc");

		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 9; j++) {
				DisplayObject cell = bodyMc.getChildByNameOrNull("p" + (i + 1) + "_" + (j + 1));
				if (cell == null)
					continue;
				int index = isvertical ? i : j;
				cell.setColor(stripeAndFill[(shift + index) % n]);
			}
		}
	}
}
