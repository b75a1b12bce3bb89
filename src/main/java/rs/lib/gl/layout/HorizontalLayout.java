/*
 * Arranges display objects in a row. A first pass moves an x cursor by each width plus spacing,
 * floors each position, and leaves gaps for null entries. A second pass sets each y by the
 * alignment mode. A final pass shifts every item right when the row is narrower than the target
 * width. The row runs leftward only when both the instance rtl flag and LocaleStrings.isRtl are
 * set. Setters fire invalidated only when a value actually changes.
 */
package rs.lib.gl.layout;

import android.util.SparseArray;

import app.event.Signal;
import rs.lib.gl.display.DisplayUtil;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleStrings;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class HorizontalLayout implements LayoutAlgorithm {
	/**
	 * While keepSizes is on, holds the width first measured at each list index, so a later null at
	 * that index keeps the same gap.
	 */
	SparseArray<Float> sizeCache = new SparseArray<>();
	float spacing = 0;
	/**
	 * Holds the objects placed in the first pass; it is reused across calls and emptied at the
	 * start and end of layout.
	 */
	private ArrayList<DisplayObject> laidItems = new ArrayList<>();
	public boolean rtl = false;
	private float paddingTop = 0;
	private float paddingBottom = 0;
	private float paddingLeft = 0;
	private float paddingRight = 0;
	/**
	 * Sets vertical placement: 2 centers, 3 bottom-aligns, 4 top-aligns and stretches, and any
	 * other value top-aligns.
	 */
	private int alignment = 1;
	/**
	 * Handles horizontal slack: 7 moves the row to the right edge, 6 centers it, and other values,
	 * including the default 5, leave it in place.
	 */
	private int justify = 5;
    private boolean enabled = true;
	private boolean keepSizes = false;
	private float defaultSize = -1;
	private float maxExtent = -1;
	private int defaultAlign = 6;
	public Signal    invalidated = new Signal();

	@Override
	public LayoutResult layout (ArrayList<DisplayObject> list, LayoutParams params, LayoutResult result) {
        float sign = 1;
        boolean rtl = this.rtl && LocaleStrings.isRtl;
        if (rtl) sign = -1;

		float originX = params != null ? params.x : 0;
		float originY = params != null ? params.y : 0;

		float minWidth = params != null ? params.minWidth : 0;
		float minHeight = params != null ? params.minHeight : 0;

		float maxWidth = params != null ? params.maxWidth : Float.POSITIVE_INFINITY;
		float maxHeight = params != null ? params.maxHeight : Float.POSITIVE_INFINITY;

		float targetWidth = params != null ? params.width : Float.NaN;
		float targetHeight = params != null ? params.height : Float.NaN;


		laidItems.clear();
		float maxItemHeight = enabled ? maxExtent : 0;

		float itemX = originX + paddingLeft * sign;

		int count = list.size();
		for (int k = 0; k < count; k++) {
			DisplayObject child = list.get(k);
			DisplayUtil displayUtil = DisplayUtil.INSTANCE;
			float childWidth = displayUtil.getObjectWidth(child);

			// a null entry only reserves an empty slot
			if (enabled && child == null) {
				float w;
				// The gap is the width cached for this index if one exists, otherwise defaultSize,
				// plus spacing either way.
				if (keepSizes && !Float.isNaN(sizeCache.get(k, Float.NaN))) w = sizeCache.get(k) + spacing;
				else w = defaultSize + spacing;

				itemX += w * sign;
				continue;
			}


			float xF = (float)Math.floor(itemX);

			// In rtl the cursor marks the item's right edge, so the width is subtracted after
			// flooring: with cursor 100 and width 30, the item lands at x 70.
			if (rtl) xF -= childWidth;
			child.setX(xF);

			if (enabled) {
				if (keepSizes) {
					// Only the first measurement per index is stored, and invalidated fires so
					// owners learn that a size was recorded.
					if (Float.isNaN(sizeCache.get(k, Float.NaN))) {
						sizeCache.put(k, childWidth);
						invalidated.dispatch(null);
					}
				} else if (defaultSize >= 0) displayUtil.setObjectWidth(child, defaultSize);
			}

			itemX += (childWidth + spacing) * sign;

			float h = displayUtil.getObjectHeight(child);
			maxItemHeight = Math.max(maxItemHeight, h);

			if (enabled) laidItems.add(child);
		}

        ArrayList<DisplayObject> itemList = enabled ? laidItems : list;

        maxItemHeight = maxItemHeight + paddingTop + paddingBottom;
        // Without a fixed height, the tallest item plus padding is clamped into
        // minHeight..maxHeight, and maxHeight wins if the bounds cross.
        if (Float.isNaN(targetHeight)) targetHeight = Math.min(maxHeight, Math.max(minHeight, maxItemHeight));

        count = itemList.size();
		for (int k = 0; k < count; k++) {
			DisplayObject child = itemList.get(k);
			switch (alignment) {
                case 2: {
                    float align_h = targetHeight;
                    // With targetHeight 50, paddings 5 and 5, and a child 20 tall, align_y is 10
                    // and y is originY plus 15.
                    float align_y = (align_h - paddingTop - paddingBottom - DisplayUtil.INSTANCE.getObjectHeight(child))/2;
                    child.setY((float)Math.floor(originY + paddingTop + align_y));
                    break;
                }
				case 3: {
					child.setY((float)Math.floor(originY + targetHeight - paddingBottom - DisplayUtil.INSTANCE.getObjectHeight(child)));
					break;
				}
				case 4: {
					child.setY((float)Math.floor(paddingTop + originY));
					float align_h = targetHeight - paddingTop - paddingBottom;
					DisplayUtil.INSTANCE.setObjectHeight(child, align_h);
					break;
				}
				default:
					child.setY((float)Math.floor(paddingTop + originY));
					break;
			}

		}

		// Drops the trailing spacing and adds paddingRight, and abs keeps rtl positive. With
		// originX 10, paddings 4 and 6, spacing 2, and widths 30 and 20, itemX ends at 68 and
		// sumWidth is 62, which is 4+30+2+20+6.
		float sumWidth = Math.abs(itemX  - (spacing - paddingRight) * sign - originX);
        if (Float.isNaN(targetWidth)) targetWidth = Math.min(maxWidth, Math.max(minWidth, sumWidth));

		float sumWidthAward = 0;
		// An overflowing row keeps its positions. With target 100 and sum 62, mode 6 adds 19 to
		// each x, in rtl as well.
		if (sumWidth < targetWidth) {
			switch (justify) {
				case 7: {
					sumWidthAward = targetWidth - sumWidth;
					break;
				}
				case 6: {
					sumWidthAward = (targetWidth - sumWidth) / 2;
					break;
				}
			}


			if (sumWidthAward != 0) {
				for (int k = 0; k < count; k++) {
					DisplayObject child = itemList.get(k);
					float x = (float)Math.floor(child.getX() + sumWidthAward);
					child.setX(x);
				}
			}

		}

		laidItems.clear();

		LayoutResult out = result == null ? new LayoutResult() : result;
		out.contentWidth = sumWidth;
		out.contentHeight = alignment == 4 ? targetHeight : maxItemHeight;

		out.width = targetWidth;
		out.height = targetHeight;

		return out;
	}

	public void setSpacing(float value) {
		if (spacing == value) return;
		spacing = value;

        invalidated.dispatch(null);
	}

	public void setJustify(int value) {
		if (justify == value) return;

		justify = value;
        invalidated.dispatch(null);
	}

    /**
     * Each side goes through its own setter, so listeners may get up to four invalidated
     * dispatches.
     */
    public void setPadding(float value) {
        setPaddingLeft(value);
        setPaddingRight(value);
        setPaddingTop(value);
        setPaddingBottom(value);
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

	public void setPaddingRight(float value) {
		if (paddingRight == value) return;
		paddingRight = value;

        invalidated.dispatch(null);
	}

	public void setPaddingTop(float value) {
		if (paddingTop == value) return;
		paddingTop = value;

        invalidated.dispatch(null);
	}

	public void setAlignment(int value) {
		if (alignment == value) return;
		alignment = value;

        invalidated.dispatch(null);
	}

}
