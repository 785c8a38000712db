/*
 * Draws a scrolling compass tape for the yaw angle, in radians, passed to updateYaw. onDraw picks
 * a base angle on a 15° grid near the current yaw and places 14 marks at 15° steps from that base,
 * each offset from the centre by its angle difference, so the tape slides as yaw changes.
 * Multiples of 90° get cardinal letters, odd multiples of 45° get medium lines, and all other
 * marks get short ticks. A fixed white line in the centre marks the current heading.
 */
package xyz.alvotia.vorona.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CompassView extends View {
    private double mScale = Math.toRadians(15); // 15 deg
    private double mYaw;
    private int mCenterX;
    private int mCenterY;
    private Paint mTextPaint;
    private Paint mDebugPaint;
    private Paint mPointerPaint;
    private int mLineHeightSmall;
    private int mLineHeightMedium;
    private int mY;
    private double mPixelPerScale;

    public CompassView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    private void init() {
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(16f);
        mTextPaint.setStrokeWidth(4f);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mPointerPaint = new Paint();
        mPointerPaint.setColor(Color.WHITE);
        mPointerPaint.setStrokeWidth(2f);
        mPointerPaint.setStyle(Paint.Style.FILL);
        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.GREEN);
        mDebugPaint.setTextSize(12f);
        mDebugPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Marks are anchored to the bottom pixel row. Medium lines are a third of the height and
        // short ticks a sixth.
        mY = h - 1;
        mCenterX = w / 2;
        mCenterY = h / 2;
        mLineHeightSmall = h / 6;
        mLineHeightMedium = mLineHeightSmall * 2;
        // The width holds 12 steps of 15°. Example: w=600 gives 50 px per step (integer division),
        // about 191 px per radian.
        mPixelPerScale = (w / 12) / mScale;
        mTextPaint.setTextSize(h * 3 / 4);
        mDebugPaint.setTextSize(h / 2);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final double minYaw = getMinYaw();
        // Six steps on each side fill half the width. The extra step at i=7 covers the part of the
        // truncated base step that falls behind the yaw.
        for (int i = -6; i <= 7; i++) {
            double yaw = minYaw + (mScale * i);
            String text = getTextForYaw(yaw);
            int x = (int) (mCenterX + (yaw - mYaw) * mPixelPerScale);
            // "i" is the marker getTextForYaw returns for 45° marks.
            if (text.equals("i")) {
                canvas.drawLine(x, mY, x, mY - mLineHeightMedium, mTextPaint);
            } else if (!text.equals("")) {
                canvas.drawText(text, x, mY, mTextPaint);
            } else {
                canvas.drawLine(x, mY, x, mY - mLineHeightSmall, mTextPaint);
            }
        }
        canvas.drawLine(mCenterX, 0, mCenterX, mY, mPointerPaint);
    }

    private double getMinYaw() {
        // The int cast truncates toward zero, so a negative yaw gets a base above it. Example:
        // -20° gives -15°.
        int n = (int) (mYaw / mScale);
        return mScale * n;
    }

    private String getTextForYaw(final double radYaw) {
        String result;
        // Degrees are truncated. The ±1 tolerance in isDegRemainder absorbs this, so 89.99° still
        // counts as E.
        int yaw = (int) Math.toDegrees(radYaw);
        if (isDegRemainder(yaw, 360)) {
            result = "N";
        } else if (isDegRemainder(yaw - 90, 360)) {
            result = "E";
        } else if (isDegRemainder(yaw + 90, 360)) {
            result = "W";
        } else if (isDegRemainder(yaw + 180, 360)) {
            result = "S";

        } else if (isDegRemainder(yaw + 45, 90)) {
            result = "i";
        } else {
            result = "";
        }
        return result;
    }

    private boolean isDegRemainder(int yaw, int deg) {
        // Java's % keeps the sign of the dividend, and abs folds the result into 0..deg-1.
        // Accepting 0, 1 or deg-1 means within one degree. Example: -1, 359 and -359 all match
        // 360.
        int test = Math.abs(yaw % deg);
        return (test == 0 || test == 1 || test == deg - 1);
    }

    public void updateYaw(final double yaw) {
        mYaw = yaw;
        invalidate();
    }
}
