/*
 * Alert dialog that offers each key and generic motion event to an optional Listener first, and
 * falls back to normal dialog handling when no listener is set or the listener returns false.
 */
package xyz.alvotia.vorona.activity;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class GamepadSetupDialog extends AlertDialog {

    private Listener mListener;

    protected GamepadSetupDialog(Context context) {
        // Built as non-cancelable with no cancel listener, so the back key and outside touches do
        // not close it; only its buttons or a saved binding do.
        super(context, false, null);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((mListener != null) && mListener.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((mListener != null) && mListener.onGenericMotionEvent(event)) {
            return true;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Simple listener interface to bubble back key and motion events.
     */
    public static interface Listener {
        /**
         * Returning true consumes the key; returning false lets the AlertDialog handle it.
         */
        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onGenericMotionEvent(MotionEvent event);
    }
}
