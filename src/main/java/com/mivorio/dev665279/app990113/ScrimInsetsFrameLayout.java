/*
 * FrameLayout that stores the system window insets it receives and paints a scrim drawable over
 * the four edge bands after its children are drawn. The drawable comes from the first attribute of
 * the styleable read at construction. fitSystemWindows stores a copy of the insets, turns drawing
 * on only when a drawable exists and requests a redraw; draw then fills the top, bottom, left and
 * right bands. Returning true consumes the insets, so children do not receive them.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
        readAttributes(context, attributeSet, defStyleAttribute);
    }

    /**
     * Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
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

    /**
     * Example: at 1080x1920 with insets top 75 and bottom 144, the top band spans y 0 to 75 and
     * the bottom band y 1776 to 1920. The side bands run only from 75 to 1776, so the corners are
     * not painted twice.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int insetWidth = getWidth();
        int insetHeight = getHeight();
        if (insets != null) {
            if (scrimDrawable != null) {
                // Paint the scrim over the top, bottom, left and right insets.

                int saveCount = canvas.save();
                // Offsetting by the scroll position keeps the bands fixed to the view's edges
                // rather than moving with scrolled content.
                canvas.translate(getScrollX(), getScrollY());

                scrimBounds.set(0, 0, insetWidth, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, insetHeight - insets.bottom, insetWidth, insetHeight);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, insets.top, insets.left, insetHeight - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(insetWidth - insets.right, insets.top,
                        insetWidth, insetHeight - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        insets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view when it changes; the callback is cleared on
            // detach so the drawable holds no reference to a detached view.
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
