/*
 * A RecyclerView that removes its adapter each time it is detached from its window; its three
 * constructors just forward to RecyclerView.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach; true makes RecyclerView also remove and recycle
        // the current child views.
        swapAdapter(null, true);
    }
}
