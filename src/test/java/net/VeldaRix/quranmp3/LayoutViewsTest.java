/*
 * Renders two custom layout views in Robolectric and checks what they produce. The scrim frame is
 * drawn into a bitmap so pixel colours can be read back. The column grid manager is attached to a
 * RecyclerView that has been laid out, and its span count is read.
 */
package net.VeldaRix.quranmp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Canvas drawing write real pixels into the Bitmap, so getPixel
 * reflects what draw painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutViewsTest {

    @Test
    public void scrimCoversInsetStripsOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The insets are left 10, top 20, right 30 and bottom 40. On the 200 by 300 view this
        // makes the strips y < 20, y >= 260, x < 10 and x >= 170, and every probe below falls in
        // one of these areas or clear of all of them.
        layout.fitSystemWindows(new Rect(10, 20, 30, 40));
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 300);
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        assertEquals(Color.RED, bitmap.getPixel(100, 10));   // top strip
        assertEquals(Color.RED, bitmap.getPixel(100, 270));  // bottom strip
        assertEquals(Color.RED, bitmap.getPixel(5, 150));    // left strip
        assertEquals(Color.RED, bitmap.getPixel(185, 150));  // right strip
        // The bitmap starts with every pixel zero, so any paint outside the strips would show up
        // at these points.
        assertEquals(0, bitmap.getPixel(100, 150));          // middle
        assertEquals(0, bitmap.getPixel(15, 25));            // just inside the insets
    }

    @Test
    public void columnGridTakesSpanCountFromWidthAndCutoff() {
        // res: use_adaptive_columns true, cutoff_width 600dp (600 px at the default density)
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 800));
        activity.setContentView(root, new ViewGroup.LayoutParams(1200, 800));
        // Idling the main looper runs the pending layout pass, so the RecyclerView has its 1200 px
        // width before the manager reads it.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1200, recyclerView.getWidth());

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);

        // The expected 4 rests on the 1200 px width measured against the 600 px cutoff and the 2
        // columns passed to the constructor.
        assertEquals(4, layoutManager.getSpanCount());

        // attached again, the count is worked out from the caller's 2 columns once more
        root.removeView(recyclerView);
        // A manager that scaled its already adjusted count on reattach would report 8 here instead
        // of 4.
        root.addView(recyclerView, new FrameLayout.LayoutParams(1200, 800));
        assertEquals(4, layoutManager.getSpanCount());
    }
}
