package com.velrevel.streamplayer.extras;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import com.velrevel.streamplayer.R;

/**
 * The app's themes and theme colours.
 */
public class ThemeUtils {

    /**
     * 1 = activity theme, 2 = alert dialog theme, 3 = file picker theme.
     */
    public static int getThemeStyle(int kind) {
        if (kind == 2) {
            return R.style.AppTheme_Dialog;
        }
        if (kind == 3) {
            return R.style.AppTheme_Picker;
        }
        return R.style.AppTheme;
    }

    /**
     * The colour a theme attribute resolves to in the context's theme, or defaultColor when the
     * theme does not set it.
     */
    public static int resolveThemeAttribute(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return defaultColor;
    }
}
