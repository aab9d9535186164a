/*
 * Each test builds the view from attributes inside a 400 by 400 FrameLayout, gives it a 100 by 50
 * bitmap, measures it with one side EXACTLY and the other AT_MOST, and checks the result.
 * fixedSize names the side that is fixed; the width or height ratio times the ancestor's 400 caps
 * a side, and the bitmap's 2:1 shape gives the other side.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The parent takes the id that ratioViewId names, so it is the ancestor the view reads its cap
     * from.
     */
    private AspectRatioImageView inflate(Activity activity, String fixedSize, String widthRatio, String heightRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedSize, fixedSize)
                .addAttribute(R.attr.ratioViewId, "@android:id/text1")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.text1);
        // Layout params of 400 by 400 give the size that the caps in the comments start from.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 100 by 50 bitmap is 2:1, width to height, which every expected number follows.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        return view;
    }

    @Test
    public void fixedWidthTakesHeightFromRatioCappedByAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = inflate(activity, "width", "0.5", "1.0");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Width cap 400 * 0.5 = 200, drawable 2:1 gives height 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void fixedWidthTakesCappedWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = inflate(activity, "width", "0.5", "1.0");
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // The width follows the cap 400 * 0.5 = 200 that the height was taken from.
        assertEquals(200, view.getMeasuredWidth());
    }

    @Test
    public void fixedHeightTakesWidthFromRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = inflate(activity, "height", "1.0", "1.0");
        // AT_MOST 1000 on the width leaves it free, so only the ratio and the cap limit it.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        // Ratios of 1.0 leave the cap at 400, above the result, so the width is just 60 × 2 = 120.
        assertEquals(120, view.getMeasuredWidth());
    }

    @Test
    public void fixedHeightTakesCappedHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = inflate(activity, "height", "1.0", "0.5");
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        // Height cap 400 * 0.5 = 200, drawable 2:1 gives width 400.
        assertEquals(200, view.getMeasuredHeight());
        assertEquals(400, view.getMeasuredWidth());
    }
}
