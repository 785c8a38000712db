/*
 * Collects an email, name, address and memo to register for a map service, with the fields
 * prefilled from values on the application's GlobalState. A button click validates the three
 * required fields. If they pass, it disables the button, starts registrateMapService on a
 * background task and at once hands an activation URL built from the same fields to whatever app
 * handles ACTION_VIEW. When the task ends the button is enabled again, and either a dialog that
 * closes this screen or an error toast appears.
 */
package xyz.alvotia.vorona.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.utils.ValidationUtils;

public class ActivateMapServiceActivity extends AppCompatActivity {

    private GlobalState mGlobalState;

    private EditText mEditEmail;
    private EditText mEditName;
    private EditText mEditAddress;
    private EditText mEditMemo;

    private Button mButtonRegistrate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_map_service);

        mGlobalState = (GlobalState) getApplication();

        mEditEmail = (EditText) findViewById(R.id.editEmail);
        mEditName = (EditText) findViewById(R.id.editName);
        mEditAddress = (EditText) findViewById(R.id.editAddress);
        mEditMemo = (EditText) findViewById(R.id.editMemo);

        mEditEmail.setText(mGlobalState.getBuyEmail());
        mEditName.setText(mGlobalState.getBuyName());
        mEditAddress.setText(mGlobalState.getBuyAddress());
        mEditMemo.setText(mGlobalState.getBuyMemo());


        mButtonRegistrate = (Button) findViewById(R.id.buttonRegistrateBtc);
        mButtonRegistrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validate marks every bad field, so nothing happens on this click unless all
                // three checks pass.
                if (validate()) {
                    // Stays disabled until onPostExecute turns it back on, so a second tap can't
                    // start a second registration while the first one runs.
                    mButtonRegistrate.setEnabled(false);
                    doRegistrate();
                    // The link opens right after the task starts, without waiting for its result,
                    // and reads the fields' current text.
                    openActivationLink();
                }
            }
        });
    }

    private void openActivationLink() {
        // Each value goes through Uri.encode so spaces, & and = can't split the query; a name "A &
        // B" is sent as A%20%26%20B.
        String url = "http://mapservice.example/btc/activate.php?" +
                "serviceId=1" +
                "&deviceId=" + Uri.encode(mGlobalState.getDeviceId_2()) +
                "&email=" + Uri.encode(mEditEmail.getText().toString()) +
                "&name=" + Uri.encode(mEditName.getText().toString()) +
                "&address=" + Uri.encode(mEditAddress.getText().toString()) +
                "&memo=" + Uri.encode(mEditMemo.getText().toString());

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Runs all three checks without stopping at the first failure, so each bad field gets its own
     * error marker; the memo is never checked.
     */
    private boolean validate() {
        boolean result = true;
        String email;
        String name;
        String address;

        email = mEditEmail.getText().toString();
        if (!ValidationUtils.isEmailValid(email)) {
            mEditEmail.setError("Error!");
            result = false;
        }

        name = mEditName.getText().toString();
        if (!ValidationUtils.isPersonNameValid(name)) {
            mEditName.setError("Error!");
            result = false;
        }

        address = mEditAddress.getText().toString();
        if (!ValidationUtils.isAddressValid(address)) {
            mEditAddress.setError("Error!");
            result = false;
        }

        return result;
    }

    /**
     * The field text is copied on the main thread into finals, because doInBackground runs on a
     * worker thread and reads only these copies.
     */
    private void doRegistrate() {
        final String email = mEditEmail.getText().toString();
        final String name = mEditName.getText().toString();
        final String address = mEditAddress.getText().toString();
        final String memo = mEditMemo.getText().toString();

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return mGlobalState.registrateMapService(email, name, address, memo);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Re-enabled after success and failure alike, so the user can submit again after
                // an error.
                mButtonRegistrate.setEnabled(true);
                if (result) {
                    showAlert();
                } else {
                    Toast.makeText(ActivateMapServiceActivity.this, "Something went wrong!", Toast.LENGTH_LONG).show();
                }
            }
        };
        task.execute();
    }

    private void showAlert() {
        String email = mEditEmail.getText().toString();
        String s = "Follow the step by step activation instructions sent to your email {email} to finish activating."
                .replaceAll("\\{email\\}", email);
        // Not cancelable, so OK is the only way out, and it finishes this activity.
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

}
