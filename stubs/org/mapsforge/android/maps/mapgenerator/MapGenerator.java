// Stand-in for mapsforge 0.3's MapGenerator: a source of map tiles, known here by its maximum zoom level.
package org.mapsforge.android.maps.mapgenerator;

public interface MapGenerator {

    byte getZoomLevelMax();
}
