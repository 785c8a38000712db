// Stand-in for mapsforge 0.3's MapScaleBar: the map draws no scale bar here.
package org.mapsforge.android.maps;

public class MapScaleBar {

    public void setShowMapScaleBar(boolean showMapScaleBar) {
    }
}
