/*
 * Item overlay that passes null to its base constructor and adds nothing else.
 */
package xyz.alvotia.vorona.map.overlay;

import org.mapsforge.android.maps.overlay.ArrayItemizedOverlay;

public class PointsOverlay extends ArrayItemizedOverlay {

    public PointsOverlay() {
        super(null);
    }

}
