/* Stand-in for Google Maps' PatternItem (one piece of a line pattern) and its kinds. */
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
