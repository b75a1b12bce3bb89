/*
 * Stacks display objects top to bottom. A first pass floors each y from a cursor that advances by
 * item height plus spacing, leaving gaps for null entries. A second pass sets each x by the
 * alignment mode. A final pass moves every item down when the column is shorter than the target
 * height. Setters fire invalidated only when the value changes.
 */
package rs.lib.gl.layout;

import android.util.SparseArray;

import app.event.Signal;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class VerticalLayout implements LayoutAlgorithm {
	/**
	 * While keepSizes is on, holds the height measured at each list index, reused as the gap when
	 * that index is null later.
	 */
	SparseArray<Float> sizeCache = new SparseArray<>();
	float spacing = 0;
	float paddingTop = 0;
	/**
	 * Padding on the right side; it narrows the alignment band and adds to the fitted width.
	 */
	float paddingEnd = 0;
	float paddingBottom = 0;
	float paddingLeft = 0;
	/**
	 * Handles vertical slack: 3 moves the column to the bottom, 2 centers it, and other values
	 * leave it at the top.
	 */
	int justify = 1;
	/**
	 * Sets horizontal placement: 5 centers, 6 right-aligns, 7 left-aligns and stretches to the
	 * padded width, and other values left-align.
	 */
	int alignment = 4;
    boolean enabled = true;
	boolean keepSizes = false;
	float initialExtent = -1;
	float defaultSize = -1;
	int defaultAlign = 2;
	private ArrayList<DisplayObject> laidItems = new ArrayList<>();
	public Signal invalidated = new Signal();

	public VerticalLayout() {
	}

	@Override
	public LayoutResult layout (ArrayList<DisplayObject> list, LayoutParams params, LayoutResult result) {
		float originX = params != null ? params.x : 0f;
		float originY = params != null ? params.y : 0f;
		float minWidth = params != null ? params.minWidth : 0f;
		float minHeight = params != null ? params.minHeight : 0f;
		float maxWidth = params != null ? params.maxWidth : Float.POSITIVE_INFINITY;
		float maxHeight = params != null ? params.maxHeight : Float.POSITIVE_INFINITY;
		float targetWidth = params != null ? params.width : Float.NaN;
		float targetHeight = params != null ? params.height : Float.NaN;
		int count;

		laidItems.clear();
		float maxItemWidth = enabled ? initialExtent : 0;
		float itemY = originY + paddingTop;
		count = list.size();
		for (int k = 0; k < count; k++) {
			DisplayObject child = list.get(k);
			// a null entry only reserves an empty slot
			if (enabled && child == null) {
				float h;
				if (keepSizes && !Float.isNaN(sizeCache.get(k, Float.NaN))) h = sizeCache.get(k) + spacing;
				else h = defaultSize + spacing;

				itemY += h;
				continue;
			}
			child.setY((float)Math.floor(itemY));

			if (enabled) {
				if (keepSizes) {
					if (Float.isNaN(sizeCache.get(k, Float.NaN))) {
						sizeCache.put(k, DisplayUtil.INSTANCE.getObjectHeight(child));
						invalidated.dispatch(null);
					}
				} else if (defaultSize >= 0) DisplayUtil.INSTANCE.setObjectHeight(child, defaultSize);
			}

			// Height is read after any defaultSize resize, so without keepSizes a nonnegative
			// defaultSize makes every step defaultSize plus spacing.
			float h = DisplayUtil.INSTANCE.getObjectHeight(child);
			itemY += h + spacing;

			maxItemWidth = Math.max(maxItemWidth, DisplayUtil.INSTANCE.getObjectWidth(child));

			if (enabled) laidItems.add(child);
		}

		ArrayList<DisplayObject> itemList = enabled ? laidItems : list;

        maxItemWidth = maxItemWidth + paddingLeft + paddingEnd;
        if (Float.isNaN(targetWidth)) targetWidth = Math.min(maxWidth, Math.max(minWidth, maxItemWidth));

		count = itemList.size();
		for (int k = 0; k < count; k++) {
			DisplayObject child = itemList.get(k);
			switch (alignment) {
				case 5: {
					float align_w = targetWidth;
					// With targetWidth 100, paddings 4 and 6, and a child 40 wide, align_x is 25
					// and x is originX plus 29.
					float align_x = (align_w - paddingLeft - paddingEnd - DisplayUtil.INSTANCE.getObjectWidth(child))/2;
					child.setX((float)Math.floor(originX + paddingLeft + align_x));
					break;
				}
				case 6: {
					child.setX((float)Math.floor(originX + targetWidth - paddingEnd - DisplayUtil.INSTANCE.getObjectWidth(child)));
					break;
				}
				case 7: {
					child.setX((float)Math.floor(paddingLeft + originX));
					float align_w = targetWidth - paddingLeft - paddingEnd;
					DisplayUtil.INSTANCE.setObjectWidth(child, align_w);
					break;
				}
				default:
					child.setX((float)Math.floor(paddingLeft + originX));
					break;

			}

		}

		// Drops the trailing spacing and adds paddingBottom. With originY 0, paddingTop 4, spacing
		// 2, heights 30 and 20, and paddingBottom 6, itemY ends at 58 and sumHeight is 62.
		float sumHeight = itemY - spacing + paddingBottom - originY;
        if (Float.isNaN(targetHeight)) targetHeight = Math.min(maxHeight, Math.max(minHeight, sumHeight));

		float sumHeightAward = 0;
		// An overflowing column keeps its positions. With target 100 and sum 62, mode 2 shifts
		// each item down by 19.
		if (sumHeight < targetHeight) {
			switch (justify) {
				case 3: {
					sumHeightAward = targetHeight - sumHeight;
					break;
				}
				case 2: {
					sumHeightAward = (targetHeight - sumHeight) / 2;
					break;
				}
			}


			if (sumHeightAward != 0) {
				for (int k = 0; k < count; k++) {
					DisplayObject child = itemList.get(k);
					float y = (float)Math.floor(child.getY() + sumHeightAward);
					child.setY(y);
				}
			}

		}

		laidItems.clear();

		LayoutResult out = result == null ? new LayoutResult() : result;
		// Stretch mode reports the full target width as the content width, since every item was
		// widened to fill it.
		out.contentWidth = alignment == 7 ? targetWidth : maxItemWidth;
		out.contentHeight = sumHeight;

		out.width = targetWidth;
		out.height = targetHeight;

		return out;
	}

	public void setSpacing(float value) {
		if (spacing == value) return;
		spacing = value;

        invalidated.dispatch(null);
    }

	public void setAlignment(int value) {
		if (alignment == value) return;
		alignment = value;

        invalidated.dispatch(null);
    }

	public void setPaddingBottom(float value) {
		if (paddingBottom == value) return;
		paddingBottom = value;

        invalidated.dispatch(null);
	}


	public void setPaddingLeft(float value) {
		if (paddingLeft == value) return;
		paddingLeft = value;

        invalidated.dispatch(null);
	}


	public void setPaddingTop(float value) {
		if (paddingTop == value) return;
		paddingTop = value;

        invalidated.dispatch(null);
	}

	public void setJustify(int value) {
		if (justify == value) return;
		justify = value;

        invalidated.dispatch(null);
	}

}
