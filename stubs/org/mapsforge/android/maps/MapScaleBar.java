// Stand-in for mapsforge 0.3's MapScaleBar: only whether it is shown.
package org.mapsforge.android.maps;

public class MapScaleBar {

    private boolean showMapScaleBar;

    public void setShowMapScaleBar(boolean showMapScaleBar) {
        this.showMapScaleBar = showMapScaleBar;
    }
}
