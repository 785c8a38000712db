/*
 * Builds and shows modal Android dialogs on the given context and returns each one already
 * visible, so the caller owns dismissing it. The three progress dialogs share the app's alert
 * style and cannot be closed by back press or outside touch; two of them take a Cancel handler,
 * which gives the user the only way out. The seek-bar dialog maps a float range onto integer
 * progress and shows the callback's formatting of the current value as the bar moves. On Apply it
 * reports the chosen value through the callback, then dismisses itself.
 */
package xyz.alvotia.vorona.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import xyz.alvotia.vorona.R;

public class DialogUtils {

    /**
     * @param context
     *            Calling context
     */
    public static ProgressDialog showConnectionProgressDialog(Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context,
                R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Connecting ...");
        // Not cancelable and with no button, so only a dismiss on the returned dialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Progress dialog used for media fetching
     * 
     * @param context
     *            Calling context
     * @param cancelHandler
     *            Cancel button click handler
     */
    public static ProgressDialog showDownloadProgressDialog(Context context,
            DialogInterface.OnClickListener cancelHandler) {
        final ProgressDialog progressDialog = new ProgressDialog(context,
                R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Fetching medias");
        progressDialog.setCancelable(false);
        // Because the dialog is not cancelable, the negative button is the user's only exit; the
        // handler runs on click and the button also dismisses the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                cancelHandler);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Progress dialog used to download medias
     * 
     * @param selectedItems
     *            Number of items to be downloaded
     * @param context
     *            Calling context
     * @param cancelHandler
     *            Cancel button click handler
     */
    public static ProgressDialog showDownloadProgressDialog(int selectedItems,
            Context context, DialogInterface.OnClickListener cancelHandler) {
        final ProgressDialog progressDialog = new ProgressDialog(context,
                R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Downloading medias");
        // Each item owns 100 progress units, so the caller can report per-item percent: with 3
        // items the max is 300, and the second item at 40% is progress 140.
        progressDialog.setMax(selectedItems * 100);
        progressDialog.setSecondaryProgress(100);
        progressDialog.setProgress(0);
        // Null formats hide the number and percent text under the bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                cancelHandler);
        progressDialog.show();
        return progressDialog;
    }

    public interface SeekBarCallback {
        public void onApply(float value);

        public String format(float value);
    }

    public static Dialog showSeekBarDialog(Context context, String title,
                                           final float value, final float min,
                                           final float max, final SeekBarCallback callback) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_seekbar);
        dialog.setTitle(title);
        // Text
        final TextView txtParameter = (TextView) dialog
                .findViewById(R.id.txtParameter);
        txtParameter.setText(callback.format(value));
        // SeekBar
        int progress = Math.round((value - min) / (max - min) * 1000);
        final SeekBar sbParameter = (SeekBar) dialog
                .findViewById(R.id.sbParameter);
        sbParameter.setProgress(progress);
        sbParameter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Inverse of the mapping above, so dragging updates the label live; progress 250
                // on 0..2 gives 0.5. The value is only shown here, not applied.
                float value = min + (float) progress / 1000 * (max - min);
                txtParameter.setText(callback.format(value));
            }
        });
        // Apply button
        dialog.findViewById(R.id.btnApply).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the bar at click time rather than a cached value, so the value
                        // shown is the one applied; onApply runs before dismiss.
                        float value = min
                                + (float) sbParameter.getProgress() / 1000
                                * (max - min);
                        callback.onApply(value);
                        dialog.dismiss();
                    }
                });
        dialog.show();
        return dialog;
    }

    private DialogUtils() {
    }

}
