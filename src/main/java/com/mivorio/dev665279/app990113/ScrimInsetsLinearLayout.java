/*
 * LinearLayout that paints a scrim drawable over the system window insets around its edges, drawn
 * on top of its children. Construction reads the drawable from the first attribute of the
 * styleable, which is the same one the frame layout variant reads. fitSystemWindows copies the
 * insets, enables drawing only if a drawable is set and posts a redraw, and draw then covers the
 * top, bottom, left and right bands. Returning true consumes the insets.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;

    public interface OnInsetsCallback {

    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
        readAttributes(context, attributeSet, defStyleAttribute);
    }

    /**
     * Drawing is disabled here and only re-enabled once insets arrive and a drawable exists.
     */
    private void readAttributes(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        TypedArray a = context.obtainStyledAttributes(attributeSet,
                AppAttrs.Styleables.ScrimInsetsFrameLayout, defStyleAttribute, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(0);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrimDrawable != null) {
                // Paint the scrim over the top, bottom, left and right insets.

                int xOffset = getScrollX();
                int yOffset = getScrollY();
                int saveCount = canvas.save();
                // Shifting by the scroll offset pins the bands to the visible edges.
                canvas.translate(xOffset, yOffset);

                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(width - insets.right, insets.top,
                        width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so a later change to the caller's Rect does not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets an animated or changing drawable invalidate this view; the callback is released on
        // detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
