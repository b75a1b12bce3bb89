/*
 * Draws a texture cut into a 3x3 grid and stretches it to any width and height. The four corners
 * keep their size, the edge pieces stretch along one axis, and the center piece stretches along
 * both. The constructor builds the nine sprites from a NineSliceLayout and pre-scales the
 * container size and the stretchable rectangle by `scale`. `layout()` runs through the
 * SizeableImage setters and places and scales the pieces for the current width and height. The
 * reset methods swap a corner for a copy of the center texture at the corner's original size.
 */
package rs.lib.gl.display;

import app.gl.TextureFrame;
import app.gl.TextureSprite;
import rs.lib.gl.atlas.NineSliceLayout;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rect2;

public class NineSliceImage extends SizeableImage {
	private float scale = 1;
	private DisplayObjectContainer topLeft;
	private DisplayObjectContainer topCenter;
	private DisplayObjectContainer topRight;
	private DisplayObjectContainer middleLeft;
	private DisplayObjectContainer middleCenter;
	private DisplayObjectContainer middleRight;
	private DisplayObjectContainer bottomLeft;
	private DisplayObjectContainer bottomCenter;
	private DisplayObjectContainer bottomRight;
	/**
	 * Size of the whole layout container multiplied by `scale`; together with sliceRect it gives
	 * the fixed border sizes.
	 */
	private float scaledWidth;
	private float scaledHeight;
	/**
	 * The stretchable middle rectangle of the layout in scaled units; its x and y are also the
	 * left and top border sizes.
	 */
	private Rect2 sliceRect;
	
	public NineSliceImage(NineSliceLayout layout) {
		this(layout, 1);
	}
	
	@Override
	protected void layout() {
		Rect2 r = sliceRect;
		// w2 is the target width minus both fixed borders, so sx is how much the middle column
		// must stretch. Example with scale 1, container 30x30 and sliceRect (10,10,10,10): width
		// 100 gives w2 = 100 - 20 = 80, sx = 8, and rightWidth = 30 - 20 = 10, so the right column
		// starts at x = 90.
		float w2 = width - (scaledWidth - r.getWidth());
		float h2 = height - (scaledHeight - r.getHeight());
		float sx = w2 / r.getWidth();
		float sy = h2 / r.getHeight();
		float rightWidth = scaledWidth - (r.getX() + r.getWidth());
		topLeft.setScaleX(scale * 1);
		topLeft.setScaleY(scale * 1);
		topCenter.setX(r.getX());
		topCenter.setScaleX(scale * sx);
		topCenter.setScaleY(scale * 1);
		topRight.setX(width - rightWidth);
		topRight.setScaleX(scale * 1);
		topRight.setScaleY(scale * 1);
		middleLeft.setY(r.getY());
		middleLeft.setScaleX(scale * 1);
		middleLeft.setScaleY(scale * sy);
		middleCenter.setX(r.getX());
		middleCenter.setY(r.getY());
		middleCenter.setScaleX(scale * sx);
		middleCenter.setScaleY(scale * sy);
		middleRight.setX(width - rightWidth);
		middleRight.setY(r.getY());
		middleRight.setScaleX(scale * 1);
		middleRight.setScaleY(scale * sy);
		// The top of the bottom row is the height minus the scaled bottom border. With the example
		// numbers and height 50, y = 50 - (30 - 20) = 40.
		float y = height - (scaledHeight - (r.getY() + r.getHeight()));
		bottomLeft.setX(0);
		bottomLeft.setY(y);
		bottomLeft.setScaleX(scale * 1);
		bottomLeft.setScaleY(scale * 1);
		bottomCenter.setY(y);
		bottomCenter.setX(r.getX());
		bottomCenter.setScaleX(scale * sx);
		bottomCenter.setScaleY(scale * 1);
		bottomRight.setX(width - rightWidth);
		bottomRight.setY(y);
		bottomRight.setScaleX(scale * 1);
		bottomRight.setScaleY(scale * 1);
	}
	
	/**
	 * The three reset methods each remove the named corner and put in its place a sprite of the
	 * middleCenter texture, sized to the old corner texture's size. The new sprite is appended as
	 * the last child. Its position and scale are applied only on the next layout() pass. Every
	 * piece involved must be a TextureSprite or the casts throw.
	 */
	public void resetBottomLeft() {
		TextureFrame src = ((TextureSprite)bottomLeft).getTexture();
		Rect2 size = src.getSize();
		removeChild(bottomLeft);
		
		src = ((TextureSprite)middleCenter).getTexture();
		TextureSprite bm = new TextureSprite(src);
		bm.setSize(size.getWidth(), size.getHeight());
		bottomLeft = bm;
		addChild(bottomLeft);
	}
	
	public void resetTopLeft() {
		TextureFrame src = ((TextureSprite)topLeft).getTexture();
		Rect2 size = src.getSize();
		removeChild(topLeft);
		
		src = ((TextureSprite)middleCenter).getTexture();
		TextureSprite bm = new TextureSprite(src);
		bm.setSize(size.getWidth(), size.getHeight());
		topLeft = bm;
		addChild(topLeft);
	}
	
	public void resetTopRight() {
		TextureFrame src = ((TextureSprite)topRight).getTexture();
		Rect2 size = src.getSize();
		removeChild(topRight);
		
		src = ((TextureSprite)middleCenter).getTexture();
		TextureSprite bm = new TextureSprite(src);
		bm.setSize(size.getWidth(), size.getHeight());
		topRight = bm;
		addChild(topRight);
	}
	
	/**
	 * Does not call layout(), so the pieces stay unpositioned until a width or height is set
	 * through SizeableImage.
	 */
	public NineSliceImage(NineSliceLayout layout, float scale) {
		
		this.scale = scale;
		
		topLeft = new TextureSprite(layout.getTopLeft());
		topCenter = new TextureSprite(layout.getTopCenter());
		topRight = new TextureSprite(layout.getTopRight());
		
		middleLeft = new TextureSprite(layout.getMiddleLeft());
		middleCenter = new TextureSprite(layout.getCenter());
		middleCenter.name = "middleCenter";
		middleRight = new TextureSprite(layout.getMiddleRight());
		
		bottomLeft = new TextureSprite(layout.getBottomLeft());
		bottomCenter = new TextureSprite(layout.getBottomCenter());
		bottomRight = new TextureSprite(layout.getBottomRight());
		
		Rect2 size = layout.getContainer().getSize();
		scaledWidth = size.getWidth() * scale;
		scaledHeight = size.getHeight() * scale;
		
		addChild(topLeft);
		addChild(topCenter);
		addChild(topRight);
		addChild(middleLeft);
		addChild(middleCenter);
		addChild(middleRight);
		addChild(bottomLeft);
		addChild(bottomCenter);
		addChild(bottomRight);
		
		Rect2 bounds = layout.getBounds();
		sliceRect = new Rect2(bounds.getX() * scale, bounds.getY() * scale, bounds.getWidth() * scale, bounds.getHeight() * scale);
	}
}
