/*
 * Combines a camera joystick with a flight-attitude overlay on one canvas. A drag must start
 * inside a small square around the centre. After that the pointer follows the finger's offset from
 * the touch-down point, up to mRadius. Each move is turned into x and y values in -1..1 with a
 * dead zone and sent to the Listener. On release, the view reports either a return to centre or
 * the last position, then snaps the pointer back. The update methods hold attitude, speed and
 * camera pan/tilt for onDraw, which layers a pitch ladder and horizon rotated by roll, the
 * pointer, a camera dot, a centre cross and a speed bar.
 */
package xyz.alvotia.vorona.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import xyz.alvotia.vorona.drone.CameraSettings;

public class CameraView extends View {
    private Paint mBorderPaint;
    private Paint mPointerFillPaint;
    private Paint mPointerStrokePaint;
    private Paint mCameraPaint;
    private Paint mCenterCrossPaint;
    private Paint mHorizonPaint;
    private Paint mSpeedPaint;
    private Paint mGridPaint;
    private int mPointerRadius;
    private int mCameraRadius;
    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private boolean mIsActive;
    private int mX;
    private int mY;
    private int mActionX;
    private int mActionY;
    private Rect mActionRect;
    private Listener mListener;
    /**
     * This default altitude stays in effect until updateAltitude is called.
     */
    private double mAltitude = 100;
    private CameraSettings mCameraSettings = new CameraSettings();
    private double mRoll;
    private double mPitch;
    private double mYaw;
    private double mSpeedX;
    private double mSpeedY;
    private double mSpeedZ;
    private float mSpeedYRoll;
    private float mSpeedYYaw;
    private boolean mHasActionMove = true;

    /**
     * Both joystick values lie in -1..1. y is sent with its sign flipped, so dragging upward gives
     * a positive value.
     */
    public interface Listener {
        void onActionMove(float x, float y);

        void onActionCenter();
    }

    public CameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    private void init() {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setAlpha(200);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(8f);
        mBorderPaint.setPathEffect(new DashPathEffect(new float[]{16f, 16f}, 0f));
        mPointerFillPaint = new Paint();
        mPointerFillPaint.setColor(Color.GREEN);
        mPointerFillPaint.setAlpha(100);
        mPointerFillPaint.setStyle(Paint.Style.FILL);
        mPointerStrokePaint = new Paint();
        mPointerStrokePaint.setColor(Color.WHITE);
        mPointerStrokePaint.setStrokeWidth(8f);
        mPointerStrokePaint.setStyle(Paint.Style.STROKE);
        mCameraPaint = new Paint();
        mCameraPaint.setColor(Color.WHITE);
        mCameraPaint.setAlpha(200);
        mCameraPaint.setStyle(Paint.Style.FILL);
        mCenterCrossPaint = new Paint();
        mCenterCrossPaint.setColor(Color.WHITE);
        mCenterCrossPaint.setStrokeWidth(8f);
        mCenterCrossPaint.setAlpha(200);
        mCenterCrossPaint.setStyle(Paint.Style.STROKE);
        mHorizonPaint = new Paint();
        mHorizonPaint.setColor(Color.RED);
        mHorizonPaint.setStrokeWidth(8f);
        mHorizonPaint.setAlpha(200);
        mHorizonPaint.setStyle(Paint.Style.STROKE);
        mGridPaint = new Paint();
        mGridPaint.setColor(Color.RED);
        mGridPaint.setStrokeWidth(4f);
        mGridPaint.setAlpha(200);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mSpeedPaint = new Paint();
        mSpeedPaint.setColor(Color.BLUE);
        mSpeedPaint.setStrokeWidth(8f);
        mSpeedPaint.setAlpha(200);
        mSpeedPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The pointer radius is the view's minimum width, or 20 when that is 0. Example: w=400,
        // h=300, pointer 20 gives centre (200,150), radius 150-20=130, and an action square from x
        // 180..220 and y 130..170.
        int minWidth = getMinimumWidth();
        mPointerRadius = minWidth;
        mPointerRadius = mPointerRadius > 0 ? mPointerRadius : 20;
        mCameraRadius = mPointerRadius / 3;
        mCenterX = w / 2;
        mCenterY = h / 2;
        mRadius = Math.min(mCenterX, mCenterY) - 20;
        // Each resize puts the pointer and the touch-down reference back at the centre.
        mActionX = mCenterX;
        mActionY = mCenterY;
        mX = mCenterX;
        mY = mCenterY;
        // The right and bottom edges simplify to centre + pointerRadius, so the square's side is
        // 2*pointerRadius.
        mActionRect = new Rect(mCenterX - mPointerRadius, mCenterY - mPointerRadius,
                mCenterX - mPointerRadius + 2 * mPointerRadius, mCenterY - mPointerRadius + 2 * mPointerRadius);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (mIsActive) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mBorderPaint);
        }
        drawGrid(canvas);
        if (mHasActionMove) {
            drawPointer(canvas);
        }
        drawCamera(canvas);
        drawCenterCross(canvas);
        drawSpeed(canvas);
    }

    private void drawCamera(final Canvas canvas) {
        // Pan moves the camera dot right. Tilt is subtracted because screen y grows downward, so
        // tilting up moves the dot up.
        final int x = mCenterX + panToDX();
        final int y = mCenterY - tiltToDY();
        canvas.drawCircle(x, y, mCameraRadius, mCameraPaint);
    }

    private void drawSpeed(final Canvas canvas) {
        // The display swaps the speed axes: mSpeedY sets the bar's half-length and mSpeedX shifts
        // it sideways.
        final double speedX = mSpeedY;
        final double speedY = mSpeedX;
        final double speedZ = mSpeedZ;
        // atan limits each term to ±π/2, so with the 0.7 factor a shift never exceeds about 1.1 of
        // its scale. Example: speedZ=2 gives atan(1)*0.7*130 ≈ 71, so the bar moves 71 px down.
        final int dySpeedZ = (int) -(Math.atan(speedZ / 2) * 0.7 * mRadius);
        final int dxSpeedX = (int) -(Math.atan(speedX / 2) * 0.7 * mPointerRadius);
        final int dxSpeedY = (int) (Math.atan(speedY / 2) * 0.7 * mRadius);
        // Only the bar's length is rotated by roll. The speed shifts are added afterwards, in
        // unrotated screen axes.
        Point left = rotateVector(-mPointerRadius - dxSpeedX, 0, mRoll);
        Point right = rotateVector(mPointerRadius + dxSpeedX, 0, mRoll);
        left.x += dxSpeedY;
        left.y -= dySpeedZ;
        right.x += dxSpeedY;
        right.y -= dySpeedZ;
        canvas.drawLine(mCenterX + left.x, mCenterY + left.y, mCenterX + right.x, mCenterY + right.y, mSpeedPaint);
    }

    /**
     * Standard 2D rotation by an angle in radians, with the result truncated to int. Because
     * screen y points down, a positive angle turns clockwise on screen.
     */
    private Point rotateVector(final int x, final int y, final double angle) {
        final Point result = new Point();
        result.x = (int) (x * Math.cos(angle) - y * Math.sin(angle));
        result.y = (int) (x * Math.sin(angle) + y * Math.cos(angle));
        return result;
    }

    private void drawPointer(final Canvas canvas) {
        canvas.drawCircle(mX, mY, mPointerRadius, mPointerFillPaint);
        canvas.drawCircle(mX, mY, mPointerRadius, mPointerStrokePaint);
    }

    private void drawCenterCross(final Canvas canvas) {
        canvas.drawLine(mActionRect.left, mCenterY, mActionRect.right, mCenterY, mCenterCrossPaint);
        canvas.drawLine(mCenterX, mActionRect.top, mCenterX, mActionRect.bottom, mCenterCrossPaint);
    }

    private void drawGrid(final Canvas canvas) {
        // A pitch of π/2 moves the horizon a full mRadius. Example: pitch π/4 gives ky=0.5 and
        // dy=65 when the radius is 130. Positive pitch moves the horizon down.
        final double ky = mPitch * 2 / Math.PI;
        final int dy = (int) (mRadius * ky);
        final int startX = mCenterX - mRadius;
        final int startY = mCenterY + dy;
        final int endX = mCenterX + mRadius;
        final int endY = mCenterY + dy;
        // save and restore confine the roll rotation to the ladder and horizon, leaving the
        // pointer, camera dot and cross upright.
        canvas.save();
        canvas.rotate((float) Math.toDegrees(-mRoll), mCenterX, mCenterY);
        // grid line every 15 deg
        int pd = mRadius / 3;
        // The loop covers 13 angles from -90 to 90. 0 is skipped because the horizon line is drawn
        // there. That leaves 12 rungs spaced mRadius/6 apart, each 2*pd wide and shifted by the
        // same pitch offset.
        for (double deg = -90; deg <= 90; deg += 15) {
            if (deg != 0) {
                int y = (int) (mCenterY + mRadius * (deg / 90));
                canvas.drawLine(mCenterX - pd, y + dy, mCenterX + pd, y + dy, mGridPaint);
            }
        }
        canvas.drawLine(startX, startY, endX, endY, mHorizonPaint);
        canvas.restore();
    }

    private void drawLanding() {
        if (mAltitude <= 0) {
            return;
        }
        int tilt = mCameraSettings.tilt;
        if (tilt < -45) {
            return;
        }
        tilt = Math.abs(tilt);
        final double hTilt = mAltitude / Math.tan(Math.toRadians(tilt));
        final double wPan = 2 * Math.tan(Math.toRadians(mCameraSettings.fov / 2)) * mAltitude;
        final double kWPixel = wPan / getWidth();
        final double hPan = Math.tan(Math.toRadians(mCameraSettings.pan)) * mAltitude;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // A drag starts only when the touch-down lands inside the action square. Otherwise
                // the event goes to View.
                if (mActionRect.contains(x, y)) {
                    mIsActive = true;
                    // Positions are measured from the touch-down point, not from the centre, so
                    // the pointer starts centred wherever in the square the finger lands.
                    mActionX = x;
                    mActionY = y;
                    mX = mCenterX;
                    mY = mCenterY;
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // notifyEvent reads mX and mY before they are reset, so the release reports where
                // the pointer was left.
                mIsActive = false;
                notifyEvent(true);
                mX = mCenterX;
                mY = mCenterY;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsActive) {
                    final double dx = event.getX() - mActionX;
                    final double dy = event.getY() - mActionY;
                    final double r = Math.sqrt(dx * dx + dy * dy);
                    // A move farther than mRadius from the touch-down point is ignored: the
                    // pointer stays at its last position and the event goes to View.
                    if (r <= mRadius) {
                        mX = (int) (mCenterX + dx);
                        mY = (int) (mCenterY + dy);
                        notifyEvent(false);
                        invalidate();
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void notifyEvent(boolean checkCenter) {
        if (mListener != null) {
            // An offset of mRadius/2 maps to 1, and larger offsets are clamped. Example with
            // mRadius=130: 65 px gives 1.0, 40 px gives about 0.62, and 13 px gives 0.2, which the
            // dead zone then sets to 0.
            float x = (float) ((mX - mCenterX) * 2d / mRadius);
            if (x < -1) {
                x = -1;
            } else if (x > 1) {
                x = 1;
            }
            float y = (float) ((mY - mCenterY) * 2d / mRadius);
            if (y < -1) {
                y = -1;
            } else if (y > 1) {
                y = 1;
            }
            if (Math.abs(x) <= 0.2) {
                x = 0;
            }
            if (Math.abs(y) <= 0.2) {
                y = 0;
            }
            // The centre callback and click sound fire only on release, and only when both axes
            // are inside the dead zone. Every other case reports a move.
            if (checkCenter && x == 0 && y == 0) {
                playSoundEffect(SoundEffectConstants.CLICK);
                mListener.onActionCenter();
            } else {
                mListener.onActionMove(x, -y);
            }
        }
    }

    public void setCameraSettings(final CameraSettings cameraSettings) {
        // The view keeps its own clone rather than the caller's object. getCameraSettings returns
        // that clone, so changes made to it show on the next draw.
        mCameraSettings = (CameraSettings) cameraSettings.clone();
        invalidate();
    }

    public void updateOrientation(float tilt, float pan) {
        // The byte cast truncates toward zero and wraps values outside -128..127.
        mCameraSettings.tilt = (byte) tilt;
        mCameraSettings.pan = (byte) pan;
        invalidate();
    }

    public void updateAltitude(double altitude) {
        mAltitude = altitude;
        invalidate();
    }

    public CameraSettings getCameraSettings() {
        return mCameraSettings;
    }

    /**
     * The mapping is piecewise linear around centerTilt: tiltMax maps to +mRadius and tiltMin maps
     * to -mRadius. Example: centre 0, max 90, tilt 45 gives 0.5*130=65 px. A zero span gives 0.
     */
    private int tiltToDY() {
        int result = 0;
        if (mCameraSettings.tilt > mCameraSettings.centerTilt) {
            final double k = mCameraSettings.tiltMax - mCameraSettings.centerTilt;
            final double dk = mCameraSettings.tilt - mCameraSettings.centerTilt;
            if (k != 0) {
                result = (int) ((dk / k) * mRadius);
            }
        } else if (mCameraSettings.tilt < mCameraSettings.centerTilt) {
            final double k = mCameraSettings.centerTilt - mCameraSettings.tiltMin;
            final double dk = mCameraSettings.tilt - mCameraSettings.centerTilt;
            if (k != 0) {
                result = (int) ((dk / k) * mRadius);
            }
        }
        return result;
    }

    /**
     * Pan uses the same piecewise mapping as tilt, with panMin, centerPan and panMax controlling
     * the horizontal offset.
     */
    private int panToDX() {
        int result = 0;
        if (mCameraSettings.pan > mCameraSettings.centerPan) {
            final double k = mCameraSettings.panMax - mCameraSettings.centerPan;
            final double dk = mCameraSettings.pan - mCameraSettings.centerPan;
            if (k != 0) {
                result = (int) ((dk / k) * mRadius);
            }
        } else if (mCameraSettings.pan < mCameraSettings.centerPan) {
            final double k = mCameraSettings.centerPan - mCameraSettings.panMin;
            final double dk = mCameraSettings.pan - mCameraSettings.centerPan;
            if (k != 0) {
                result = (int) ((dk / k) * mRadius);
            }
        }
        return result;
    }

    public void updateAttitude(double roll, double pitch, double yaw) {
        mRoll = roll;
        mPitch = pitch;
        mYaw = yaw;
        invalidate();
    }

    public void updateSpeed(float speedX, float speedY, float speedZ) {
        mSpeedX = speedX;
        mSpeedY = speedY;
        mSpeedZ = speedZ;
        invalidate();
    }

    /**
     * Joystick-driven test input: dx sets the yaw part of mSpeedX, and dy sets pitch (dy=1 gives
     * -π/4) and mSpeedY. mSpeedX adds both stored parts, so testUpdateRoll and testUpdateYaw each
     * keep the other's contribution.
     */
    public void testUpdateRoll(float dx, float dy) {
        mSpeedYYaw = dx * 5;
        mPitch = -Math.PI / 4 * dy;
        mSpeedY = dy * -16;
        mSpeedX = mSpeedYRoll + mSpeedYYaw;
        invalidate();
    }

    /**
     * dx sets roll (±π/4 at full deflection) and the roll part of mSpeedX. dy drives mSpeedZ with
     * its sign flipped.
     */
    public void testUpdateYaw(float dx, float dy) {
        mRoll = Math.PI / 4 * dx;
        mSpeedYRoll = dx * 16;
        mSpeedX = mSpeedYRoll + mSpeedYYaw;
        mSpeedZ = dy * -16;
        invalidate();
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * No invalidate is called here, so the change shows only on the next redraw.
     */
    public void setHasActionMove(boolean hasActionMove) {
        mHasActionMove = hasActionMove;
    }
}
