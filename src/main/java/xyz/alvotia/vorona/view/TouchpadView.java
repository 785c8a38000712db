/*
 * Turns a view into a virtual joystick: a circle whose radius is a quarter of the view's smaller
 * side sits at the centre, and a touch that starts inside its bounding square drags it by the
 * finger's offset. onSizeChanged sets the geometry. onTouchEvent moves the pointer and clamps it
 * to the view. notifyEvent turns the pointer offset into normalised coordinates for the listener
 * and asks for a redraw through onDraw. In directions mode, the first clear movement locks motion
 * to one axis for the rest of that gesture, and release or cancel snaps the pointer back to centre
 * and reports zero.
 */
package xyz.alvotia.vorona.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TouchpadView extends View {

    public interface Listener {
        /**
         * Receives x and y in the range -1 to 1, with y positive upward because notifyEvent
         * negates the screen offset.
         */
        void onActionMove(float x, float y);
    }

    private Paint mBorderPaint;
    private Paint mPointerFillPaint;
    private Paint mPointerStrokePaint;

    private int mCenterX;
    private int mCenterY;
    private int mRadius;

    private int mWidth;
    private int mHeight;

    /**
     * Square around the centred circle; only an ACTION_DOWN inside it activates the pad.
     */
    private Rect mActionRect;

    /**
     * Finger position at activation; moves are measured from here, so the pointer does not jump to
     * the finger.
     */
    private int mActionX;
    private int mActionY;

    /**
     * Drawn pointer centre, kept within 0 to mWidth and 0 to mHeight.
     */
    private int mX;
    private int mY;

    private boolean mModeDirections = true;
    private boolean mIsActive = false;
    /**
     * Axis locked for the current gesture; reset to DIR_UNDEF on each activating ACTION_DOWN.
     */
    private int mDirection = DIR_UNDEF;

    private Listener mListener;

    private Paint mTextPaint;
    private String mText;
    private int mTextY;

    /**
     * Left null in edit mode, where the system service is not fetched.
     */
    private Vibrator mVibrator;

    public TouchpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray aa = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.text
        });
        // Optional label from android:text, drawn centred on the pointer.
        mText = aa.getString(0);
        aa.recycle();
        if (!isInEditMode()) {
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        init();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    private void init() {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setAlpha(200);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(8.0f);
        mBorderPaint.setPathEffect(new DashPathEffect(new float[] { 16.0f, 16.0f }, 0));

        mPointerFillPaint = new Paint();
        mPointerFillPaint.setColor(Color.GREEN);
        mPointerFillPaint.setAlpha(100);
        mPointerFillPaint.setStyle(Paint.Style.FILL);

        mPointerStrokePaint = new Paint();
        mPointerStrokePaint.setColor(Color.WHITE);
        mPointerStrokePaint.setStrokeWidth(8.0f);
        mPointerStrokePaint.setAlpha(200);
        mPointerStrokePaint.setStyle(Paint.Style.STROKE);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAlpha(200);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;
        // Example: a 400x300 view gets centre (200,150), radius 75, action rect (125,75)-(275,225)
        // and text size 18.
        mRadius = Math.min(w, h) / 4;
        mActionX = mCenterX;
        mActionY = mCenterY;
        mX = mCenterX;
        mY = mCenterY;
        int l = mCenterX - mRadius;
        int t = mCenterY - mRadius;
        int r = l + mRadius * 2;
        int b = t + mRadius * 2;
        mActionRect = new Rect(l, t, r, b);
        mTextPaint.setTextSize(mRadius / 4);
        if (!TextUtils.isEmpty(mText)) {
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), bounds);
            // Text bounds are relative to the baseline, so drawing at mY - mTextY centres the
            // glyphs vertically on the pointer.
            mTextY = (int) bounds.exactCenterY();
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIsActive) {
            canvas.drawRect(0, 0, mWidth - 1, mHeight - 1, mBorderPaint);
        }
        canvas.drawCircle(mX, mY, mRadius, mPointerFillPaint);
        canvas.drawCircle(mX, mY, mRadius, mPointerStrokePaint);
        if (!TextUtils.isEmpty(mText)) {
            canvas.drawText(mText, mX, mY - mTextY, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for an accepted ACTION_DOWN is what keeps the later MOVE and UP events of
        // that gesture coming to this view.
        boolean res = true;
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (mActionRect.contains(x, y)) {
                mIsActive = true;
                mActionX = x;
                mActionY = y;
                mX = mCenterX;
                mY = mCenterY;
                mDirection = DIR_UNDEF;
                notifyEvent();
                mVibrator.vibrate(50);
            } else {
                res = super.onTouchEvent(event);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsActive) {
                int dx = (int) event.getX() - mActionX;
                int dy = (int) event.getY() - mActionY;

                if (mModeDirections) {
                    // detectDirection can still return DIR_UNDEF for near-diagonal moves, so
                    // detection is retried on each move, and until one axis wins both offsets pass
                    // through.
                    if (mDirection == DIR_UNDEF) {
                        mDirection = detectDirection(dx, dy);
                    }
                    if (mDirection == DIR_HORIZONTAL) {
                        dy = 0;
                    } else if (mDirection == DIR_VERTICAL) {
                        dx = 0;
                    }
                }

                // Example: with centre (200,150), a drag from (210,160) to (260,170) in horizontal
                // mode gives dx 50 and dy zeroed, so the pointer sits at (250,150).
                mX = mCenterX + dx;
                mY = mCenterY + dy;
                if (mX < 0) {
                    mX = 0;
                } else if (mX > mWidth) {
                    mX = mWidth;
                }
                if (mY < 0) {
                    mY = 0;
                } else if (mY > mHeight) {
                    mY = mHeight;
                }
                notifyEvent();
            } else {
                res = super.onTouchEvent(event);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        // Deactivates and recentres however the gesture began; this branch always returns true.
        case MotionEvent.ACTION_UP:
            mIsActive = false;
            mX = mCenterX;
            mY = mCenterY;
            notifyEvent();
            break;
        default:
            res = super.onTouchEvent(event);
            break;
        }
        return res;
    }

    private static final int DIR_UNDEF = 11;
    private static final int DIR_HORIZONTAL = 0;
    private static final int DIR_VERTICAL = 1;

    // Picks an axis once the movement along it exceeds the other by more than 8 pixels.
    private int detectDirection(int x, int y) {
        // Example: (20,10) gives horizontal since 20 > 18, while (10,15) stays undefined.
        int dir = DIR_UNDEF;
        int _x = Math.abs(x);
        int _y = Math.abs(y);
        if (_x > _y + 8) {
            dir = DIR_HORIZONTAL;
        } else if (_y > _x + 8) {
            dir = DIR_VERTICAL;
        }
        return dir;
    }

    private void notifyEvent() {
        if (mListener != null) {
            // Dividing the offset by half the width maps the view edge to ±1. Example: width 400
            // and mX 300 give 100*2/400 = 0.5.
            float x = (float) ((mX - mCenterX) * 2.0 / mWidth);
            if (x < -1.0f) {
                x = -1.0f;
            } else if (x > 1.0f) {
                x = 1.0f;
            }
            float y = (float) ((mY - mCenterY) * 2.0 / mHeight);
            if (y < -1.0f) {
                y = -1.0f;
            } else if (y > 1.0f) {
                y = 1.0f;
            }
            mListener.onActionMove(x, -y);
        }
        // Redraws even when no listener is set, so the pointer still moves on screen.
        invalidate();
    }

    /**
     * Checked on every ACTION_MOVE, so a change takes effect mid-gesture.
     */
    public void setModeDirections(boolean modeDirections) {
        mModeDirections = modeDirections;
    }
}
