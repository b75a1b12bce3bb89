/*
 * Paints the sky gradient from SkyModel.getGradient() as stacked ColoredQuads. Each quad blends
 * one gradient point's color into the next, from top to bottom. While the box is on stage, model
 * changes call update(). update() hides the quads under full overcast or hidden content; otherwise
 * it marks the box invalid so doValidate rebuilds the quads.
 */
package yo.lib.gl.stage.sky;

import java.util.ArrayList;

import app.color.gradient.GradientPoint;
import app.gl.ColoredQuad;

import rs.lib.gl.display.Container;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;

import yo.lib.gl.stage.sky.model.SkyModel;

public class SkySheetBox extends Container {
	private final SkyModel mySkyModel;
	private ColoredQuad[] myQuads;
	private DisplayObjectContainer myContainer;
	private EventListener<rs.lib.mp.x.DeltaEvent> onSkyChange = e -> update();

	public SkySheetBox(SkyModel skyModel) {
		this.mySkyModel = skyModel;
		this.myContainer = new DisplayObjectContainer();
		this.addChild(this.myContainer);
		float w = this.getWidth();
		float h = this.getHeight();
		// Quad i-1 spans gradient points i-1 to i, so three quads serve a gradient of at most four
		// points. The sizes set below are only initial, since doValidate resizes each quad.
		this.myQuads = new ColoredQuad[3];

		for (int i = 0; i < 3; ++i) {
			ColoredQuad quad = new ColoredQuad();
			quad.name = "quad_" + i;
			quad.setWidth(w);
			quad.setHeight(h);
			this.myQuads[i] = quad;
			this.myContainer.addChild(quad);
		}

	}

	private void update() {
		// the gradient sheet is hidden when the cloud cover is full
		boolean visible = this.mySkyModel.momentModel.weather.sky.getOvercastLevel() != 1.0F && this.isContentVisible();
		this.myContainer.setVisible(visible);
		if (visible) this.invalidate();
	}

	@Override
	protected void doContentVisible(boolean value) {
		if (!value) return;
		this.update();
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		this.mySkyModel.onChange.addListener(this.onSkyChange);
	}

	@Override
	public void doStageRemoved() {
		this.mySkyModel.onChange.removeListener(this.onSkyChange);
		super.doStageRemoved();
	}

	@Override
	protected void doValidate() {
		float height = this.getHeight();
		ArrayList<GradientPoint> gradient = this.mySkyModel.getGradient();
		int length = gradient.size();
		// The gradient needs at least one point; its first color seeds the top edge of the first
		// quad.
		int lastColor = gradient.get(0).color;
		float lastY = 0.0F;

		for (int i = 1; i < length; ++i) {
			GradientPoint point = gradient.get(i);
			ColoredQuad quad = this.myQuads[i - 1];
			quad.setVisible(true);
			int color = point.color;
			quad.setVertexColor(0, lastColor);
			quad.setVertexColor(1, lastColor);
			quad.setVertexColor(2, color);
			quad.setVertexColor(3, color);
			quad.setX(0.0F);
			quad.setY(lastY);
			quad.setWidth(Math.round(this.getWidth()));
			// Ratios are on a 0–255 scale. Each quad's height is its floored bottom edge minus the
			// running top, so rounding does not accumulate. For example, with height 400 and ratio
			// 128, the edge is floor(200.78) = 200. A following ratio of 255 then gives 400 − 200
			// = 200.
			quad.setHeight(Math.round((float) ((int) Math.floor((double) (point.ratio * height / 255.0F))) - lastY));
			lastY += quad.getHeight();
			lastColor = point.color;
		}

		// Quads past the last used one are hidden. For example, a three-point gradient uses quads
		// 0 and 1 and hides quad 2.
		for (int i = length - 1; i < this.myQuads.length; ++i) {
			this.myQuads[i].setVisible(false);
		}

	}
}
