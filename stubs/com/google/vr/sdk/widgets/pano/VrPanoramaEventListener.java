// Stand-in for the Google VR SDK's VrPanoramaEventListener: told whether a panorama loaded.
package com.google.vr.sdk.widgets.pano;

public class VrPanoramaEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }
}
