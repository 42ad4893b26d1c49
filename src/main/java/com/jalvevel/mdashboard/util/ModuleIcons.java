package com.jalvevel.mdashboard.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Module name → code point of its glyph in the icon font.
 */
public class ModuleIcons {
    public static Map<String, Integer> icons = new HashMap<String, Integer>();
}
