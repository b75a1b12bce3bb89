/*
 * A header button that shows a location title with an optional subtitle, or a single override text
 * instead. An optional geolocation icon sits before the text and an optional search icon at the
 * far edge. The setters only store text and invalidate; doContentLayout later measures the free
 * width, trims or wraps the text and places the children, mirroring positions for right-to-left
 * locales. The text fields are created on the first stage add, so layout and updateColors depend
 * on that having happened.
 */
package yo.app.header;

import rs.lib.gl.button.Button;
import rs.lib.mp.locale.LocaleStrings;
import rs.lib.mp.theme.ThemeBase;
import rs.lib.mp.theme.ViewHost;
import rs.lib.util.CommonUtils;
import app.core.DebugLog;
import app.gl.TextureSprite;
import app.text.field.TextField;

public class HeaderLocationButton extends Button {
	public TextureSprite geoLocationIcon;
	private TextField myTitleField;
	private TextField mySubtitleField;
	private String titleText;
	private String subtitleText;
	private String overrideText;
	public TextureSprite searchIcon;
	private final HeaderView headerView;
	/**
	 * Text width left after padding and icons, stored by each layout; NaN until the first layout
	 * with a non-zero width.
	 */
	public float maxWidth = Float.NaN;

	public HeaderLocationButton(HeaderView view) {
		super(null);
		this.headerView = view;
	}

	/**
	 * Sets the field to one line of source and, if that is wider than effectiveWidth, drops one
	 * trailing character at a time and appends "..." until it fits, giving up after 200 tries. For
	 * example, a title that first fits when cut to 12 characters ends up as those 12 characters
	 * plus "...".
	 */
	private void wrapTextToField(TextField field, String source, float effectiveWidth) {
		if (Float.isNaN(effectiveWidth)) {
			DebugLog.assertAction("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
			return;
		}
        // The max width is set to NaN before measuring, so the comparison below runs on the text
        // exactly as set.
        field.setMaxWidth(Float.NaN);
		field.setText(source);
		if (source == null) {
			DebugLog.assertAction("text is null");
			return;
		}

		if (field.getWidth() > effectiveWidth) {
			String text = source;
			int i = 0;
			while(i < 200 && text.length() != 0) {
				text = text.substring(0, text.length() - 1);
                String s = text + "...";
                field.setText(s);
				if (field.getWidth() <= effectiveWidth) {
					break;
				}
				i++;
			}
			// Reaching 200 means no shortened form fitted, and the last text tried stays in the
			// field.
			if (i == 200) {
				DebugLog.assertAction("HeaderLocationButton.wrapTextToField(), too many iterations.");
			}
		}
	}
	
	public void setSubtitleText(String value) {
		if (CommonUtils.safeEquals(subtitleText, value)) {
			return;
		}
		subtitleText = value;
		invalidate();
	}

	/**
	 * Override text and the title/subtitle pair exclude each other: a non-null override clears
	 * both, and layout then shows the override alone with the subtitle hidden.
	 */
	public void setOverrideText(String value) {
		if (CommonUtils.safeEquals(overrideText, value)) {
			return;
		}
		overrideText = value;
		if (value != null) {
			titleText = null;
			subtitleText = null;
		}
		invalidate();
	}
	
	/**
	 * A non-null title clears the override; setting the title to null leaves the override as it
	 * was.
	 */
	public void setTitleText(String value) {
		if (CommonUtils.safeEquals(titleText, value)) {
			return;
		}
		titleText = value;
		if (value != null) {
			overrideText = null;
		}
		invalidate();
	}
	
	@Override
	protected void doContentLayout() {
		// Nothing is laid out before the button has a width.
		if (getWidth() == 0) {
			return;
		}
		boolean dirX = LocaleStrings.isRtl;
		float scale = getStage().getDisplayController().scale;
		float gap = 8 * scale;
		// Example at scale 1: width 300 and paddingLeft 10 give 290. A 24-wide search icon takes
		// 24 + 2 × 12, leaving 242, and a visible 16-wide geo icon plus the 8 gap leave 218 for
		// the text.
		float width = getWidth() - paddingLeft;
		float margin = 12 * scale;

		if (searchIcon != null) {
			width -= searchIcon.getWidth() + margin * 2;
		}
		TextureSprite geoLocationIcon = this.geoLocationIcon;
		
		if (geoLocationIcon.isVisible()) {
			width -= geoLocationIcon.getWidth();
			width -= gap;
		}
		maxWidth = width;
		// Widths under 10 are only reported; layout continues with the small value.
		if (width < 10) {
			StringBuilder builder = new StringBuilder();
			builder.append("maxWidth=");
			builder.append(width);
			builder.append(", getIconWidth()=");
			builder.append(getWidth());
			builder.append(", gap=");
			builder.append(gap);
			builder.append(", ");
			builder.append("searchIcon=");
			builder.append(searchIcon != null ? searchIcon.getWidth() : "null");
			builder.append(", ");
			builder.append("geoLocationIcon=");
			builder.append(geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft=" + paddingLeft);
			DebugLog.analyticsAssert2("HeaderLocationButton.maxWidth is small", builder.toString());
		}

		float x = paddingLeft;
		
		// For right-to-left text, x runs negative from the origin, so each item is shifted left by
		// its own width before it is placed.
		if (dirX) {
			x = -x;
		}
		float h = getHeight() / 2;
		if (geoLocationIcon.isVisible()) {
			if (dirX) {
				x -= geoLocationIcon.getWidth();
			}
			geoLocationIcon.setX(x);
			if (dirX) {
				x -= gap;
			} else {
				x += geoLocationIcon.getWidth() + gap;
			}
		}
        // In the single-title paths the title gets a width limit and up to two lines. In the
        // subtitle path, wrapTextToField resets the limit to NaN and trims each line with "..."
        // instead.
        myTitleField.setMaxLineCount(2);
		TextField titleField = this.myTitleField;
		TextField subtitleField = this.mySubtitleField;
		if (overrideText != null) {
			titleField.setMaxWidth(width);
			titleField.setText(overrideText);
			subtitleField.setVisible(false);
		}
		else {
			boolean isTwoLines = subtitleText != null;
			subtitleField.setVisible(isTwoLines);
			if (isTwoLines) {
				wrapTextToField(titleField, titleText, maxWidth);
				wrapTextToField(subtitleField, subtitleText, maxWidth);
			}
			else {
				titleField.setMaxWidth(width);
				titleField.setText(titleText);
			}
		}
		
		if (dirX) {
			x -= titleField.getWidth();
		}
		titleField.setX(x);
		// With a subtitle, the title starts gap from the top and the subtitle sits 4 × scale below
		// it; without one, the title is centred vertically.
		if (subtitleField.isVisible()) {
			float y = gap;
            titleField.setY(y);
			y += titleField.getHeight();
            y += 4 * scale;
            subtitleField.setY(y);
            subtitleField.setX(x);
			if (geoLocationIcon.isVisible()) {
				float y2 = titleField.getY() + titleField.getHeight() / 2 - geoLocationIcon.getHeight() / 2;
				geoLocationIcon.setY(y2);
			}
		}
		else {
            titleField.setY(h - titleField.getHeight() / 2);
        }

		// The geo icon is finally centred on the title's first line, so a two-line title keeps the
		// icon beside its top line.
		if (this.geoLocationIcon != null) {
			int firstLine = titleField.getGlyphCache().getLineHeight();
			float y2 = titleField.getY() + firstLine / 2 - geoLocationIcon.getHeight() / 2;
            this.geoLocationIcon.setY(y2);
		}
		// The search icon sits margin in from the far edge, at width − iconWidth − margin, or at
		// −width + margin for right-to-left, and is centred vertically.
		if (searchIcon != null) {
			float x2 = getWidth() - searchIcon.getWidth() - margin;
			searchIcon.setX(dirX ? -getWidth() + margin : x2);
			searchIcon.setY(h - searchIcon.getHeight() / 2);
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		if (myTitleField == null) {
			ThemeBase theme = getStage().getDisplayController().getTheme();
			myTitleField = new TextField(theme.getMediumFontStyle());
			addChild(myTitleField);
			mySubtitleField = new TextField(theme.getSmallFontStyle());
			addChild(mySubtitleField);
			mySubtitleField.setVisible(false);
		}
	}
	
	/**
	 * Reads "color" and "alpha" from the stage's display controller and applies them to both text
	 * fields, so it needs the stage and the fields made in doStageAdded.
	 */
	public void updateColors() {
		ViewHost view = getStage().getDisplayController();
		int color = view.getInt("color");
		float alpha = view.getFloat("alpha");
		TextField titleField = this.myTitleField;
		titleField.setColor(color);
		titleField.setAlpha(alpha);
		
		TextField subtitleField = mySubtitleField;
		subtitleField.setColor(color);
		subtitleField.setAlpha(alpha);
	}
}
