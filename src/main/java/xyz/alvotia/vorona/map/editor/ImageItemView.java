/*
 * An on-screen editor that overlays an image item on a map and lets the user reshape it by
 * dragging its four corners or turning it with a separate handle. showItem converts the item's
 * geographic corners to screen pixels through the map projection, and touch events then change
 * those pixel corners directly. Each change clears the cached outline so that draw rebuilds it,
 * and draw stretches the bitmap over the current corners. store converts the corners back through
 * a projection and writes them to a JSON file named after the image; doDelete and doUndo work on a
 * ".bak" copy of that file.
 */
package xyz.alvotia.vorona.map.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.map.overlay.ImageItem;
import xyz.alvotia.vorona.utils.FileUtils;
import xyz.alvotia.vorona.utils.GeomUtils;
import xyz.alvotia.vorona.utils.MapUtils;

/**
 * Editor view for moving, scaling and rotating an image overlay item.
 */
public class ImageItemView extends View {

	/**
	 * Used both as the drawn circle radius and as the hit radius for touches on a handle.
	 */
	private static final int POINT_RADIUS = 48;
	private static final int ACTIVE_POINT_RADIUS = 72;

    private Projection mProjection;
    private ImageItem mItem;
    private Bitmap mBitmap;
    
    private Paint mBorderPaint;
    private Paint mPaintBitmap;
    private Paint mActivePaint;
    private Paint mRotatePaint;
    
    /**
     * Holds the same Point object as the corner or handle being dragged, so moving it moves that
     * corner; null when no drag is in progress.
     */
    private Point mActivePoint;
    private Point mLeftTop;
    private Point mRightTop;
    private Point mLeftBottom;
    private Point mRightBottom;
    /**
     * Placed 96 px right of and below the right-bottom corner only by calcBounds, so scaling and
     * rotating leave it where it is.
     */
    private Point mRotatePoint;
    
    /**
     * Snapshot taken at touch-down so every rotate move is measured against the gesture's start
     * rather than against the previous move.
     */
    private Point mRotateStartPoint;
    private Point mRotateCenterPoint;
    private Point[] mRotateStartCorners;
    private Point mCenterPoint;

    /**
     * Null means the outline is stale; draw rebuilds it and resets mCenterPoint.
     */
    private Path mPath;
    
    private boolean mIsRotateMode;

    public ImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.GREEN);
        mBorderPaint.setStrokeWidth(8);
        mBorderPaint.setAlpha(200);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        
        mPaintBitmap = new Paint();
        mPaintBitmap.setAlpha(100);

        mActivePaint = new Paint();
        mActivePaint.setColor(Color.RED);
        mActivePaint.setStrokeWidth(8);
        mActivePaint.setAlpha(200);
        mActivePaint.setStyle(Paint.Style.STROKE);

        mRotatePaint = new Paint();
        mRotatePaint.setColor(Color.RED);
        mRotatePaint.setAlpha(200);
        mRotatePaint.setStyle(Paint.Style.STROKE);
        mRotatePaint.setStrokeWidth(8);
        mRotatePaint.setPathEffect(new DashPathEffect(new float [] {16, 16}, 0));
    }
    
    /**
     * The projection is kept and reused by doUndo to convert the backup's corners, so showItem
     * must be called before any other public method.
     */
    public void showItem(ImageItem item, Projection projection) {
        this.mProjection = projection;
        this.mItem = item;
        
        setItemParams(mItem);
        
        setVisibility(VISIBLE);

        invalidate();
    }

    /**
     * Recycling the old bitmap makes draw reload it at the new size.
     */
    private void setItemParams(ImageItem item) {
        clear();
        
        mPaintBitmap.setAlpha(item.getAlpha());
        
        calcBounds(item);
    }

    public ImageItem getItem() {
        return mItem;
    }
    
    /**
     * Averages the four corners with integer division, e.g. x values 0, 100, 100 and 0 give 50;
     * the fresh Point starts at 0, so the += acts as a plain assignment.
     */
    private Point calcCenter() {
        Point center = new Point();
        center.x += (mLeftTop.x + mRightTop.x + mRightBottom.x + mLeftBottom.x) / 4;
        center.y += (mLeftTop.y + mRightTop.y + mRightBottom.y + mLeftBottom.y) / 4;
        
        return center;
    }
    
    private void calcBounds(ImageItem item) {
        mLeftTop = new Point();
        mRightTop = new Point();
        mLeftBottom = new Point();
        mRightBottom = new Point();

        mProjection.toPixels(item.getLeftTop(), mLeftTop); 
        mProjection.toPixels(item.getRightTop(), mRightTop);
        mProjection.toPixels(item.getLeftBottom(), mLeftBottom);
        mProjection.toPixels(item.getRightBottom(), mRightBottom);
        
        // The offset of 96 is twice POINT_RADIUS, so the rotate handle circle just touches the
        // right-bottom corner circle.
        mRotatePoint = new Point(mRightBottom.x + 96, mRightBottom.y + 96);
        
        mPath = null;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        if (mPath == null) {
            mPath = new Path();
            mPath.moveTo(mLeftTop.x, mLeftTop.y);
            mPath.lineTo(mRightTop.x, mRightTop.y);
            mPath.lineTo(mRightBottom.x, mRightBottom.y);
            mPath.lineTo(mLeftBottom.x, mLeftBottom.y);
            mPath.lineTo(mLeftTop.x, mLeftTop.y);
            
            mCenterPoint = null;
        }

        // Loaded lazily at the size of the left-top to right-bottom span. After an
        // OutOfMemoryError mBitmap stays null, so loading is tried again on the next draw.
        if (mBitmap == null) {
            int dx = Math.abs(mRightBottom.x - mLeftTop.x); 
            int dy = Math.abs(mRightBottom.y - mLeftTop.y);
            
            try {
                mBitmap = MapUtils.loadBitmap(mItem.getFilePath(), dx, dy);
            } catch (OutOfMemoryError e) {
                canvas.drawText("out of memory", mLeftTop.x + 16, mLeftTop.y + 16, mActivePaint);
            }
        }

        if (mBitmap != null) {
            // map the bitmap corners onto the four item corners
            Matrix matrix = new Matrix();
            // Four point pairs give a perspective mapping, so the bitmap fills any quadrilateral
            // the corners form, not just a rotated rectangle.
            matrix.setPolyToPoly(new float[] { 
                    0, 0, 
                    mBitmap.getWidth(), 0, 
                    0, mBitmap.getHeight(), 
                    mBitmap.getWidth(), mBitmap.getHeight() }, 0,
                    new float[] { 
                    mLeftTop.x, mLeftTop.y, 
                    mRightTop.x, mRightTop.y, 
                    mLeftBottom.x, mLeftBottom.y, 
                    mRightBottom.x, mRightBottom.y }, 0, 4);

            canvas.drawBitmap(mBitmap, matrix, mPaintBitmap);
        }
        
        canvas.drawPath(mPath, mBorderPaint);

        // draw corners
        canvas.drawCircle(mLeftTop.x, mLeftTop.y, POINT_RADIUS, mBorderPaint);
        canvas.drawCircle(mRightTop.x, mRightTop.y, POINT_RADIUS, mBorderPaint);
        canvas.drawCircle(mRightBottom.x, mRightBottom.y, POINT_RADIUS, mBorderPaint);
        canvas.drawCircle(mLeftBottom.x, mLeftBottom.y, POINT_RADIUS, mBorderPaint);

        // rotate 
        canvas.drawCircle(mRotatePoint.x, mRotatePoint.y, POINT_RADIUS, mBorderPaint);

        // active
        if (mActivePoint != null) {
            canvas.drawCircle(mActivePoint.x, mActivePoint.y, ACTIVE_POINT_RADIUS, mActivePaint);
        }
        
        // The dashed line joins the dragged rotate handle to the center, and the center is
        // recomputed after each rebuild of the outline.
        if (mIsRotateMode) {
            Point centerPoint = getCenterPoint();
            
            Path path = new Path();
            path.moveTo(mActivePoint.x, mActivePoint.y);
            path.lineTo(centerPoint.x, centerPoint.y);
            
            canvas.drawPath(path, mRotatePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // If ACTION_DOWN returns false, Android sends no further events of that gesture to this
        // view, so moves that start away from a handle pass through to the views underneath.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            result = onActionDown(event);
            break;
        case MotionEvent.ACTION_UP:
            result = onActionUp(event);
            break;
        case MotionEvent.ACTION_MOVE:
            result = onActionMove(event);
            break;
        default:
            result = super.onTouchEvent(event);
        }

        return result;
    }

    private boolean onActionDown(MotionEvent event) {
        boolean result = true;
        
        // The rotate handle is tested first, then the corners in a fixed order; where circles
        // overlap, the first match wins.
        if (isInsideActivePoint(mRotatePoint, event.getX(), event.getY())) {
            mActivePoint = mRotatePoint;
            mRotateStartPoint = new Point(mRotatePoint); 
            mRotateCenterPoint = calcCenter();
            // Stores references to the current corner points, which are the starting placement for
            // rotateItem.
            mRotateStartCorners = new Point[] { mLeftTop, mRightTop, mLeftBottom, mRightBottom };
            mIsRotateMode = true;
            invalidate();
        } else if (isInsideActivePoint(mLeftTop, event.getX(), event.getY())) {
            mActivePoint = mLeftTop; 
            invalidate();
        } else if (isInsideActivePoint(mRightTop, event.getX(), event.getY())) {
            mActivePoint = mRightTop; 
            invalidate();
        } else if (isInsideActivePoint(mRightBottom, event.getX(), event.getY())) {
            mActivePoint = mRightBottom; 
            invalidate();
        } else if (isInsideActivePoint(mLeftBottom, event.getX(), event.getY())) {
            mActivePoint = mLeftBottom; 
            invalidate();
        } else {
            result = false;
        }

        return result;
    }

    private Point getCenterPoint() {
        if (mCenterPoint == null) {
            mCenterPoint = calcCenter();
        }
        return mCenterPoint;
    }

    /**
     * Euclidean distance test, e.g. a touch 30 px right of and 40 px below a point is 50 px away
     * and misses the 48 px radius.
     */
    private boolean isInsideActivePoint(Point point, float eventX, float eventY) {
        double dx = eventX - point.x;
        double dy = eventY - point.y;
        double distance = Math.sqrt(dx * dx + dy * dy);

        return distance <= POINT_RADIUS;
    }

    private boolean onActionMove(MotionEvent event) {
        boolean result;

        if (mActivePoint == null) {
            result = false;
        } else {
            mPath = null;

            // The rotation is computed from the touch-down placement every time, so moves are not
            // cumulative. The result depends only on the start point and the current touch.
            if (mIsRotateMode) {
                rotateItem(event);
            }

            // In corner mode this writes straight into the corner Point. In rotate mode it moves
            // only the handle, after the corners have been turned.
            mActivePoint.x = (int) event.getX();
            mActivePoint.y = (int) event.getY();
            
            invalidate();
            result = true;
        }

        return result;
    }

    /**
     * Ends the gesture and returns false when nothing was being dragged.
     */
    private boolean onActionUp(MotionEvent event) {
        boolean result = false;

        if (mActivePoint != null) {
            mActivePoint = null;
            mIsRotateMode = false;
            invalidate();
            result = true;
        }

        return result;
    }
    
    /**
     * Scales the corners about their current center. The bitmap is not reloaded; the draw matrix
     * stretches the existing one to the new corners.
     */
    public void setScale(double changeScaleFactor) {
        mRotateCenterPoint = calcCenter();
        
        mLeftTop = GeomUtils.scale(mLeftTop, mRotateCenterPoint, changeScaleFactor);
        mRightTop = GeomUtils.scale(mRightTop, mRotateCenterPoint, changeScaleFactor);
        mLeftBottom = GeomUtils.scale(mLeftBottom, mRotateCenterPoint, changeScaleFactor);
        mRightBottom = GeomUtils.scale(mRightBottom, mRotateCenterPoint, changeScaleFactor);

        mPath = null;
        
        invalidate();
    }
    
    /**
     * The angle is in degrees, is converted to radians for rotateItem, and turns the item relative
     * to its current placement about its current center.
     */
    public void setAngle(double drawAngle) {
        double rotateAngle = Math.toRadians(drawAngle);
        mRotateCenterPoint = calcCenter();
        mRotateStartCorners = new Point[] { mLeftTop, mRightTop, mLeftBottom, mRightBottom };
        
        rotateItem(rotateAngle);

        mPath = null;
        
        invalidate();
    }
    
    private void rotateItem(double angle) {
        // Corners are turned from where they stood when the turn began, so earlier turns, drags
        // and scaling are kept, and the angle is relative to that placement.
        mLeftTop = GeomUtils.rotate(mRotateStartCorners[0], mRotateCenterPoint, angle);
        mRightTop = GeomUtils.rotate(mRotateStartCorners[1], mRotateCenterPoint, angle);
        mLeftBottom = GeomUtils.rotate(mRotateStartCorners[2], mRotateCenterPoint, angle);
        mRightBottom = GeomUtils.rotate(mRotateStartCorners[3], mRotateCenterPoint, angle);
    }

    /**
     * Applies the difference between the touch's angle and the start point's angle about the
     * center fixed at touch-down; e.g. a start angle of 0.5 and a touch angle of 0.8 turn the
     * corners by 0.3 from where they stood at touch-down.
     */
    private void rotateItem(MotionEvent event) {
        double angleStart = GeomUtils.calcAngle(mRotateStartPoint, mRotateCenterPoint);
        double angleMove = GeomUtils.calcAngle(new Point((int) event.getX(), (int) event.getY()), mRotateCenterPoint);

        double rotationAngle = angleMove - angleStart;

        rotateItem(rotationAngle);
    }

    /**
     * Altitude is written back unchanged from the item. Alpha comes from the paint, so setAlpha
     * changes are kept.
     */
    public boolean store(Projection projection) {
        GeoPoint leftTopGeos = projection.fromPixels(mLeftTop.x, mLeftTop.y);
        GeoPoint rightTopGeos = projection.fromPixels(mRightTop.x, mRightTop.y);
        GeoPoint leftBottomGeos = projection.fromPixels(mLeftBottom.x, mLeftBottom.y);
        GeoPoint rightBottomGeos = projection.fromPixels(mRightBottom.x, mRightBottom.y);
        double altitude = mItem.getAltitude();
        int alpha = mPaintBitmap.getAlpha();

        return MapUtils.storeMapImage(getJsonFilePath(), 
                leftTopGeos, rightTopGeos, 
                leftBottomGeos, rightBottomGeos, 
                altitude, alpha);
    }

    /**
     * Only the corners and alpha of the backup are applied, through mProjection; mItem remains the
     * item given to showItem.
     */
    public void doUndo() {
        File file = new File(getJsonFilePath() + ".bak");

        ImageItem item = MapUtils.loadMapImage(file);
        
        if (item != null) {
            setItemParams(item);
            invalidate();
        }
    }

    public void doDelete() {
        String jsonFilePath = getJsonFilePath();
        // The copy is made before deletion so that canUndo reports true afterwards and doUndo can
        // restore from it.
        FileUtils.copyFile(jsonFilePath, jsonFilePath + ".bak");
        
        File file = new File(jsonFilePath);
        file.delete();
    }
    
    private String getJsonFilePath() {
        String filePath = mItem.getFilePath();
        // Drops the last four characters, e.g. "maps/area.png" becomes "maps/area.json", so the
        // image path needs a dot and a three-letter extension.
        return filePath.substring(0, filePath.length() - 4) + ".json";// Replace ".jpg" or ".png" for ".json" 
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mItem != null) { 
            mItem.setVisible(visibility == View.GONE); // make it visible on the map, if it is hidden from the editor
        }
    }

    /**
     * Changes only how the editor draws the bitmap until store writes the value.
     */
    public void setAlpha(int alpha) {
        mPaintBitmap.setAlpha(alpha);

        invalidate();
    }

    public int getItemAlpha() {
        return mPaintBitmap.getAlpha();
    }

    /**
     * Nulling the bitmap after recycle is needed because draw reloads it only when it is null.
     */
    public void clear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public boolean canUndo() {
        String jsonFilePath = getJsonFilePath();
        String bakJsonFilePath = jsonFilePath + ".bak";
        
        File file = new File(bakJsonFilePath);
        
        return file.exists();
    }
}
