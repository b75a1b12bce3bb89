/*
 * Shows the location name as a label on a water tower that carries a garland. On attach a text
 * field is added. update splits the name onto at most two lines, picks a font scale from the
 * widest line and centres the label on a fixed point. It then applies distance-1200 colour
 * transforms to the body, label and optional snow.
 */
package app.landscape.halloween;

import java.util.ArrayList;

import rs.lib.mp.cache.FontSpec;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.w.ColorMatrix;

import app.text.field.TextField;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterTowerPart extends LandscapePart {
	private DisplayObject body;
    private TextField label;
    private DisplayObject snow;
    /**
     * Shared buffer, reused in turn for the body, label and snow transforms.
     */
    private float[] colorTransform;

    public WaterTowerPart () {
        super("waterTower");
        GarlandPart garland = new GarlandPart("garland");
        garland.setDistance(1200f);
        garland.setStyle(4);
        garland.frameFraction = 0.5f;
        add(garland);
        colorTransform = ColorMatrix.identity();
    }

    private void update ()
	{
		String text = stageModel.getLocation().getInfo().getNameOrServerName();
		// A missing name is shown as empty text.
		if (text == null) text = "";
		label.setText(text);
		float styleFontSize = label.getStyle().getSize();
		float vectorScale = getVectorScale();
		float desiredFontSize = 12f * vectorScale; 
		// Scale that maps the style's font size to 12 layout units times the vector scale.
		float fontScale = desiredFontSize / styleFontSize;
		label.setText(text);
		label.setScaleX(fontScale);
		label.setScaleY(fontScale);
		int w = (int)(label.getWidth() * fontScale);
		ArrayList<String> a = new ArrayList<String>();

		// first try with " "
		int m = text.indexOf(" ");
		// The name is split at the first space, which is dropped, so 'Los Angeles' becomes 'Los'
		// and 'Angeles'. Otherwise it is split after the first hyphen, which stays on the first
		// line. Otherwise a wide single word is cut at half its length.
		if (m != -1)
		{
			a.add(text.substring(0, m));
			a.add(text.substring(m + 1)); 
		}
		else
		{
			m = text.indexOf("-");
			if (m != -1)
			{
				a.add(text.substring(0, m + 1));
				a.add(text.substring(m + 1)); 
			}
			else
			{
				if (w * fontScale > 62 * vectorScale)
				{
					m = (int)(text.length() / 2f);
					a.add(text.substring(0, m));
					a.add(text.substring(m));
				}
				else
				{
					a.add(text);
				}
			}
		}
		
		String finalText = "";
		int maxWidth = 0;
		// Joins the parts with newlines, while measuring each part on its own to find the widest.
		for (int i = 0; i < a.size(); i++)
		{
			String s = a.get(i);
			if (i != 0) finalText += "\n";
			label.setText(s);
			w = (int)(label.getWidth() * fontScale);
			if (w > maxWidth) maxWidth = w;
			finalText += s;
		}
		
		// Wider lines get smaller sizes, and each later test overrides the earlier ones. At
		// vectorScale 1, a width of 55 gives size 10, so the scale shrinks by 10/14.
		int fontSize = 14;
		if (maxWidth > 36 * vectorScale) fontSize = 12;
		if (maxWidth > 50 * vectorScale) fontSize = 10;
		if (maxWidth > 60 * vectorScale) fontSize = 8;
		if (maxWidth > 120 * vectorScale) fontSize = 4;
		fontScale = fontScale * fontSize / 14f;
		label.setScaleX(fontScale);
		label.setScaleY(fontScale);
		float x = getVectorScale() * 40;
		float y = getVectorScale() * 43;
		label.setText(finalText);
		// Centres the scaled label on (40, 43) in layout units.
		label.setX(x - label.getWidth() * fontScale/2);
		label.setY(y - label.getHeight() * fontScale/2);
        updateLight();
	}

private void updateLight ()		{
    stageModel.findColorTransform(colorTransform, 1200f);
		body.setColorTransform(colorTransform);
        stageModel.findColorTransform(colorTransform, 1200f);

		float[] t = label.requestColorTransform();
		// Clears the label's RGB offset before multiplying in the distance transform, and the
		// label is drawn at 40% opacity.
		ColorMatrix.setOffsetRgb(t, 0);
		ColorMatrix.multiply(t, colorTransform);
		label.applyColorTransform();
		label.setAlpha(0.4f);

        if (snow != null)
        {
            stageModel.findColorTransform(colorTransform, 1200f, "snow");
            snow.setColorTransform(colorTransform);
        }
	}

	@Override
	protected void doAttach () {
		DisplayObjectContainer content = getContentContainer();
		body = (DisplayObject)content.getChildByNameOrNull("body");
        snow = content.getChildByNameOrNull("snow");
		FontSpec mediumFontStyle = getYostage().mediumFontStyle;
		label = new TextField(mediumFontStyle);
		label.name = "label";
		label.setColor(0);
		label.setFiltering(1);
		getContentContainer().addChild(label);
		update();
	}

	@Override
	protected void doDetach () {
		getContentContainer().removeChild(label);
	}
	

	
	@Override
	protected void doStageModelChange (YoStageModelDelta dm) {
		if (dm.all)
		{
			update();
		}
		else if (dm.light)
		{
			updateLight();
		}
	}
}
