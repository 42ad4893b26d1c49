package com.jalvevel.mdashboard.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Module name → code point of its glyph in the icon font. No module data is known, so it is empty.
 */
public class ModuleIcons {
    public static Map<String, Integer> icons = new HashMap<String, Integer>();
}
