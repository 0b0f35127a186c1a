package com.teltavik.blaskets2017two.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Helpers shared by the screens.
 */
public class CommonUtils {

    /**
     * The drawable named after a forecast icon, '-' read as '_' ("partly-cloudy-day" gives
     * partly_cloudy_day); null for an icon with no drawable.
     */
    public static Drawable loadWeatherImageFromDrawables(Activity activity, String icon) {
        int id = activity.getResources().getIdentifier(icon.replace('-', '_'), "drawable",
                activity.getPackageName());
        return id == 0 ? null : ContextCompat.getDrawable(activity, id);
    }
}
