/*
 * Measures an AspectRatioImageView holding a 600x300 bitmap inside a FrameLayout fixed at 400x300.
 * The view is built from attributes that adjust both width and height, match the ancestor whose id
 * is widget_frame and take 0.5 of it each way. The two tests build the same layout and differ only
 * in the frame's id, so in one the frame is that ancestor and in the other it is not.
 */
package com.evriren.bestapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's layout example: a 600x300 picture in a 400x300 frame, at half the frame's size. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView layout(int frameId) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.matchViewId, "@android:id/widget_frame")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(frameId);
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        frame.addView(image);
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 300));
        // Measuring the frame with EXACTLY specs runs the image's onMeasure at once, with no
        // layout pass, and fixes the frame at 400x300.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return image;
    }

    @Test
    public void keepsThePictureProportionsWithinItsShareOfTheAncestor() {
        AspectRatioImageView image = layout(android.R.id.widget_frame);
        // The frame bounds it to 200x150; the picture's 2:1 shape gives 200x100.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void withNoAncestorOfThatIdTheMeasureSpecBoundsIt() {
        AspectRatioImageView image = layout(View.NO_ID);
        // With no matching ancestor, the 400 the frame passes down bounds the width, and the 2:1
        // picture gives 400 / 2 = 200 for the height.
        assertEquals(400, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }
}
