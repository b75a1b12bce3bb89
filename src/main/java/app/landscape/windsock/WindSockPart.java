/*
 * Shows a wind sock whose swing follows the model's 2D wind speed and whose colours follow the
 * light. doAttach builds the "Sock" bitmap, positions it and wraps it, together with the content
 * container, in a WindSock. update feeds that WindSock the wind speed and then calls updateLight.
 * If the bitmap cannot be built, windSock stays null, so update and doPlay do nothing.
 */
package app.landscape.windsock;

import app.gl.AnimatedBitmap;
import app.gl.ColorTransformUtil;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;

import yo.lib.gl.effects.windSock.WindSock;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WindSockPart extends LandscapePart {
	private WindSock windSock;
	
	public WindSockPart () {
		super("windSock_mc");
	}
	
	private void update () {
		if(windSock == null) return;
		float wind = stageModel.getWindSpeed2d();
		windSock.setWindSpeed(wind);
		updateLight();
	}
	
	private void updateLight () {
		DisplayObjectContainer c = getContentContainer();
		DisplayObject sock = c.getChildByNameOrNull("sock_mc");
		DisplayObject pole = c.getChildByNameOrNull("pole_mc");
		DisplayObject poleLight = c.getChildByNameOrNull("poleLight_mc");
		DisplayObject grass = c.getChildByNameOrNull("grass_mc");
		
		boolean isDark = stageModel.light.isDarkForHuman();
		
		// The pole lamp clip shows only in darkness. sock_mc, pole_mc and poleLight_mc must exist,
		// while grass_mc is optional.
		poleLight.setVisible(isDark);
		
		float[] colorTransform = getStage().getV();
		stageModel.findColorTransform(colorTransform, 100);
		// sock and pole get the lamp light when it is dark, grass keeps the plain transform
		float[] sockColorTransform = colorTransform;

		// In darkness a fixed RGB lamp tint is multiplied with the air transform. The product
		// tints the lamp and replaces the plain transform for the sock and pole.
		if (isDark) {
			float[] lightRegColorDelta = getStage().getLightColorBuffer();
			ColorMatrix.setFromRgb(lightRegColorDelta, 0xEEFFBB);
			
			float[] airColorDelta = getStage().getAirColorBuffer();
			stageModel.findColorTransform(airColorDelta, 100, "light");
			
			float[] ct = ColorMatrix.multiply(lightRegColorDelta, airColorDelta);
			ColorTransformUtil.applyColorTransform(poleLight, ct);
			sockColorTransform = ct;
		}
		ColorTransformUtil.applyColorTransform(sock, sockColorTransform);
		ColorTransformUtil.applyColorTransform(pole, sockColorTransform);
		
		if(grass != null) ColorTransformUtil.applyColorTransform(grass, colorTransform);
	}

	
	@Override
	protected void doAttach() {
		float scale = getVectorScale();
		AnimatedBitmap sock = (AnimatedBitmap)buildDobForKey("Sock");
		if(sock == null) return;
		// The sock pivots 6 units from its origin on y and is placed at y -112, both scaled by the
		// vector scale.
		float pivotX =  0 * scale;
		float pivotY =  6 * scale;
		float x = 0 * scale;
		float y = - 112 * scale;
		
		sock.setPivotX(pivotX);
		sock.setPivotY(pivotY);
		sock.setX(x);
		sock.setY(y);
		
		DisplayObjectContainer c = getContentContainer();
		
		windSock = new WindSock(c, sock);
		windSock.setPlay(isPlay());

		
		update();
	}

	@Override
	protected void doDetach() {
		if(windSock != null) {
			windSock.dispose();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if (windSock == null) return;
		windSock.setPlay(play);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Weather changes can carry a new wind speed, so they take the full update, which also
		// recolours.
		if(delta.all || delta.weather) {
			update();
		}
		else  if (delta.light) {
			updateLight();
		}
	}

}
