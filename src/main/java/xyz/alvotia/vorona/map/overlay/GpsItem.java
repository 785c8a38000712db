/*
 * Moves a map marker to a device location and, when the marker is a GpsMarker, turns it to the
 * location's bearing so the marker points along the direction of travel.
 */
package xyz.alvotia.vorona.map.overlay;

import android.graphics.drawable.Drawable;
import android.location.Location;

import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class GpsItem extends OverlayItem {

    public void setLocation(Location loc) {
        GeoPoint position = new GeoPoint(loc.getLatitude(), loc.getLongitude());
        setPoint(position);
        Drawable drawable = getMarker();
        if (drawable instanceof GpsMarker)
            ((GpsMarker) drawable).setBearing(loc.getBearing());
    }

}
