package com.mivorio.dev665279.app990113;

/** The app's declare-styleable arrays (res/values/attrs.xml) the custom views read. */
final class AppAttrs {
    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
