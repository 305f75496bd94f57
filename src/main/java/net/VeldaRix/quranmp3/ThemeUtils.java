/*
 * Static helpers that read colours and resources from theme attributes, and read the column
 * settings from the app's resources. Each colour lookup builds a one-entry TypedArray for the
 * attribute, reads index 0 with a fallback and then recycles the array. resolveTheme builds a
 * standalone theme from a style, so that theme's colours can be read without applying it to a
 * context.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours read from theme attributes, and the column settings of ColumnGridLayoutManager.
 */
public class ThemeUtils {

    /**
     * The colour the attribute has in the context's theme, 0 when the theme has none.
     */
    public static int getColor(Context context, int attr) {
        // obtainStyledAttributes on the context reads from the context's current theme.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        // A TypedArray must be recycled once it has been read; the colour is copied out first.
        a.recycle();
        return color;
    }

    /**
     * The resource the attribute points to in the context's theme, for example the style named by
     * toolbar_theme; 0 when the theme does not set it.
     */
    public static int getThemeAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to the final resource, so
        // resourceId is that resource's id; a false result means the theme does not set the
        // attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        // A new, empty theme built from the app's resources and independent of the context's own
        // theme.
        Resources.Theme theme = context.getResources().newTheme();
        // Passing force as true lets the style's values replace any values already in the theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, -1 when it has none.
     */
    public static int getColorFromTheme(Resources.Theme theme) {
        return getThemeColor(theme, R.attr.colorPrimary, -1);
    }

    /**
     * The theme's colorAccent, defaultColor when it has none.
     */
    public static int getAccentColor(Resources.Theme theme, int defaultColor) {
        return getThemeColor(theme, R.attr.colorAccent, defaultColor);
    }

    /**
     * The theme's android:textColorSecondary, defaultColor when it has none.
     */
    public static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getThemeColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
        // Shared by the three colour getters, which differ only in the attribute and the fallback.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }

    /**
     * Whether ColumnGridLayoutManager adds columns on wide screens (bool use_adaptive_columns).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width in pixels that the layout's own column count is meant for (dimen cutoff_width).
     */
    public static int getCutoffWidth(Context context) {
        // getDimensionPixelSize converts the dimen to whole pixels for the current display
        // density.
        return context.getResources().getDimensionPixelSize(R.dimen.cutoff_width);
    }
}
