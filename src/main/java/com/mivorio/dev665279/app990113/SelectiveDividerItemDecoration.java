/*
 * Adds spacing and optional divider drawables between items of a linear RecyclerView, and each
 * view holder can decide whether a divider sits before it. getItemOffsets reserves the space: an
 * extra offset before the first counted item and after the last one, plus padding and the
 * divider's thickness when shouldDivide allows it. onDraw then paints the divider into that
 * leading space for each attached child after the first. Both methods use the orientation fixed in
 * the constructor and ask shouldDivide the same question, so drawn dividers line up with reserved
 * space.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * Theme's android:listDivider drawable; its intrinsic height (vertical) or width (horizontal)
	 * is the divider thickness.
	 */
	private Drawable divider;
	private int orientation;
	/**
	 * Set true in the constructor, which moves the leading extra offset from position 0 to
	 * position 1.
	 */
	private boolean skipFirstItem;
	/**
	 * Answer given for view holders that don't implement DividerProvider.
	 */
	private boolean showDividerByDefault;
	/**
	 * Both offset and padding start as the material_padding dimension in pixels.
	 */
	private int offset;
	private int padding;

	/**
	 * This is a class definition that contains the method used to enable and disable
	 * dividers for certain view holders. (Implemented by ViewHolders)
	 */
	public interface DividerProvider {
		/**
		 * A method used to enable a divider on this view.
		 * @return boolean whether or not this view holder has a divider enabled.
		 */
		public boolean isDividerEnabled();
	}

	/**
	 * Constructs a new divider decoration.
	 * <p>The following attributes can be used in the theme:
	 * <ul>
	 * <li><code>android:listDivider</code>&#8212; a drawable to be the divider</li>
	 * </ul>
	 * </p>
	 *
	 * @param context The application context. Used to access the theme attributes.
	 */
	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager orientations are accepted; any other value throws
		// before the field is assigned.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		skipFirstItem = true;

		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		offset = padding;
	}

	/**
	 * A holder implementing DividerProvider decides for itself; every other holder gets
	 * showDividerByDefault.
	 */
	private boolean shouldDivide(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof DividerProvider) {
			return ((DividerProvider)holder).isDividerEnabled();
		}
		return showDividerByDefault;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
							   RecyclerView.State state) {
		int itemPosition = parent.getChildLayoutPosition(view);
		int offsetTop = 0;
		int offsetBottom = 0;
		int size = parent.getAdapter().getItemCount();
		// Example with 5 items: position 1 gets offset on top and position 4 gets offset at the
		// bottom. Because of the else-if, with only 2 items position 1 gets the top offset and no
		// bottom offset.
		if (itemPosition == (skipFirstItem ? 1 : 0)) {
			offsetTop = offset;
		}
		else if (itemPosition == size - 1) {
			offsetBottom = offset;
		}
		// Position 0 never reserves divider space, so its rect carries only the offsets above.
		if (itemPosition > 0) {
			if (shouldDivide(view, parent)) {
				offsetTop += padding;

				if (orientation == LinearLayoutManager.VERTICAL) {
					// Example: divider height 1 and padding 16 at position 1 give offsetTop 16 +
					// 16 = 32 and a top inset of 33.
					int height = divider.getIntrinsicHeight();
					outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
					outRect.set(0, height + offsetTop, 0, offsetBottom);
				} else {
					int width = divider.getIntrinsicWidth();
					outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
					outRect.set(width + offsetTop, 0, offsetBottom, 0);
				}

				// Returns so the plain-offset branch below doesn't overwrite the divider rect.
				return;
			}
		}

		if (orientation == LinearLayoutManager.VERTICAL) {
			outRect.set(0, offsetTop, 0, offsetBottom);
		} else {
			outRect.set(offsetTop, 0, offsetBottom, 0);
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left, right, top, bottom, size;

		if (orientation == LinearLayoutManager.VERTICAL) {
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();

			size = parent.getChildCount();
			View child;
			RecyclerView.LayoutParams params;
			// Starts at child index 1, so the first attached view gets no divider drawn, whatever
			// its adapter position.
			for (int i = 1; i < size; i++) {
				child = parent.getChildAt(i);
				if (shouldDivide(child, parent)) {
					params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// The divider starts at the child's top edge, moved out past its top margin
					// and along its rounded translationY, so it follows items while they animate.
					top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
					// It spans the parent's width inside its padding and is as thick as the
					// drawable's intrinsic height.
					bottom = top + divider.getIntrinsicHeight();
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();

			size = parent.getChildCount();
			View child;
			RecyclerView.LayoutParams params;
			for (int i = 1; i < size; i++) {
				child = parent.getChildAt(i);
				if (shouldDivide(child, parent)) {
					params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Horizontal case: the same placement on the left edge, using leftMargin and
					// translationX.
					left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
					right = left + divider.getIntrinsicWidth();
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}
