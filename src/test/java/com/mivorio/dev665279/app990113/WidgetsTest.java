/*
 * Builds each custom widget straight from a Robolectric attribute set, puts it in a bare Activity
 * or lays it out by hand, then checks what it drew, its fields or its state. Private fields are
 * read or replaced with ReflectionHelpers. show() sets a view as content at a given width and
 * idles the main looper so layout has run before any assertion. Rows is a fixed adapter whose
 * holders implement DividerProvider, letting the divider tests choose which row asks.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/** Each widget built from XML attributes (as the inflater does), and Glide's start with the module. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * One attribute whose value is written as it would appear in layout XML.
     */
    private static AttributeSet attrs(int attr, String value) {
        return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
    }

    private void show(View view, int width) {
        // The width is fixed and the height wraps.
        activity.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrimLayoutsPaintTheScrimOverTheInsetsOnly() {
        AttributeSet red = attrs(R.attr.insetForeground, "#ffff0000");
        for (ViewGroup scrim : new ViewGroup[] {new ScrimInsetsFrameLayout(activity, red),
                new ScrimInsetsLinearLayout(activity, red), new ScrimInsetsRelativeLayout(activity, red)}) {
            FrameLayout parent = new FrameLayout(activity);
            parent.addView(scrim, 40, 40);
            // Insets go in before measure and draw so the scrim knows them when it paints.
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 10, 0, 5)).build());
            parent.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 40, 40);
            // A canvas without a bitmap; the shadow only records the rects drawn on it.
            Canvas canvas = new Canvas();
            parent.draw(canvas);
            // The red strips drawn, left to right: top, bottom and the two empty sides
            StringBuilder strips = new StringBuilder();
            for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
                ShadowCanvas.RectPaintHistoryEvent strip = shadowOf(canvas).getDrawnRect(i);
                // Only red paint counts, since other rects may also be drawn.
                if (strip.paint.getColor() == Color.RED) {
                    strips.append(strip.rect.toShortString());
                }
            }
            // With a top inset of 10 and a bottom of 5 on a 40 by 40 view: top [0,0][40,10],
            // bottom [0,35][40,40], then zero-width side strips from 10 to 35 at x 0 and x 40,
            // since the side insets are 0.
            assertEquals(scrim.getClass().getSimpleName(), "[0.0,0.0][40.0,10.0][0.0,35.0][40.0,40.0][0.0,10.0][0.0,35.0][40.0,10.0][40.0,35.0]", strips.toString());
        }
    }

    @Test
    public void slidingPanelTakesItsDurationFromXml() {
        assertEquals(120, (int) ReflectionHelpers.getField(
                new SlidingPanel(activity, attrs(R.attr.duration, "120")), "duration"));
        // An empty attribute set falls back to 300.
        assertEquals(300, (int) ReflectionHelpers.getField(
                new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));
    }

    @Test
    public void tintFollowsTheDrawableState() {
        TintableImageView image = new TintableImageView(activity,
                attrs(R.attr.tint, "@color/abc_primary_text_material_light"));
        // Same colour list the attribute names, read back to compute the expected colours.
        ColorStateList tint = activity.getColorStateList(R.color.abc_primary_text_material_light);
        int enabled = tint.getColorForState(image.getDrawableState(), 0);
        // The filter uses SRC_IN with the colour for the current drawable state.
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        image.setEnabled(false);
        int disabled = tint.getColorForState(image.getDrawableState(), 0);
        // Makes sure disabling picks a different colour, otherwise the next check would prove
        // nothing.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    @Test
    public void marqueeTitleKeepsItsFocusWhenTheWindowOrViewLosesIt() {
        ScrollingTextView title = new ScrollingTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.singleLine, "true")
                .addAttribute(android.R.attr.ellipsize, "marquee").build());
        show(title, 20);
        title.setPressed(true);
        // A view that takes a focus loss drops its pressed state; the title takes none.
        title.onWindowFocusChanged(false);
        title.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertTrue(title.isFocused());
        assertTrue(title.isPressed());
    }

    @Test
    public void listDropsItsAdapterWhenDetached() {
        RecyclerView list = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        list.setLayoutManager(new LinearLayoutManager(activity));
        // -1 matches no position, so no row asks for a divider.
        list.setAdapter(new Rows(3, -1));
        show(list, 100);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void dividerIsDrawnBeforeTheRowThatAsks() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Four rows, and position 2 asks for a divider.
        list.setAdapter(new Rows(4, 2));
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        list.addItemDecoration(decoration);
        show(list, 100);
        // Drawing the list runs the decoration's draw, which sets the divider bounds.
        list.draw(new Canvas(Bitmap.createBitmap(100, list.getHeight(), Bitmap.Config.ARGB_8888)));
        Drawable divider = ReflectionHelpers.getField(decoration, "divider");
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        View asking = list.getChildAt(2);
        // Only the asking row is pushed down, by the divider height plus material_padding.
        assertEquals(divider.getIntrinsicHeight() + padding, asking.getTop() - list.getChildAt(1).getBottom());
        // The last divider drawn is the asking row's: rows 1 and 3 drew none.
        assertEquals(asking.getTop(), divider.getBounds().top);

        // Across a horizontal list the divider is as wide as the drawable and the space kept for it.
        RecyclerView across = new RecyclerView(activity);
        across.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        across.setAdapter(new Rows(4, 2));
        decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.HORIZONTAL);
        GradientDrawable bar = new GradientDrawable();
        bar.setSize(3, 7);
        // A 3 by 7 drawable replaces the divider so its width is known.
        ReflectionHelpers.setField(decoration, "divider", bar);
        across.addItemDecoration(decoration);
        show(across, 400);
        across.draw(new Canvas(Bitmap.createBitmap(400, across.getHeight(), Bitmap.Config.ARGB_8888)));
        asking = across.getChildAt(2);
        // The gap before the asking row is 3 plus the padding.
        assertEquals(3 + padding, asking.getLeft() - across.getChildAt(1).getRight());
        assertEquals(asking.getLeft(), bar.getBounds().left);
        assertEquals(3, bar.getBounds().width());
    }

    @Test
    public void glideStartsWithTheManifestModule() {
        // Glide.get builds the instance on first call; its decode format is read through
        // ReflectionHelpers.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    /** Rows of plain text; the row at dividerRow asks for a divider. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * dividerRow is compared with each bound position; any value outside 0 to count - 1 means
         * none asks.
         */
        private final int count, dividerRow;

        Rows(int count, int dividerRow) {
            this.count = count;
            this.dividerRow = dividerRow;
        }

        /**
         * The decoration asks each holder through isDividerEnabled.
         */
        static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
            boolean divided;

            Row(View view) {
                super(view);
            }

            public boolean isDividerEnabled() {
                return divided;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            TextView text = new TextView(parent.getContext());
            // Fixed 20 by 20 rows keep the positions predictable; four fit across the 400-wide
            // list.
            text.setLayoutParams(new RecyclerView.LayoutParams(20, 20));
            return new Row(text);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Row) holder).divided = position == dividerRow;
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
