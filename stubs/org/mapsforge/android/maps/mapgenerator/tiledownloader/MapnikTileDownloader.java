// Stand-in for mapsforge 0.3's MapnikTileDownloader: the OpenStreetMap Mapnik tile source (no tile server is reached here).
package org.mapsforge.android.maps.mapgenerator.tiledownloader;

import org.mapsforge.android.maps.mapgenerator.MapGenerator;

public class MapnikTileDownloader implements MapGenerator {

    private static final byte ZOOM_MAX = 18;

    @Override
    public byte getZoomLevelMax() {
        return ZOOM_MAX;
    }
}
