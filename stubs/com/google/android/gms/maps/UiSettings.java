/* Stand-in for Google Maps' UiSettings: keeps the flags that the screens set. */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean zoomControls, compass, rotateGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
