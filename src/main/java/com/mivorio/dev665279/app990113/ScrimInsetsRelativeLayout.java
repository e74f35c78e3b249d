/*
 * RelativeLayout that draws a scrim drawable over the system window insets on all four edges,
 * above its children. The drawable is read from the first attribute of the shared scrim styleable
 * at construction. fitSystemWindows keeps a copy of the insets, enables drawing only when a
 * drawable is set and posts an invalidate, after which draw paints four bands; returning true
 * consumes the insets.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;
    private Drawable scrimDrawable;

    public interface OnInsetsCallback {

    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        super(context, attributeSet, defStyleAttribute);
        readAttributes(context, attributeSet, defStyleAttribute);
    }

    /**
     * Drawing starts disabled; fitSystemWindows turns it on once it has insets and a drawable.
     */
    private void readAttributes(Context context, AttributeSet attributeSet, int defStyleAttribute) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, AppAttrs.Styleables.ScrimInsetsFrameLayout, defStyleAttribute, 0);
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
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            // The translation by scroll offset keeps the scrim on the view's visible edges while
            // content scrolls.
            canvas.translate(scrollX, scrollY);
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(width - insets.right, insets.top, width,
                             height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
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
        // The callback lets drawable changes invalidate this view; it is dropped on detach.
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
