/*
 * Reports the zoom level set through setZoomMax as the Mapnik downloader's highest zoom level,
 * which is 22 until it is changed.
 */
package xyz.alvotia.vorona.map.tiledownloader;

import org.mapsforge.android.maps.mapgenerator.tiledownloader.MapnikTileDownloader;

public class MapnikZTileDownloader extends MapnikTileDownloader {

    private byte zoomMax = 22;

    public void setZoomMax(byte zoomMax) {
        this.zoomMax = zoomMax;
    }

    public byte getZoomMax() {
        return zoomMax;
    }

    @Override public byte getZoomLevelMax() {
        return zoomMax;
    }
}
