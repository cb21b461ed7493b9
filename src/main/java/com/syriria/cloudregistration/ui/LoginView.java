/*
 * Collects an email and password, optionally saves them for the next visit, and runs
 * authentication off the UI thread. When remember is on, the username goes into the Cloud
 * preferences and the password into an AccountManager account of the app's account type; resumeUi
 * refills the fields from that pair. CloudAuthenticationTask asks the API for a token, then on the
 * UI thread either asks for a security code and runs TwoAuthenticationTask, records the session
 * and moves on to the device table or the scanner, or shows an error. TwoAuthenticationTask reuses
 * that result handling and differs only in how the token is fetched.
 */
package com.syriria.cloudregistration.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.syriria.cloudregistration.CloudRegistrationApp;
import com.syriria.cloudregistration.R;
import com.syriria.cloudregistration.api.CloudRegistrationApi;

public class LoginView extends CloudView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createUi() {
        setContentView(R.layout.login_view);

        Button login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String server = "https://api.registration.example";
                // Both fields are trimmed, so leading or trailing spaces in the password are
                // dropped before it is saved or sent.
                final String username = ((EditText) findViewById(R.id.cloudEmailAddress)).getText().toString().trim();
                final String password = ((EditText) findViewById(R.id.cloudPassword)).getText().toString().trim();

                SharedPreferences.Editor editor = getSharedPreferences(LoginView.this.getServiceName(), MODE_PRIVATE).edit();
                // With remember on, the name goes into preferences and the password into
                // AccountManager. With it off, only the saved name is cleared, which resumeUi
                // reads as nothing to restore; any AccountManager entry is left in place.
                if (((Switch) findViewById(R.id.cloudRememberMe)).isChecked()) {
                    editor.putString("account", username);
                    editor.commit();

                    Account account = null;

                    AccountManager m = AccountManager.get(LoginView.this.getActivity());
                    Account[] accountArray = m.getAccountsByType("com.syriria.mobile.cloudregistration.account");
                    // Linear search that stops at the first account whose name equals the
                    // username, so an existing account has its password replaced instead of a
                    // second account being added.
                    for (int s = 0; account == null && s < accountArray.length; s++) {
                        if (accountArray[s].name.equals(username)) {
                            account = accountArray[s];
                        }
                    }
                    if (account != null) {
                        m.setPassword(account, password);
                    } else {
                        m.addAccountExplicitly(new Account(username, "com.syriria.mobile.cloudregistration.account"), password, null);
                    }
                }
                else {
                    editor.putString("account","");
                    editor.commit();
                }

                // The single null parameter is ignored by doInBackground; the task carries its
                // inputs in fields.
                new CloudAuthenticationTask(server, username, password).execute(new Object[]{null});
            }
        });
    }

    @Override
    protected void resumeUi() {
        EditText emailAddress = (EditText) findViewById(R.id.cloudEmailAddress);
        // Fields are reset first, so the form shows nothing unless a saved name still matches an
        // account below.
        emailAddress.setText("");
        EditText password = (EditText) findViewById(R.id.cloudPassword);
        password.setText("");
        Switch remember = (Switch) findViewById(R.id.cloudRememberMe);
        remember.setChecked(false);

        SharedPreferences sharedPreferences = getSharedPreferences(getServiceName(), MODE_PRIVATE);
        String account = sharedPreferences.getString("account", "");
        if(!account.isEmpty()) {
            Account credential = null;

            AccountManager manager = AccountManager.get(LoginView.this.getActivity());
            Account[] accounts = manager.getAccountsByType("com.syriria.mobile.cloudregistration.account");
            for (int s = 0; credential == null && s < accounts.length; s++) {
                if (accounts[s].name.equals(account)) {
                    credential = accounts[s];
                }
            }
            // If the saved name no longer has an account of this type, the fields stay empty and
            // the switch stays off.
            if (credential != null) {
                emailAddress.setText(account);
                password.setText(manager.getPassword(credential));
                remember.setChecked(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every selection and only logs it.
        Log.d(CloudRegistrationApp.TAG,"LoginView cloud login pressed");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no menu items.
        return true;
    }

    /**
     * Runs the second-factor step with the code typed into the security dialog. It inherits
     * onPreExecute and onPostExecute, so a second sentinel token here brings up the prompt again.
     */
    protected class TwoAuthenticationTask extends CloudAuthenticationTask  {
        protected String pin = null;

        public TwoAuthenticationTask(String server, String username, String password, String pin) {
            super(server, username, password);
            this.pin = pin;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // With a null pin no request is made, so token and error both stay null and
            // onPostExecute shows the default unavailable message.
            if(pin != null) {
                try {
                    CloudRegistrationApi api = new CloudRegistrationApi(server,username,password);
                    token = api.getTwoFactorAuthenticationToken(pin);
                    Log.d(CloudRegistrationApp.TAG, "LoginView access token (2 factor) received");
                } catch (Throwable t) {
                    error = t.getMessage();
                    Log.d(CloudRegistrationApp.TAG, "LoginView error (2 factor): " + t.toString());
                }
            }
            return null;
        }
    }

    /**
     * Runs the first login step. Fields written in doInBackground are read in onPostExecute, which
     * AsyncTask runs on the UI thread after the background work finishes.
     */
    protected class CloudAuthenticationTask  extends AsyncTask {

        protected ProgressDialog progress = null;
        protected String server = null;
        protected String username = null;
        protected String password = null;
        protected String token = null;
        protected String error = null;
        protected EditText input = null;

        public CloudAuthenticationTask(String server,String username,String password) {
            this.server = server;
            this.username = username;
            this.password = password;

            // The security-code input and the progress dialog are views, so the task must be
            // constructed on the UI thread, as the login click and the security-code Ok button
            // both do.
            input = new EditText(LoginView.this.getActivity());
            input.setSingleLine(true);

            progress = new ProgressDialog(getActivity());
            progress.setMessage("Please wait, authenticating the account...");
            progress.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            // The login button is disabled while the request runs so a second tap cannot start
            // another task; onPostExecute enables it again.
            progress.show();
            ((Button) findViewById(R.id.login)).setEnabled(false);
        }

        @Override
        protected void onPostExecute(Object result) {
            progress.dismiss();
            ((Button) findViewById(R.id.login)).setEnabled(true);
            // A non-null token is either the two-factor sentinel or a usable token; a null token
            // always takes the error branch.
            if (token != null) {
                if (token.equals(CloudRegistrationApi.TWO_FACTOR_REQUIRED)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(LoginView.this.getActivity());
                    alert.setTitle("Enter Security Code");
                    alert.setMessage("Enter security code: ");
                    alert.setView(input);
                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String pin = input.getText().toString().trim();
                            Log.d(CloudRegistrationApp.TAG, "2 factor onClick");
                            TwoAuthenticationTask task = new TwoAuthenticationTask(server, username, password, pin);
                            task.execute(new Object[]{null});
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel does nothing further and leaves the user on the login form.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.setCancelable(false);
                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else {
                    Log.d(CloudRegistrationApp.TAG, "LoginView authentication successful");

                    CloudRegistrationApp cloudRegistrationApp = (CloudRegistrationApp) getApplication();

                    // Records the session under the Cloud service name before navigating, so the
                    // next screen sees a logged-in state.
                    cloudRegistrationApp.setAuthenticationSuccessful(username, password,getServiceName());

                    // Start listing registered devices if any
                    if(cloudRegistrationApp.getDatabase().getAllQrCodes().size() > 0) {
                        Intent intent = new Intent(LoginView.this.getActivity(), TableView.class);
                        LoginView.this.startActivity(intent);
                    }
                    // Start scanning for devices if none registered
                    else {
                        Intent intent = new Intent(LoginView.this.getActivity(), GoogleScannerView.class);
                        LoginView.this.startActivity(intent);
                    }
                }
            } else {

                // error is still null when the exception had no message or none was thrown, so a
                // generic message is shown instead.
                if(error == null) {
                    error = "Service is temporarily unavailable, please try again later.";
                }
                Log.d(CloudRegistrationApp.TAG,"Error: " + error);

                AlertDialog.Builder alert = new AlertDialog.Builder(LoginView.this.getActivity());
                alert.setMessage(error)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                AlertDialog dialog = alert.create();
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Throwable is caught so that any failure, runtime errors included, becomes an error
            // message for onPostExecute rather than ending the background work abruptly.
            try {
                CloudRegistrationApi api = new CloudRegistrationApi(server,username,password);
                token = api.getAuthenticationToken();
                Log.d(CloudRegistrationApp.TAG, "LoginView access token received");
            } catch (Throwable t) {
                Log.d(CloudRegistrationApp.TAG, "LoginView error: " + t.toString());
                // getMessage may return null; onPostExecute replaces a null error with the generic
                // text.
                error = t.getMessage();
            }
            return null;
        }
    }
}
