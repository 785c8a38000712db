/*
 * Wraps another drawable and draws it rotated by the last bearing set, in degrees about the center
 * of its bounds; save and restore keep that rotation from affecting later drawing on the same
 * canvas.
 */
package xyz.alvotia.vorona.map.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.drawable.DrawableWrapper;

public class GpsMarker extends DrawableWrapper {

    private float mBearing;

    public GpsMarker(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        canvas.rotate(mBearing, bounds.centerX(), bounds.centerY());
        super.draw(canvas);
        canvas.restore();
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
    }

}
