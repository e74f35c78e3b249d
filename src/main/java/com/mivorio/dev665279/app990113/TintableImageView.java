/*
 * Reads a tint from a styleable attribute, either as a color resource id or as an inline color,
 * and applies the color that matches the current drawable state as a color filter.
 * drawableStateChanged reapplies it when the list is stateful, so pressed and selected colors
 * follow the view's state. setTint replaces both the list and the mode at runtime, and a null list
 * clears the filter.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A class derived from {@link ImageView} that tints its drawable with a color state list
 * by applying a color filter.
 */
public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode =  PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		loadTintAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		loadTintAttributes(context, attrs, defStyleAttr);
	}

	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Without a context nothing is read and tintList stays null.
		if (context == null) {
			return;
		}
		final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
				AppAttrs.Styleables.TintableImageView, defStyle, 0);
		try {
			int id = a.getResourceId(0, 0);
			// A resource id is resolved through AppCompatResources, which also inflates
			// color-state-list XML on older platforms; otherwise the inline value is read
			// directly.
			tintList = id != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, id) : a.getColorStateList(0);

			applyTint();
		}
		catch (Resources.NotFoundException ex) {
		}
		finally {
			a.recycle();
		}
	}

	private void applyTint() {
		if (tintList != null) {
			// Falls back to color 0 when no entry matches the current state.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	/**
	 * Use this to set the tint color list and mode of this ImageView
	 *
	 * @param tint
	 * @param mode
	 */
	public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
		tintList = tint;
		tintMode = mode;

		if (tintList != null) {
			// Goes to super directly, then invalidates so the new color is drawn.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Only stateful lists can change color with state, so others skip reapplying.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
