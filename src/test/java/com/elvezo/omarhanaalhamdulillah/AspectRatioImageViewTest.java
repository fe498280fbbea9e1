/*
 * Checks how AspectRatioImageView measures a 200x100 drawable under different maintain-ratio
 * flags, with and without a 400x300 ancestor whose id matches its referenceView attribute. A
 * helper builds the view from an attribute set and nests it two frames deep. It then measures the
 * view with the given specs and returns its size as "WxH"; the single test compares those strings.
 */
package com.elvezo.omarhanaalhamdulillah;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AspectRatioImageView sizes its drawable from its XML attributes, inside a box of 0.5 x 0.25
 * of its 400x300 reference ancestor when it has one.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with these maintain flags and a 200x100 drawable; returns "WxH". */
    private String measure(String maintain, boolean inReference, int widthSpec, int heightSpec) {
        Context context = RuntimeEnvironment.getApplication();
        // widthRatio 0.5 and heightRatio 0.25 of the 400x300 ancestor give the 200x75 box that
        // bounds the reference cases.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMaintainRatio, maintain).addAttribute(R.attr.referenceView, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(context);
        // Only the toolbar id matches the referenceView attribute; the recycler id gives the view
        // no reference ancestor.
        parent.setId(inReference ? R.id.toolbar : R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout frame = new FrameLayout(context);
        // The inner frame puts one level between the view and the ancestor, so the reference is
        // found two levels up.
        parent.addView(frame);
        frame.addView(view);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresFromItsAttributes() {
        int exactly300 = makeMeasureSpec(300, EXACTLY);
        int atMost1000 = makeMeasureSpec(1000, AT_MOST);
        // Width is fixed at 300, and the drawable's 2:1 shape gives height 150, well inside the
        // 1000 bound.
        assertEquals("300x150", measure("width", false, exactly300, atMost1000));
        // Height is fixed at 300, so the 2:1 shape gives width 600.
        assertEquals("600x300", measure("height", false, atMost1000, exactly300));
        // With both flags and no reference, the 1000 width bound is used and the height follows at
        // half, 500.
        assertEquals("1000x500", measure("width|height", false, atMost1000, atMost1000));
        // The reference ancestor, two levels up, bounds the box to 200x75.
        assertEquals("150x75", measure("width|height", true, atMost1000, atMost1000));
        assertEquals("150x300", measure("height", true, atMost1000, exactly300));
    }
}
