/*
 * Fills its whole area with one colored quad, which is resized to the container's width and height
 * on each validation.
 */
package yo.lib.gl.effects.water.animated;

import app.gl.ColoredQuad;

import rs.lib.gl.display.Container;

public class AnimatedWaterSheet extends Container {
	private ColoredQuad myQuad;

	public AnimatedWaterSheet() {
		myQuad = new ColoredQuad();
		myQuad.setColor(0x7DA8);
		myQuad.name = "body_mc";
		
		addChild(myQuad);
	}
	
	@Override
	protected void doValidate() {
		myQuad.setWidth(getWidth());
		myQuad.setHeight(getHeight());
	}

	public ColoredQuad getQuad() {
		return myQuad;
	}
}
