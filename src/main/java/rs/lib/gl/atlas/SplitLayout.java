package rs.lib.gl.atlas;

import app.gl.Texture;
import app.gl.TextureFrame;
import rs.lib.mp.display.Rect2;
import rs.lib.util.CommonUtils;

/**
 * Splits a texture frame into three frames from top to bottom or left to right
 **/
public class SplitLayout {


	/**
	 * For split vertically
	 **/
	public static String HORIZONTAL = "horizontal";

	/**
	 * For split horizontally
	 **/
	public static String VERTICAL = "vertical";

	private String orientation;

	private TextureFrame container;
	private TextureFrame first;
	private TextureFrame second;
	private TextureFrame third;


	private float gap;
	private float remainder;

	/**
	 * Splits horizontally
	 * @param container
	 * @param gap
	 * @param remainder
	 */
	public SplitLayout (TextureFrame container, float gap, float remainder) {
		this(container, gap, remainder, HORIZONTAL);
	}


	/**
	 * Lays three bounds on top of the container
	 *
	 * @param container
	 * @param gap
	 * @param remainderSize
	 * @param o orientation: HORIZONTAL, VERTICAL
	 */
	public SplitLayout (TextureFrame container, float gap, float remainderSize, String o) {

		// The gap and remainder are divided by the texture's hack scale, so callers pass them in
		// the same units as the scale.
		gap = gap / container.getBaseTexture().getHackScale();
		remainderSize = remainderSize / container.getBaseTexture().getHackScale();

		this.container = container;
		this.gap = gap;
		orientation = o;

		Rect2 b = container.getSize();

		float x = b.getX();
		float y = b.getY();
		float w = b.getWidth();
		float h = b.getHeight();

		Texture texture = container.getBaseTexture();

		// If the orientation matches neither constant, all three frames stay null and the
		// remainder stays 0.
		if (CommonUtils.safeEquals(o, HORIZONTAL)) {
			Rect2 r1 = new Rect2(x, y, gap, h);
			first = new TextureFrame(texture, r1);
			Rect2 r2 = new Rect2(x + gap, y, remainderSize, h);
			second = new TextureFrame(texture, r2);
			// The third frame gets whatever width is left, which is negative if gap plus
			// remainderSize exceeds the container width. For example w=100, gap=10,
			// remainderSize=60 gives 30.
			remainder = w - (gap + remainderSize);
			Rect2 r3 = new Rect2(x + gap + remainderSize, y, remainder, h);
			third = new TextureFrame(texture, r3);
		}
		else if (CommonUtils.safeEquals(o, VERTICAL)) {
			Rect2 r1 = new Rect2(x, y, w, gap);
			first = new TextureFrame(texture, r1);
			Rect2 r2 = new Rect2(x, y + gap, w, remainderSize);
			second = new TextureFrame(texture, r2);
			remainder = h - (gap + remainderSize);
			Rect2 r3 = new Rect2(x, y + gap + remainderSize, w, remainder);
			third = new TextureFrame(texture, r3);
		}
	}

	public String getOrientation () {
		return orientation;
	}

	public TextureFrame getFirst () {
		return first;
	}

	public float getGap () {
		return gap;
	}

	public TextureFrame getThird () {
		return third;
	}

	public float getRemainder () {
		return remainder;
	}

	public TextureFrame getContainer () {
		return container;
	}

	public TextureFrame getSecond () {
		return second;
	}
}
