/*
 * LinearLayout that reads an animation duration from a styleable attribute and loads a fade
 * animation when it is built. It also defines a listener that sets the panel GONE when an
 * animation ends, which removes it from layout. Its SavedState parcels a visibility int on top of
 * the base view state.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Default kept when the attribute is absent.
	 */
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	/**
	 * Stores the visibility alongside the base state; the int must be read in the same order it is
	 * written.
	 */
	static class SavedState extends View.BaseSavedState {
		int visibility;

		/**
		 * Constructor called from {@link #CREATOR}
		 *
		 * @param in
		 */
		private SavedState(Parcel in) {
			// Base state comes first in the parcel, then the visibility int that writeToParcel
			// appends.
			super(in);
			this.visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.visibility);
		}

		//required field that makes Parcelables from a Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleables.SlidingPanel, 0, 0);
		// Index 0 of the SlidingPanel styleable array; falls back to 300.
		duration = a.getInt(0, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Once an animation using this listener finishes, the panel is set GONE so it no longer takes
	 * space.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation anim) {
		}

		public final void onAnimationRepeat(Animation anim) {
		}

		public final void onAnimationEnd(Animation anim) {
			setVisibility(GONE);
		}
	};
}
