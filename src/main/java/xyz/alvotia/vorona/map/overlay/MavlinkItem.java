/*
 * Builds a map path from a mission item list: it reads each item's values from native code, keeps
 * every item, and uses those that have a position as the points of the path. The base overlay
 * draws the red line through those points. PolylinesOverlay then calls drawOverlayBitmap, which
 * marks each point with a numbered green and blue circle.
 */
package xyz.alvotia.vorona.map.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.parrot.arsdk.armavlink.ARMavlinkMissionItem;
import com.parrot.arsdk.armavlink.ARMavlinkMissionItemList;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

public class MavlinkItem extends PolylineItem {

    private List<ARMavlinkMissionItem> mMissionItems = new ArrayList<>();

    private Paint mPaintPoint;
    private Paint mPaintPointFill;
    private Paint mPaintText;

    public MavlinkItem(ARMavlinkMissionItemList mavlinkMissionItemList) {
        super();

        List<GeoPoint> geoPoints = new ArrayList<>();

        for (int i = 0; i < mavlinkMissionItemList.getSize(); i++) {
            ARMavlinkMissionItem item = mavlinkMissionItemList.getMissionItem(i);
            item.updateFromNative();
            mMissionItems.add(item);
            // X is used as latitude and Y as longitude. Items without a position are kept but left
            // off the path, so the markers count only located items; for example, if item 1 of
            // items 0, 1 and 2 has no position, items 0 and 2 are labelled 1 and 2.
            if (hasLocation(item))
                geoPoints.add(new GeoPoint(item.getX(), item.getY()));
        }

        // With no located item, no way nodes are set and the marker loop below is skipped.
        if (geoPoints.size() > 0) {
            GeoPoint[] waypoints = geoPoints.toArray(new GeoPoint[0]);
            setWayNodes(new GeoPoint[][]{waypoints});
        }

        Paint paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOutline.setStyle(Paint.Style.STROKE);
        paintOutline.setColor(Color.RED);
        paintOutline.setAlpha(200);
        paintOutline.setStrokeWidth(10);
        paintOutline.setStrokeJoin(Paint.Join.ROUND);
        setPaint(null, paintOutline);

        mPaintPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPoint.setStyle(Paint.Style.STROKE);
        mPaintPoint.setColor(Color.BLUE);
        mPaintPoint.setAlpha(200);
        mPaintPoint.setStrokeWidth(8);

        mPaintPointFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintPointFill.setStyle(Paint.Style.FILL);
        mPaintPointFill.setColor(Color.GREEN);
        mPaintPointFill.setAlpha(200);

        mPaintText = new Paint();
        mPaintText.setColor(Color.BLACK);
        mPaintText.setTextSize(24);
        mPaintText.setTextAlign(Paint.Align.CENTER);
    }

    private boolean hasLocation(ARMavlinkMissionItem item) {
        // A zero in either coordinate counts as having no position.
        return !(item.getX() == 0 || item.getY() == 0);
    }

    @Override
    public void drawOverlayBitmap(Canvas canvas, Point drawPosition,
                                  Projection projection, byte drawZoomLevel) {
        super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);

        // Without a waypoint that has a position there is no path, and nothing to mark.
        if (getWayNodes() == null) {
            return;
        }
        GeoPoint[] points = getWayNodes()[0];
        for (int i = 0; i < points.length; i++) {
            GeoPoint gp = points[i];
            Point p = new Point();
            projection.toPixels(gp, p);
            // The fill is drawn first so that the blue 8-pixel ring of radius 24 sits on top of
            // it.
            canvas.drawCircle(p.x, p.y, 24, mPaintPointFill);
            canvas.drawCircle(p.x, p.y, 24, mPaintPoint);
            // Text is placed at its baseline, so moving it 8 pixels down roughly centers the
            // 24-pixel digits in the circle.
            canvas.drawText("" + (i + 1), p.x, p.y + 8, mPaintText);
        }
    }

}
