/*
 * Fitted text size in px and the top and bottom offsets that place the glyphs in their box;
 * FitTextViewParamsBuilder never sets left.
 */
package yo.widget.clock.measure;

public final class TextLayoutParams {
	public int top;
	public int bottom;
	public int left;
	public int textSize;

	@Override
	public String toString() {
		return "top=" + top + ", bottom=" + bottom + ", left=" + left + ", textSize=" + textSize;
	}
}
