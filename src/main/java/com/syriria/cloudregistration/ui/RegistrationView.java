package com.syriria.cloudregistration.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.syriria.cloudregistration.CloudRegistrationApp;
import com.syriria.cloudregistration.QrCode;
import com.syriria.cloudregistration.QrCodeDatabase;
import com.syriria.cloudregistration.R;
import com.syriria.cloudregistration.Registration;
import com.syriria.cloudregistration.api.CloudRegistrationApi;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The registration view for the application.
 */
public class RegistrationView extends CloudView implements LocationListener
{
    /**
     * The last known location country.
     */
    protected String lastKnownCountry = null;

    /**
     * The last known timezone.
     */
    protected String lastKnownTimezone = null;

    /**
     * The last known latitude.
     */
    protected String lastKnownLatitude = null;

    /**
     * The last known longitude.
     */
    protected String lastKnownLongitude = null;

    @Override
    protected void createUi()
    {
        setContentView(R.layout.registration_view);
        addAsAuthenticatedView();
        final Button registrationButton = (Button)findViewById(R.id.cloudRegister);
        registrationButton.setOnClickListener(new View.OnClickListener()
        {
            /**
             * The register button has been pressed. If the user is still authenticated go ahead and gather all the
             * selected QR codes from the database and attempt to register the devices with the cloud, otherwise log out.
             *
             * @param v The view that was clicked.
             */
            public void onClick(View v)
            {
                Log.d(CloudRegistrationApp.TAG, "RegistrationView register onClick");
                CloudRegistrationApp application = (CloudRegistrationApp)getApplication();
                application.onAppResume();
                // An authentication time of zero means the session is no longer valid, so the user
                // is logged out instead of registering. onAppResume is called first so this check
                // sees the current state.
                if (application.getAuthenticationTime() > 0l)
                {
                    // The task is given the stored credentials because it logs in again to get a
                    // fresh token on each registration.
                    new RegistrationTask("https://service.example", application.getUsername(), application.getPassword()).execute((Object)null);
                }
                else
                {
                    application.logout();
                    logout();
                }
            }
        });

        final Button cancelButton = (Button)findViewById(R.id.cloudCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            /**
             * The cancel button has been pressed. So navigate back to the list view.
             *
             * @param v The view that was clicked.
             */
            public void onClick(View v)
            {
                Log.d(CloudRegistrationApp.TAG, "RegistrationView register onClick");
                Intent intent = new Intent(getActivity(), TableView.class);
                startActivity(intent);
            }
        });

        // Try to recover the last known values, these may be inserted into the fields on the fly if the 'Set Register To Use
        // This Device's Setting` is enabled.
        SharedPreferences pref = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
        String saved = pref.getString("country", "");
        if (!saved.isEmpty())
        {
            lastKnownCountry = saved;
        }
        saved = pref.getString("timezone", "");
        if (!saved.isEmpty())
        {
            lastKnownTimezone = saved;
        }
        saved = pref.getString("latitude", "");
        if (!saved.isEmpty())
        {
            lastKnownLatitude = saved;
        }
        saved = pref.getString("longitude", "");
        if (!saved.isEmpty())
        {
            lastKnownLongitude = saved;
        }
        final Switch deviceSwitch = (Switch)findViewById(R.id.useDeviceSettings);
        deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            /**
             * The device's settings flag has been changed, check if the device's settings should be used for the
             * country, timezone, latitude and longitude. If enabled assigned them based on the last known values.
             *
             * @param buttonView The compound button. 
             * @param isChecked The changed checkbox in a boolean.
             */
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // All four fields are cleared first. Turning the switch off then leaves them
                // empty, and turning it on fills only the values that are known.
                EditText editText = (EditText)findViewById(R.id.cloudCountry);
                editText.setText("");
                editText = (EditText)findViewById(R.id.cloudTimezone);
                editText.setText("");
                editText = (EditText)findViewById(R.id.cloudLatitude);
                editText.setText("");
                editText = (EditText)findViewById(R.id.cloudLongitude);
                editText.setText("");
                if (isChecked)
                {
                    if (lastKnownCountry != null)
                    {
                        editText = (EditText)findViewById(R.id.cloudCountry);
                        editText.setText(lastKnownCountry);
                    }
                    if (lastKnownTimezone != null)
                    {
                        editText = (EditText)findViewById(R.id.cloudTimezone);
                        editText.setText(lastKnownTimezone);
                    }
                    if (lastKnownLatitude != null)
                    {
                        editText = (EditText)findViewById(R.id.cloudLatitude);
                        editText.setText(lastKnownLatitude);
                    }
                    if (lastKnownLongitude != null)
                    {
                        editText = (EditText)findViewById(R.id.cloudLongitude);
                        editText.setText(lastKnownLongitude);
                    }
                }
            }
        });
    }

    /**
     * The create options menu, create the ACTION bar items.
     *
     * @param menu The menu to inflate with items.
     *
     * @return true to show the menu, false to suppress it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.authenticated_menu, menu);
        return true;
    }

    /**
     * An options item has been selected by the user, handle the item.
     *
     * @param item The menu item selected.
     *
     * @return true to process no further, false to continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_scan:
            {
                // Switch to the scanning view as the scan menu item has been selected.
                Log.d(CloudRegistrationApp.TAG, "RegistrationView scan pressed");
                Intent intent = new Intent(this, GoogleScannerView.class);
                startActivity(intent);
            }
            break;

            case R.id.action_list:
            {
                // Switch to the list view as the list menu item has been selected.
                Log.d(CloudRegistrationApp.TAG, "RegistrationView list pressed");
                Intent intent = new Intent(this, TableView.class);
                startActivity(intent);
            }
            break;

            case R.id.action_logout:
            {
                // Log the user out as the logout menu item has been selected.
                Log.d(CloudRegistrationApp.TAG, "RegistrationView logout pressed");
                ((CloudRegistrationApp)getApplication()).logout();
                logout();
            }
            break;

            default: break;
        }
        return true;
    }

    /**
     * The result of an asynchronous permissions request.
     *
     * @param requestCode The callback identifier.
     * @param permissions The permissions that were requested.
     * @param grantResults The grant results for the requested permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 0)
        {
            Log.d(CloudRegistrationApp.TAG, "RegistrationView onRequestPermissionsResult");
        }
    }

    /**
     * The registration view is being resumed from a being paused. So in response display the number of QR codes that are
     * set to be registered. Also start listening for changes to the user's current location in order to help determine the
     * site country, latitude and longitude. Again just in case this is the first time the service has been run, check
     * for location permissions.
     */
    @Override
    protected void resumeUi()
    {
        CloudRegistrationApp application = (CloudRegistrationApp)getApplication();
        if (application.getAuthenticationTime() > 0l)
        {
            ArrayList<QrCode> codes = application.getDatabase().getSelectedQrCodes();
            StringBuilder builder = new StringBuilder();
            builder.append(codes.size());
            builder.append(" device");
            // Zero and one both use the singular "device". Only two or more add an "s".
            if (codes.size() > 1)
            {
                builder.append("s");
            }
            builder.append(" will be registered with the following: ");
            TextView messageView = (TextView)findViewById(R.id.registerMessage);
            messageView.setText(builder.toString());

            SharedPreferences pref = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
            String userSite = pref.getString("userSite", "");
            String userCountry = pref.getString("userCountry", "");
            String userTimezone = pref.getString("userTimezone", "");
            String userLatitude = pref.getString("userLatitude", "");
            String userLongitude = pref.getString("userLongitude", "");
            boolean useSystem = pref.getBoolean("useSystem", false);
            final Switch settingsSwitch = (Switch)findViewById(R.id.useDeviceSettings);
            // This is set before the fields are restored. setChecked fires the switch listener,
            // which clears and refills the four location fields; the saved user values written
            // below then overwrite them.
            settingsSwitch.setChecked(useSystem);
            EditText editText = (EditText)findViewById(R.id.cloudSite);
            editText.setText(userSite);
            editText = (EditText)findViewById(R.id.cloudCountry);
            editText.setText(userCountry);
            editText = (EditText)findViewById(R.id.cloudTimezone);
            editText.setText(userTimezone);
            editText = (EditText)findViewById(R.id.cloudLatitude);
            editText.setText(userLatitude);
            editText = (EditText)findViewById(R.id.cloudLongitude);
            editText.setText(userLongitude);

            // Initially set the last known timezone from the default timezone.
            TimeZone tz = Calendar.getInstance().getTimeZone();
            if (tz != null)
            {
                lastKnownTimezone = tz.getID();
            }

            // Start listening for location changes so country, latitude and longitude are filled in. For Android versions older
            // than M retrieve permissions for ACCESS_FINE_LOCATION.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Request code 0 is the value onRequestPermissionsResult checks. Updates are
                    // not started until a later resume finds the permission granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

                    // Display the location settings immediately, without waiting for the user to respond to the
                    // permission request.
                    Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent1);
                }
                else
                {
                    LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                    if (locationManager != null)
                    {
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        {
                            // A minimum time of 0 with a 10 metre minimum distance means updates
                            // arrive whenever the device moves at least 10 metres. Both providers
                            // report to this same listener.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 10f, this);
                        }
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 10f, this);
                        }
                        Location tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.d(CloudRegistrationApp.TAG, "RegistrationView onResume <23 Location -> " + tempLocation);
                    }
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 0);
                }
                else
                {
                    LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                    if (locationManager != null)
                    {
                         if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                        {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0l, 10f, this);
                        }
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0l, 10f, this);
                        }
                         Location tempLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.d(CloudRegistrationApp.TAG, "RegistrationView onResume>=23 Location -> " + tempLocation);
                    }
                }
            }
        }
    }

    /**
     * The registration view is being paused, so in response stop location based updates and save the site, country,
     * timezone, latitude and longitude for future use.
     */
    @Override
    protected void pauseUi()
    {
        // Older than M need location permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // removeUpdates is only called when the permission is held, matching resumeUi, which
            // only registers the listener in that case.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if (locationManager != null)
                {
                    locationManager.removeUpdates(this);
                }
            }
        }
        // M or later needs location permissions.
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if (locationManager != null)
                {
                    locationManager.removeUpdates(this);
                }
            }
        }

        EditText editText = (EditText)findViewById(R.id.cloudSite);
        String userSite = editText.getText().toString().trim();
        editText = (EditText)findViewById(R.id.cloudCountry);
        String userCountry = editText.getText().toString().trim();
        editText = (EditText)findViewById(R.id.cloudTimezone);
        String userTimezone = editText.getText().toString().trim();
        editText = (EditText)findViewById(R.id.cloudLatitude);
        String userLatitude = editText.getText().toString().trim();
        editText = (EditText)findViewById(R.id.cloudLongitude);
        String userLongitude = editText.getText().toString().trim();
        SharedPreferences pref = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("userSite", userSite);
        editor.putString("userCountry", userCountry);
        editor.putString("userLatitude", userLatitude);
        editor.putString("userLongitude", userLongitude);
        editor.putString("userTimezone", userTimezone);

        final Switch deviceSwitch = (Switch)findViewById(R.id.useDeviceSettings);
        // The key is removed rather than set to false. The next resume then reads the default of
        // false.
        if (deviceSwitch.isChecked())
        {
            editor.putBoolean("useSystem", true);
        }
        else
        {
            editor.remove("useSystem");
        }
        // commit writes synchronously, so the values are stored before the view is resumed again.
        editor.commit();
    }

    /**
     * The user's location has changed. Record the latitude/longitude and timezone, reverse geocode the country and save
     * them for future use.
     *
     * @param location The user's current location.
     */
    public void onLocationChanged(Location location)
    {
        // Use Decimal format to set the rounding to 3 decimal places.
        DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        lastKnownLatitude = df.format(location.getLatitude());
        lastKnownLongitude = df.format(location.getLongitude());
        TimeZone tz = Calendar.getInstance().getTimeZone();
        if (tz != null)
        {
            lastKnownTimezone = tz.getID();
        }
        Log.d(CloudRegistrationApp.TAG, "onLocationChanged latitude -> " + lastKnownLatitude + " longititude -> " + lastKnownLongitude);

        // Reverse geo code to convert a latitude and longitude to the country.
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try
        {
            // Reverse geocoding may block on the network and may throw. Without a country the
            // coordinates and timezone are still filled in and saved.
            try
            {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }
            catch (IOException e)
            {
                Log.e(CloudRegistrationApp.TAG, "Error: ", e);
                addresses = new ArrayList<Address>();
            }
            if (addresses.size() > 0)
            {
                lastKnownCountry = addresses.get(0).getCountryName();
                Log.d(CloudRegistrationApp.TAG, "onLocationChanged country -> " + lastKnownCountry);
            }

            final Switch deviceSwitch = (Switch)findViewById(R.id.useDeviceSettings);
            if (deviceSwitch.isChecked())
            {
                EditText editText = (EditText)findViewById(R.id.cloudCountry);
                // Only a non-empty country overwrites the field. A geocoder result without a
                // country name leaves the user's entry as it is.
                if ((lastKnownCountry != null) && (!lastKnownCountry.isEmpty()))
                {
                    editText.setText(lastKnownCountry);
                }
                editText = (EditText)findViewById(R.id.cloudTimezone);
                if (lastKnownTimezone != null)
                {
                    editText.setText(lastKnownTimezone);
                }
                editText = (EditText)findViewById(R.id.cloudLatitude);
                if ((lastKnownLatitude != null) && (!lastKnownLatitude.isEmpty()))
                {
                    editText.setText(lastKnownLatitude);
                }
                editText = (EditText)findViewById(R.id.cloudLongitude);
                if ((lastKnownLongitude != null) && (!lastKnownLongitude.isEmpty()))
                {
                    editText.setText(lastKnownLongitude);
                }
            }

            // Save the country (if found), the latitude/longitude and the timezone for future use.
            SharedPreferences pref = getSharedPreferences(getServiceName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // A null country is not written, so the previously stored country is kept. Latitude,
            // longitude and timezone are always overwritten.
            if (lastKnownCountry != null)
            {
                editor.putString("country", lastKnownCountry);
            }
            editor.putString("latitude", lastKnownLatitude);
            editor.putString("longitude", lastKnownLongitude);
            editor.putString("timezone", lastKnownTimezone);
            editor.commit();
        }
        catch (Throwable t)
        {
            Log.e(CloudRegistrationApp.TAG, "Error: ", t);
        }
    }

    /**
     * A location provider has been disabled, nothing to do.
     *
     * @param provider The name of the location provider.
     */
    public void onProviderDisabled(String provider)
    {
    }

    /**
     * A location provider has been enabled, nothing to do.
     *
     * @param provider The name of the location provider.
     */
    public void onProviderEnabled(String provider)
    {
    }

    /**
     * Called when the provider's status changed. This method is called when a provider is unable to fetch a location or
     * if the provider has recently become available after a period of unavailability.
     *
     * @param provider The name of the location provider associated with this update.
     * @param status The new status of the provider.
     * @param extras An optional Bundle which will contain provider specific status variables.
     */ 
    public void onStatusChanged(String provider, int status, Bundle extras) 
    {
    }

    /**
     * Runs login and batched registration off the UI thread. It reports through the success, skip,
     * error and token fields, which onPostExecute reads afterwards.
     */
    protected class RegistrationTask extends AsyncTask
    {
        /**
         * Progress dialog to be shown while registering.
         */
        protected ProgressDialog progress = null;

        /**
         * The server instance to use to access the registration APIs.
         */
        protected String server = null;

        /**
         * The site username for this site.
         */
        protected String username = null;

        /**
         * The password for this site.
         */
        protected String password = null;

        /**
         * The authentication token, retrieved before running the registration logic if not already set.
         */
        protected String token = null;

        /**
         * If an error occurred while registering the QR code with the cloud, then this error message will be set.
         */
        protected String error = null;

        /**
         * The location site recorded for this registration.
         */
        protected String site = null;

        /**
         * The location country recorded for this registration.
         */
        protected String country = null;

        /**
         * The timezone to assign to the location.
         */
        protected String timezone = null;

        /**
         * The location latitude recorded for this registration.
         */
        protected String latitude = null;

        /**
         * The location longitude recorded for this registration.
         */
        protected String longitude = null;

        /**
         * The list of device serials that were successfully registered with the cloud.
         */
        protected ArrayList<String> success = null;

        /**
         * The number of devices that were previously registered and skipped registration.
         */
        protected int skip = 0;

        /**
         * The input security code field;
         */
        protected EditText input = null;

        /**
         * Construct the asynchronous registration task.
         */
        public RegistrationTask(String server, String username, String password)
        {
            // Cache the server, username and password in the registration task for later use when needed.
            this.server = server;
            this.username = username;
            this.password = password;

            // Create the security code input field and the progress dialog shown while registering.
            input = new EditText(getActivity());
            input.setSingleLine(true);
            progress = new ProgressDialog(getActivity());
            progress.setMessage("Please wait, registering the devices...");
            // The progress dialog is not cancelable, so the user can't dismiss it while a
            // background registration is still running.
            progress.setCancelable(false);
        }

        /**
         * The registration operation is getting ready to be kicked off. So display a progress dialog to inform the user
         * and read the registration fields.
         */
        @Override
        protected void onPreExecute()
        {
            // The fields are read here on the UI thread before doInBackground starts. Edits made
            // while the task runs are therefore not used.
            progress.show();
            EditText editText = (EditText)findViewById(R.id.cloudSite);
            site = editText.getText().toString().trim();
            editText = (EditText)findViewById(R.id.cloudCountry);
            country = editText.getText().toString().trim();
            editText = (EditText)findViewById(R.id.cloudTimezone);
            timezone = editText.getText().toString().trim();
            editText = (EditText)findViewById(R.id.cloudLatitude);
            latitude = editText.getText().toString().trim();
            editText = (EditText)findViewById(R.id.cloudLongitude);
            longitude = editText.getText().toString().trim();
            final Button registrationButton = (Button)findViewById(R.id.cloudRegister);
            // Disabling the button prevents a second concurrent registration of the same selected
            // codes. It is re-enabled in onPostExecute.
            registrationButton.setEnabled(false);
        }

        /**
         * The registration task has completed. So in response display a final message to the user indicating whether the
         * registration was successful or not. This message is a message that must be seen and acknowledged by the user
         * before proceeding.
         * 
         * @param result Unused.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            progress.dismiss();
            final Button registrationButton = (Button)findViewById(R.id.cloudRegister);
            registrationButton.setEnabled(true);

            // If two factor authentication is required, prompt the user for the security code.
            if ((token != null) && (token.equals(CloudRegistrationApi.TWO_FACTOR_REQUIRED)))
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Enter Security Code");
                builder.setMessage("Enter security code: ");
                builder.setView(input);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    /**
                     * The user has entered the security code, run the two factor authentication and registration.
                     *
                     * @param dialog The dialog.
                     * @param which The button selected.
                     */
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String requestedCode = input.getText().toString().trim();
                        Log.d(CloudRegistrationApp.TAG, "2 factor onClick");
                        new TwoAuthenticationTask(server, username, password, requestedCode).execute((Object)null);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    /**
                     * The user has chosen to cancel the registration.
                     *
                     * @param dialog The dialog.
                     * @param which The button selected.
                     */
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                // The dialog is not cancelable, so the user must choose Ok or Cancel. Cancel
                // simply abandons the registration and leaves the selected codes unregistered.
                builder.setCancelable(false).create().show();
            }
            else
            {
                if (success != null)
                {
                    Log.d(CloudRegistrationApp.TAG, "RegistrationView registration successful");

                    // Only display a success message if there is no error message being displayed in which case only the
                    // error will be reported.
                    if (error == null)
                    {
                        StringBuilder builder = new StringBuilder();
                        if (success.size() == 1)
                        {
                            builder.append("Device has been ");
                        }
                        else
                        {
                            builder.append(success.size());
                            builder.append(" devices have been ");
                        }
                        builder.append("successfully registered.\n\n");
                        if (skip > 0)
                        {
                            if (skip == 1)
                            {
                                builder.append("1 device was already registered and ignored.");
                            }
                            else
                            {
                                builder.append(skip);
                                builder.append(" devices were already registered and ignored.");
                            }
                        }
                        final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setMessage(builder.toString()).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            /**
                             * The user has chosen to ok the the results display. Proceed with switching to the table
                             * view.
                             *
                             * @param dialog The dialog.
                             * @param id The button selected.
                             */
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Switch to the table view for more registration.
                                Intent intent = new Intent(getActivity(), TableView.class);
                                startActivity(intent);
                            }
                        });
                        builder1.create().show();
                    }
                }
                if (error != null)
                {
                    Log.d(CloudRegistrationApp.TAG, "Error: " + error);
                    StringBuilder builder = new StringBuilder();
                    if ((success != null) && (success.size() > 0))
                    {
                        builder.append(success.size());
                        if (success.size() == 1)
                        {
                            builder.append(" device has been ");
                        }
                        else
                        {
                            builder.append(" devices have been ");
                        }
                        builder.append("successfully registered.\n\n");
                    }
                    if (skip > 0)
                    {
                        if (skip == 1)
                        {
                            builder.append("1 device was already registered and ignored.\n\n");
                        }
                        else
                        {
                            builder.append(skip);
                            builder.append(" devices were already registered and ignored.\n\n");
                        }
                    }
                    builder.append("An error has occurred during the registration process.\n\n").append(error);
                    final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage(builder.toString()).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        /**
                         * The user has chosen to ok the message, proceed with switching back to the list of unregistered QR
                         * codes. 
                         *
                         * @param dialog The dialog.
                         * @param id The button selected.
                         */
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // If the error does not indicate invalid user credentials display the list anyway, otherwise
                            // log the user out if there is no token.
                            if (!error.equals("Unable to authenticate the user credentials."))
                            {
                                token = "";
                            }
                            if (token == null)
                            {
                                ((CloudRegistrationApp)getApplication()).logout();
                                logout();
                            }
                            else
                            {
                                Intent intent = new Intent(getActivity(), TableView.class);
                                startActivity(intent);
                            }
                        }
                    });
                    builder1.create().show();
                }

                // Neither success nor error, so the devices were already registered and the registration is ignored.
                if ((success == null) && (error == null))
                {
                    String message = "Ignoring registration, device is already registered.";
                    // Zero and two or more both use the plural wording. Only exactly one skipped
                    // device uses the singular.
                    if (skip != 1)
                    {
                        message = "Ignoring registration, devices are already registered.";
                    }
                    final AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                    builder1.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {
                        /**
                         * The user has chosen to ok the message, proceed with switching back to the list of unregistered QR
                         * codes.
                         *
                         * @param dialog The dialog.
                         * @param id The button selected.
                         */
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Switch to the table view for more registration.
                            Intent intent = new Intent(getActivity(), TableView.class);
                            startActivity(intent);
                        }
                    });
                    builder1.create().show();
                }
            }
        }


        /**
         * Perform the actual registration operation in a background thread. The display of the results is done in the UI
         * task in order to display the results to the user.
         *
         * @param code Unused.
         */
        @Override
        protected Object doInBackground(Object... code)
        {
            try
            {
                // Create the the API/library instance used to get the authentication token and start the registration
                // operation.
                CloudRegistrationApi api = new CloudRegistrationApi(server, username, password);

                // If an authentication token was not already received go ahead and retrieve it now.
                if (token == null)
                {
                    // Log into the cloud and retrieve the authentication token. If two factor is enabled this will indicate
                    // that the second step needs to be completed.
                    token = api.getAuthenticationToken();
                }
                Log.d(CloudRegistrationApp.TAG, "RegistrationView access token -> " + (token == null ? "null" : "received"));

                // If the user was successfully authenticated go ahead and continue with the registration.
                if ((token != null) && (!token.equals(CloudRegistrationApi.TWO_FACTOR_REQUIRED)))
                {
                    CloudRegistrationApp application = (CloudRegistrationApp)getApplication();

                    // Query the cloud for the list of registered APs and switches. Use this list to ignore registration
                    // for those devices.
                    QrCodeDatabase database = application.getDatabase();
                    ArrayList<QrCode> codes = database.getSelectedQrCodes();
                    ArrayList<QrCode> addAps = new ArrayList<QrCode>();
                    ArrayList<String> aps = api.getRegisteredAps(token);
                    ArrayList<String> switches = api.getRegisteredSwitches(token);
                    for (int i = 0; i < codes.size(); i ++)
                    {
                        QrCode qrCode = codes.get(i);
                        String serial = qrCode.getSerial();
                        // A serial already known to the cloud as an AP or a switch is marked
                        // registered locally and counted in skip. It is never sent to register, so
                        // it can't appear in success.
                        if ((aps.contains(serial)) || (switches.contains(serial)))
                        {
                            Log.d(CloudRegistrationApp.TAG, "Device -> " + qrCode.getSerial() + " is already registered");
                            database.setQrCodeRegistered(qrCode.getSerial());
                            skip ++;
                        }
                        else
                        {
                            addAps.add(qrCode);
                        }
                    }

                    // Register the devices in batches of 50.
                    int count = addAps.size() / CloudRegistrationApi.MAX_QRCODES_PER_MESSAGE;
                    if ((addAps.size() % CloudRegistrationApi.MAX_QRCODES_PER_MESSAGE) > 0)
                    {
                        count ++;
                    }
                    for (int i = 0; i < count; i ++)
                    {
                        // The start of batch i is i * 50. The end is clamped to the list size, so
                        // the last batch of 120 devices covers indexes 100 up to 119 rather than
                        // reading past the end.
                        int start = (i * CloudRegistrationApi.MAX_QRCODES_PER_MESSAGE);
                        int end = start + CloudRegistrationApi.MAX_QRCODES_PER_MESSAGE;
                        if (end > addAps.size())
                        {
                            end = addAps.size();
                        }
                        ArrayList<QrCode> batch = new ArrayList<QrCode>();
                        for (int j = start; j < end; j ++)
                        {
                            batch.add(addAps.get(j));
                        }

                        // Perform the registration operation using the serials and security codes provided.
                        Registration registration = api.register(application.getUsername(), token, site, country, timezone, latitude, longitude, batch);
                        ArrayList<String> tempSuccess = registration.getSuccess();
                        if ((tempSuccess != null) && (tempSuccess.size() > 0))
                        {
                            // The success list stays null until at least one serial is reported
                            // back. onPostExecute relies on this: a null success list together
                            // with a null error is read as "all devices were already registered".
                            if (success == null)
                            {
                                success = new ArrayList<String>();
                            }
                            for (int j = 0; j < tempSuccess.size(); j ++)
                            {
                                // If the registration was successful set this QR code as being registered to remove it
                                // from the QR code list.
                                database.setQrCodeRegistered(tempSuccess.get(j));
                                success.add(tempSuccess.get(j));
                            }
                        }
                        ArrayList<String> tempFailed = registration.getFailed();
                        if ((tempFailed != null) && (tempFailed.size() > 0))
                        {
                            // Only the first failure message is kept, across all batches. Later
                            // failures are still counted as not registered, but their text is
                            // dropped.
                            if (error == null)
                            {
                                error = tempFailed.get(0);
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                Log.d(CloudRegistrationApp.TAG, "RegistrationView error: " + t.toString());
                // Any failure, including network or parse errors from the API, ends up as the
                // error text. The devices already registered in earlier batches keep their success
                // entries and stay marked registered in the database.
                error = (t.getMessage() != null) ? t.getMessage() : t.toString();
            }
            return(null);
        }
    }

    /**
     * Completes the second login step with the entered pin and then reuses the parent's
     * registration logic and result display.
     */
    protected class TwoAuthenticationTask extends RegistrationTask
    {
        /**
         * The user's entered pin number.
         */
        protected String pin = null;

        /**
         * Construct the asynchronous authentication and registration task.
         *
         * @param server The server instance to use to access the retrieve the authentication token.
         * @param username The site username for this site.
         * @param password The password for this site.
         * @param pin The pin to use for two factor authentication.
         */
        public TwoAuthenticationTask(String server, String username, String password, String pin)
        {
            super(server, username, password);
            this.pin = pin;
        }

        /**
         * Perform the two factor authentication and then the registration operation in a background thread. The display
         * of the results is done in the UI task in order to display the results to the user.
         *
         * @param code Unused.
         */
        @Override
        protected Object doInBackground(Object... code)
        {
            if (pin != null)
            {
                try
                {
                    // Create the API/library instance used to get the authentication token and start the registration
                    // operation.
                    CloudRegistrationApi api = new CloudRegistrationApi(server, username, password);
                    token = api.getTwoFactorAuthenticationToken(pin);
                    Log.d(CloudRegistrationApp.TAG, "RegistrationView access token (2 factor) -> " + (token == null ? "null" : "received"));

                    // If the two factor authentication was successful go ahead and continue with the registration.
                    if (!token.equals(CloudRegistrationApi.TWO_FACTOR_REQUIRED))
                    {
                        // This runs the normal registration using the token just set. The parent
                        // skips its own login because the token is no longer null.
                        super.doInBackground(code);
                    }
                    else
                    {
                        error = "Unable to authenticate user, two factor authentication failed.";
                    }
                }
                catch (Throwable t)
                {
                    error = (t.getMessage() != null) ? t.getMessage() : t.toString();
                    Log.d(CloudRegistrationApp.TAG, "RegistrationView error (2 factor): " + t.toString());
                }
            }
            return(null);
        }

        /**
         * The two factor registration task has completed. So in response display a final message to the user indicating
         * whether the two factor authentication was successful or not. This message is a message that must be seen and
         * acknowledged by the user before proceeding.
         *
         * @param result Unused.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Log.d(CloudRegistrationApp.TAG, "onPostExecute, token -> " + (token == null ? "null" : "received"));

            // If two factor authentication failed, display a message to inform them of the error otherwise go ahead and
            // continue with the registration results.
            if ((token != null) && (!token.equals(CloudRegistrationApi.TWO_FACTOR_REQUIRED)))
            {
                super.onPostExecute(result);
            }
            else
            {
                // This path bypasses super.onPostExecute, so it must dismiss the progress dialog
                // and re-enable the register button itself. Otherwise the button would stay
                // disabled.
                progress.dismiss();
                final Button registrationButton = (Button)findViewById(R.id.cloudRegister);
                registrationButton.setEnabled(true);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error).setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    /**
                     * The user has acknowledged the error, just dismiss the dialog.
                     *
                     * @param dialog The dialog.
                     * @param id The button selected.
                     */
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                builder.create().show();
            }
        }
    }
}
