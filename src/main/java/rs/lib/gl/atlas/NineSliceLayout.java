/*
 * Cuts one texture frame into a three-by-three grid of frames on the same texture, from an inner
 * rectangle that is given in scaled units. The constructor does all the work: it copies and
 * rescales the bounds, then builds the nine frames. The getters only hand out those frames
 * afterwards.
 */
package rs.lib.gl.atlas;

import app.gl.Texture;
import app.gl.TextureFrame;
import rs.lib.mp.display.Rect2;

public class NineSliceLayout {
	
	private TextureFrame container;
	private Rect2 bounds;
	
	private TextureFrame topLeft;
	private TextureFrame topCenter;
	private TextureFrame topRight;
	private TextureFrame middleLeft;
	private TextureFrame center;
	private TextureFrame middleRight;
	private TextureFrame bottomLeft;
	private TextureFrame bottomCenter;
	private TextureFrame bottomRight;
	
	public NineSliceLayout(TextureFrame container, Rect2 bounds) {
		this.container = container;
		// The bounds are copied first, so rescaling them below leaves the caller's Rect2
		// unchanged.
		this.bounds = new Rect2(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());

		// Bounds arrive in scaled units and are divided back into base-texture units before
		// slicing, so with a scale of 2 an x of 20 becomes 10.
		float hackScale = container.getBaseTexture().getHackScale();
		this.bounds.setX(this.bounds.getX() / hackScale);
		this.bounds.setY(this.bounds.getY() / hackScale);
		this.bounds.setWidth(this.bounds.getWidth() / hackScale);
		this.bounds.setHeight(this.bounds.getHeight() / hackScale);
		
		Rect2 b = container.getSize();
		
		Texture texture = container.getBaseTexture();
		float x = b.getX();
		float y = b.getY();
		float w = b.getWidth();
		float h = b.getHeight();
		
		float ex = this.bounds.getX();
		float ey = this.bounds.getY();
		float ew = this.bounds.getWidth();
		float eh = this.bounds.getHeight();
		// The right column and bottom row take whatever is left of the container. For example,
		// with a 100 by 60 container and bounds of (10, 10, 80, 40), both rw and rh come out as
		// 10. The column offsets from x are then 0, 10 and 90, with widths 10, 80 and 10.
		float rw = w - (ex + ew);
		float rh = h - (ey + eh);
		
		
		// top row
		Rect2 r = new Rect2(x,y, ex ,ey);
		// Each slice is offset from the container's own x and y, so the frames address the right
		// region of the shared atlas texture.
		topLeft = new TextureFrame(texture, r);
		topCenter = new TextureFrame(texture, new Rect2(x + ex,y, ew ,ey));
		topRight = new TextureFrame(texture, new Rect2(x + ex + ew,y, rw ,ey));
		
		// middle row
		middleLeft = new TextureFrame(texture, new Rect2(x,y + ey, ex ,eh));
		center = new TextureFrame(texture, new Rect2(x + ex,y + ey, ew ,eh));
		middleRight = new TextureFrame(texture, new Rect2(x + ex + ew,y + ey, rw ,eh));
		
		// bottom row
		bottomLeft = new TextureFrame(texture, new Rect2(x,y + ey + eh, ex ,rh));
		bottomCenter = new TextureFrame(texture, new Rect2(x + ex,y + ey + eh, ew ,rh));
		bottomRight = new TextureFrame(texture, new Rect2(x + ex + ew,y + ey + eh, rw ,rh));
		
		
	}

	public TextureFrame getBottomCenter() {
		return bottomCenter;
	}

	public TextureFrame getBottomLeft() {
		return bottomLeft;
	}

	public TextureFrame getBottomRight() {
		return bottomRight;
	}

	public TextureFrame getCenter() {
		return center;
	}

	public TextureFrame getMiddleLeft() {
		return middleLeft;
	}

	public TextureFrame getMiddleRight() {
		return middleRight;
	}

	public Rect2 getBounds() {
		return bounds;
	}

	public TextureFrame getContainer() {
		return container;
	}

	public TextureFrame getTopCenter() {
		return topCenter;
	}

	public TextureFrame getTopLeft() {
		return topLeft;
	}

	public TextureFrame getTopRight() {
		return topRight;
	}
	

}
