// Stand-in for mapsforge 0.3's MapActivity: an Activity that numbers its MapViews and destroys them with itself.
package org.mapsforge.android.maps;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public abstract class MapActivity extends Activity {

    private final List<MapView> mapViews = new ArrayList<>();
    private int lastMapViewId;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (MapView mapView : mapViews) {
            mapView.destroy();
        }
        mapViews.clear();
    }

    int registerMapView(MapView mapView) {
        mapViews.add(mapView);
        return ++lastMapViewId;
    }
}
