// Replacement for the crystal range seek bar library: value when the user lets go.
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarFinalValueListener {
    void finalValue(Number value);
}
