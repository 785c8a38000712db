/*
 * Shows a picture file on the map, stretched over four geographic corners and stored as a closed
 * way whose red one-pixel outline the base overlay draws. The owning overlay calls
 * drawOverlayBitmap on each frame with the geographic corners of the visible area. The item frees
 * its bitmap and draws nothing when it is hidden, fully transparent, off screen or too small;
 * otherwise it loads the bitmap once and warps it onto the projected corners. contains tests a tap
 * against the same corner ring, and clear releases the bitmap so that a later draw loads it again.
 */
package xyz.alvotia.vorona.map.overlay;

import static java.lang.Math.max;
import static java.lang.Math.min;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.OverlayWay;
import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.utils.MapUtils;

public class ImageItem extends OverlayWay {

    /**
     * File the bitmap is read from, on the first drawable frame and again after every clear.
     */
    private String mPath;

    /**
     * Null until a frame can draw the image and again after clear; it is loaded at the on-screen
     * size of that frame and reused until it is cleared.
     */
    private Bitmap mBitmap;

    private Paint mPaintOutline;
    private Paint mPaintAlpha;
    private boolean mVisible = true;

    /**
     * Corner points in which "top" means the larger latitude, so the top corners are the northern
     * ones.
     */
    private GeoPoint mLeftTop;
    private GeoPoint mRightTop;
    private GeoPoint mLeftBottom;
    private GeoPoint mRightBottom;

    private double mAltitude;
    /**
     * Paint alpha from 0 to 255; at 0 the draw step skips the image and frees its bitmap.
     */
    private int mAlpha;

    public ImageItem(String path, GeoPoint p0, GeoPoint p1, GeoPoint p2, GeoPoint p3,
                     double altitude, int alpha) {
        super();

        mPath = path;
        mAltitude = altitude;
        mAlpha = alpha;

        calcBounds(p0, p1, p2, p3);

        mPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintOutline.setStyle(Paint.Style.STROKE);
        mPaintOutline.setColor(Color.RED);
        mPaintOutline.setStrokeWidth(1);
        setPaint(null, mPaintOutline);

        mPaintAlpha = new Paint();
        mPaintAlpha.setAlpha(alpha);
    }

    private void calcBounds(GeoPoint p0, GeoPoint p1, GeoPoint p2, GeoPoint p3) {
        // With a missing third or fourth point, the first two are taken as opposite corners of a
        // box aligned to north; for example (10,20) and (12,25) give LeftTop (12,20), RightTop
        // (12,25), LeftBottom (10,20) and RightBottom (10,25).
        if (p2 == null || p3 == null) {
            double bb_top = min(p0.getLatitude(), p1.getLatitude());
            double bb_left = min(p0.getLongitude(), p1.getLongitude());
            double bb_bottom = max(p0.getLatitude(), p1.getLatitude());
            double bb_right = max(p0.getLongitude(), p1.getLongitude());

            mLeftTop = new GeoPoint(bb_bottom, bb_left);
            mRightTop = new GeoPoint(bb_bottom, bb_right);
            mLeftBottom = new GeoPoint(bb_top, bb_left);
            mRightBottom = new GeoPoint(bb_top, bb_right);
        } else {
            // Four points come in the order left-top, right-top, left-bottom, right-bottom, which
            // lets the image be turned or skewed.
            mLeftTop = p0;
            mLeftBottom = p2;
            mRightTop = p1;
            mRightBottom = p3;
        }
        // Goes around the edge and repeats the first corner to close the ring; contains walks
        // these edges in pairs.
        GeoPoint[] points = new GeoPoint[]{mLeftTop, mRightTop, mRightBottom, mLeftBottom, mLeftTop};
        setWayNodes(new GeoPoint[][]{points});
    }

    public double getAltitude() {
        return mAltitude;
    }

    public String getFilePath() {
        return mPath;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mPaintAlpha.setAlpha(alpha);
    }

    public void drawOverlayBitmap(Canvas canvas, Projection projection, GeoPoint gllTopLeft, GeoPoint gllBottomRight) {
        drawOverlayMatrixBitmap(canvas, projection, gllTopLeft, gllBottomRight);
    }

    private void drawOverlayMatrixBitmap(Canvas canvas, Projection projection,
                                         GeoPoint gllTopLeft, GeoPoint gllBottomRight) {
        // Each early exit also recycles the bitmap, so off-screen or hidden images hold no memory.
        if (!mVisible || mAlpha == 0 || !isInside(gllTopLeft, gllBottomRight)) {
            clear();
            return;
        }

        Point ltP = new Point();
        Point rbP = new Point();
        projection.toPixels(mLeftTop, ltP);
        projection.toPixels(mRightBottom, rbP);
        Point rtP = new Point();
        Point lbP = new Point();
        projection.toPixels(mRightTop, rtP);
        projection.toPixels(mLeftBottom, lbP);

        // The image's own sides on screen, so a turned image measures as a straight one.
        int width = (int) Math.hypot(rtP.x - ltP.x, rtP.y - ltP.y);
        int height = (int) Math.hypot(lbP.x - ltP.x, lbP.y - ltP.y);
        // At 64 px or less on either side the image is not drawn, and its bitmap is released.
        if (width <= 64 || height <= 64) {
            clear();
            return;
        }

        // Loaded only once per bitmap lifetime, at the size measured in this frame.
        if (mBitmap == null) {
            try {
                mBitmap = MapUtils.loadBitmap(mPath, width, height);
            } catch (OutOfMemoryError e) {
                // The bitmap stays null, so the next check returns and a later frame tries the
                // load again.
                canvas.drawText("out of memory", ltP.x + 16, ltP.y + 16, mPaintOutline);
            }
        }

        if (mBitmap == null) {
            return;
        }

        // Map the bitmap corners onto the projected corner points
        Matrix m = new Matrix();
        // Source and destination corners are listed in the same order, so each bitmap corner lands
        // on its projected map corner, even when the four points form no rectangle.
        m.setPolyToPoly(new float[]{
                        0, 0,
                        mBitmap.getWidth(), 0,
                        0, mBitmap.getHeight(),
                        mBitmap.getWidth(), mBitmap.getHeight()
                }, 0,
                new float[]{
                        ltP.x, ltP.y,
                        rtP.x, rtP.y,
                        lbP.x, lbP.y,
                        rbP.x, rbP.y
                }, 0, 4
        );
        // mPaintAlpha carries the transparency set through the constructor or setAlpha.
        canvas.drawBitmap(mBitmap, m, mPaintAlpha);
    }

    /**
     * Both rectangles put latitude in the x slots and longitude in the y slots, in E6 units, so
     * the overlap test compares like with like; intersect changes only the local glls.
     */
    private boolean isInside(GeoPoint gllTopLeft, GeoPoint gllBottomRight) {
        int t1 = min(gllTopLeft.latitudeE6, gllBottomRight.latitudeE6);
        int b1 = max(gllTopLeft.latitudeE6, gllBottomRight.latitudeE6);
        int l1 = min(gllTopLeft.longitudeE6, gllBottomRight.longitudeE6);
        int r1 = max(gllTopLeft.longitudeE6, gllBottomRight.longitudeE6);
        Rect glls = new Rect(t1, l1, b1, r1);
        Rect bb = getBoundingBox();
        return glls.intersect(bb);
    }

    /**
     * Takes the minimum and maximum latitude and longitude over all four corners, which covers a
     * turned image as well.
     */
    private Rect getBoundingBox() {
        int t1 = min(mLeftTop.latitudeE6, mRightTop.latitudeE6);
        int l1 = min(mLeftTop.longitudeE6, mRightTop.longitudeE6);
        int b1 = max(mLeftTop.latitudeE6, mRightTop.latitudeE6);
        int r1 = max(mLeftTop.longitudeE6, mRightTop.longitudeE6);
        t1 = min(t1, mLeftBottom.latitudeE6);
        l1 = min(l1, mLeftBottom.longitudeE6);
        b1 = max(b1, mLeftBottom.latitudeE6);
        r1 = max(r1, mLeftBottom.longitudeE6);
        t1 = min(t1, mRightBottom.latitudeE6);
        l1 = min(l1, mRightBottom.longitudeE6);
        b1 = max(b1, mRightBottom.latitudeE6);
        r1 = max(r1, mRightBottom.longitudeE6);
        return new Rect(t1, l1, b1, r1);
    }

    // Ray casting: the point is inside when the ray crosses an odd number of edges
    public boolean contains(GeoPoint geoPoint) {
        int intersectingEdges = 0;
        GeoPoint vertA;
        GeoPoint vertB;

        GeoPoint[][] geoPoints = getWayNodes();
        GeoPoint[] way = geoPoints[0];
        // The ring repeats its first corner, so these pairs include the closing edge from the last
        // corner back to the first.
        for (int i = 0; i < way.length - 1; i++) {
            vertA = way[i];
            vertB = way[i + 1];

            if (rayCastIntersect(geoPoint, vertA, vertB))
                intersectingEdges++;
        }

        return (intersectingEdges % 2 == 1);
    }

    private boolean rayCastIntersect(GeoPoint tap, GeoPoint vertA, GeoPoint vertB) {
        double aY = vertA.getLatitude();
        double bY = vertB.getLatitude();
        double aX = vertA.getLongitude();
        double bX = vertB.getLongitude();
        double pY = tap.getLatitude();
        double pX = tap.getLongitude();

        // An edge entirely north, entirely south or entirely west of the tap cannot cross the ray
        // cast eastward from the tap.
        if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
            return false;
        }

        // A north-south edge would make the slope divide by zero, so its longitude is nudged by
        // one millionth of a degree.
        if (aX == bX)
            bX += 1e-6;
        double slope = (aY - bY) / (aX - bX);
        double intercept = aY - (slope * aX);
        // The longitude at which the edge's line reaches the tap latitude; a crossing counts only
        // when that point lies east of the tap.
        double xAtTapY = (pY - intercept) / slope;

        return xAtTapY > pX;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public GeoPoint getLeftTop() {
        return mLeftTop;
    }

    public GeoPoint getRightTop() {
        return mRightTop;
    }

    public GeoPoint getLeftBottom() {
        return mLeftBottom;
    }

    public GeoPoint getRightBottom() {
        return mRightBottom;
    }

    /**
     * Called for skipped frames, by the overlay's idle cleanup and on finalize; a later draw loads
     * the file again.
     */
    public void clear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
    }

}
