/*
 * Holds shared color constants; MLedMatrix uses MARS_BACKGROUND for the background of its LED
 * dialog.
 */
package com.jalvevel.mdashboard.widget;

import android.graphics.Color;

public class MarsTheme {
    public static int THEME_COLOR= Color.argb(1, 1, 1, 1);
    public static int MARS_BACKGROUND= Color.parseColor("#333333");
    public static int BLUE= Color.BLUE;
    public static int GRAY= Color.GRAY;
    public static int MARS_titlecolor= Color.parseColor("#F9D7AE");
}
