package com.jalvevel.mdashboard.util;

/**
 * A widget's size in grid cells.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
