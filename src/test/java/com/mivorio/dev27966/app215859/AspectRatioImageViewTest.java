/*
 * Robolectric tests that measure AspectRatioImageView with a 200×100 drawable under different
 * aspect modes, with an optional container ratio. view builds the view from attributes, and
 * measure gives it an exact width and an at-most height, so each expected size can be worked out
 * from the 2:1 drawable.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static AspectRatioImageView view(String mode, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        // A null mode leaves the attribute out, so the view measures as a plain ImageView.
        if (mode != null) attrs.addAttribute(R.attr.aspectMode, mode);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio);
            // The width ratio is read against a container, which is the view with the content id.
            attrs.addAttribute(R.attr.sizeContainer, "@android:id/content");
        }
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        // Every view starts with a 200×100 intrinsic size, a width-to-height ratio of 2.
        v.setImageDrawable(sized(200, 100));
        return v;
    }

    private static Drawable sized(int w, int h) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        return d;
    }

    private static void measure(AspectRatioImageView v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView v = view("heightFromWidth", null);
        // An exact width of 300 gives a height of 300 × 100 / 200 = 150.
        measure(v, 300, 1000);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AspectRatioImageView v = view("widthFromHeight", null);
        // An exact height of 50 gives a width of 50 × 200 / 100 = 100.
        v.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, v.getMeasuredWidth());
        assertEquals(50, v.getMeasuredHeight());
    }

    @Test
    public void bothFitInsideTheSmallerScale() {
        AspectRatioImageView v = view("heightFromWidth|widthFromHeight", null);
        // In a 300×300 box, width allows a scale of 1.5 and height a scale of 3, so the smaller
        // one wins: 300×150.
        measure(v, 300, 300);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void containerCapsTheAvailableWidth() {
        AspectRatioImageView v = view("heightFromWidth", "0.5");
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        container.setId(android.R.id.content);
        container.addView(v, new FrameLayout.LayoutParams(400, 400));
        container.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The container is 400 wide and the ratio 0.5, so the width is 200 and the height is 200 ×
        // 100 / 200 = 100.
        measure(v, 400, 1000);
        assertEquals(100, v.getMeasuredHeight());
    }

    @Test
    public void noModeOrNoIntrinsicSizeMeasuresAsImageView() {
        AspectRatioImageView plain = view(null, null);
        measure(plain, 300, 1000);
        // Without a mode the height is the drawable's own 100, within the at-most 1000.
        assertEquals(100, plain.getMeasuredHeight());

        AspectRatioImageView unsized = view("heightFromWidth", null);
        // A ColorDrawable has no intrinsic size, so no ratio applies and the exact height of 80
        // stays.
        unsized.setImageDrawable(new ColorDrawable(0xff000000));
        unsized.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(80, unsized.getMeasuredHeight());
    }
}
