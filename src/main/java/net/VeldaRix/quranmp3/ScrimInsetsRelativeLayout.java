/*
 * Relative layout that covers its window-inset edges with a drawable, painted over the children.
 * The drawable is read from insetForeground at construction. Each fitSystemWindows call stores a
 * copy of the insets, enables drawing if a drawable exists and posts an invalidate, and draw then
 * paints four strips. The drawable is linked to the view only while it is attached.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrim;

    private InsetsCallback insetsCallback;

    private Rect insets;

    private Rect tempBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context c, AttributeSet attrs, int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable.
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        // Recycling releases the TypedArray once the drawable has been taken out.
        a.recycle();

        // No custom drawing happens until fitSystemWindows delivers insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The super call comes first so the strips are painted above the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll position keeps the strips on the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Side strips lie between the top and bottom strips; for a 1920-pixel height with
            // insets 63 and 126, they span y 63 to 1794.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a private copy of the insets for use in later draws.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not see them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Attaching the callback lets an animated or stateful drawable invalidate this view;
            // onDetachedFromWindow removes it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
