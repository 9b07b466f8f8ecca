/* Stand-in for Google Maps' Dot pattern item. */
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
