/*
 * Draws a round, semi-transparent button and reports presses to a click listener. The label comes
 * from the android:text attribute and the fill colour from android:background. Every paint is
 * built once. onSizeChanged turns the view size into the circle's centre, radius, text size and
 * label offset, and onDraw uses those values. A press updates mIsPressed and mIsActive and then
 * calls invalidate, which redraws the fill in red when active and the border dashed while pressed.
 * The listener fires on touch-down, not on release.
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
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

public class ButtonView extends View {
    private Paint mBorderPaint;
    private Paint mBorderPressedPaint;
    private Paint mFillPaint;
    private Paint mFillActivePaint;
    private Paint mTextPaint;
    private int mCenterX;
    private int mCenterY;
    private int mRadius;
    private String mText;
    private String mInfoText;
    private int mBackgroundColor;
    private boolean mIsPressed;
    private boolean mIsActive;
    private int mWidth;
    private int mHeight;
    private int mTextY;
    private View.OnClickListener mOnClickListener;

    public ButtonView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each call asks for a single attribute, so index 0 always refers to that attribute. If
        // the XML gives no background, the fill falls back to green.
        TypedArray a = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.text});
        mText = a.getString(0);
        a.recycle();
        a = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.background});
        mBackgroundColor = a.getColor(0, Color.GREEN);
        a.recycle();
        // init must run after mBackgroundColor is read, because the fill paint copies that colour.
        init();
    }

    private void init() {
        // Replaces whatever background the XML set, so only the circle and its text are visible.
        setBackgroundColor(Color.TRANSPARENT);
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(8f);
        // setAlpha comes after setColor because setColor also overwrites the paint's alpha.
        mBorderPaint.setAlpha(200);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPressedPaint = new Paint();
        mBorderPressedPaint.setColor(Color.WHITE);
        mBorderPressedPaint.setStrokeWidth(8f);
        mBorderPressedPaint.setAlpha(200);
        mBorderPressedPaint.setStyle(Paint.Style.STROKE);
        // The 16 px on / 16 px off dashes make the pressed state visible on the border.
        mBorderPressedPaint.setPathEffect(new DashPathEffect(new float[]{16f, 16f}, 0f));
        mFillPaint = new Paint();
        mFillPaint.setColor(mBackgroundColor);
        mFillPaint.setAlpha(100);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillActivePaint = new Paint();
        mFillActivePaint.setColor(Color.RED);
        mFillActivePaint.setAlpha(100);
        mFillActivePaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mTextPaint.setAlpha(200);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        mCenterX = mWidth / 2;
        mCenterY = mHeight / 2;
        // The 8 px inset matches the stroke width, so the border stays inside the view. Example:
        // w=200, h=160 gives radius 80-8=72 and text size 72/3=24 (integer division).
        mRadius = Math.min(w, h) / 2 - 8;
        mTextPaint.setTextSize(mRadius / 3);
        if (!TextUtils.isEmpty(mText)) {
            Rect textBounds = new Rect();
            mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
            // exactCenterY is measured from the baseline and is negative for text above it, so
            // drawing at mCenterY - mTextY centres the glyphs vertically. The offset is measured
            // only here, from the text set at that time.
            mTextY = (int) textBounds.exactCenterY();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Draw order is fill, then border, then text, so the text stays on top of both circles.
        if (mIsActive) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mFillActivePaint);
        } else {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mFillPaint);
        }
        if (mIsPressed) {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mBorderPressedPaint);
        } else {
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mBorderPaint);
        }
        if (!TextUtils.isEmpty(mText)) {
            canvas.drawText(mText, mCenterX, mCenterY - mTextY, mTextPaint);
        }
        if (!TextUtils.isEmpty(mInfoText)) {
            // The info text uses the label paint and sits two text-heights below the centre.
            canvas.drawText(mInfoText, mCenterX, mCenterY + mTextPaint.getTextSize() * 2f, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean result;
        // getAction is compared without masking, so pointer-down and pointer-up events that carry
        // a pointer index fall through to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                result = onActionDown();
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events are consumed so the view keeps receiving the gesture and gets its UP
                // or CANCEL.
                result = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                result = onActionUp();
                break;
            default:
                result = super.onTouchEvent(event);
        }
        return result;
    }

    private boolean onActionDown() {
        // The guard stops a repeated DOWN from firing the click again before the finger is
        // released.
        if (!mIsPressed) {
            mIsPressed = true;
            invalidate();
            playSoundEffect(SoundEffectConstants.CLICK);
            if (mOnClickListener != null) {
                mOnClickListener.onClick(this);
            }
        }
        return true;
    }

    private boolean onActionUp() {
        mIsPressed = false;
        invalidate();
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // The listener is kept in a local field instead of being passed to View, so the only place
        // it is called is onActionDown.
        mOnClickListener = onClickListener;
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public void setBackground(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        mFillPaint.setColor(mBackgroundColor);
        // The alpha must be reapplied because setColor replaced it with the colour's own alpha.
        mFillPaint.setAlpha(100);
        invalidate();
    }

    public void setInfoText(String text) {
        mInfoText = text;
        invalidate();
    }

    public void setModeActive(boolean modeActive) {
        // In active mode the fill switches to the red paint. The pressed border is not affected.
        mIsActive = modeActive;
        invalidate();
    }
}
