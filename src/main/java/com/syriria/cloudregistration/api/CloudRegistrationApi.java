/*
 * Talks to a cloud management service over HTTPS with JSON bodies. It trades the stored username
 * and password for an access token, trades an authenticator code for a token when two-factor login
 * is required, registers a site together with a list of QR-code devices, and lists the serial
 * numbers of registered APs and switches. The server prefix and the credentials are the only
 * shared state, and each request URL is that prefix plus a fixed path. Callers call
 * getAuthenticationToken first, and getTwoFactorAuthenticationToken if it returned
 * TWO_FACTOR_REQUIRED. They then pass the token to register and the listing methods, which send it
 * as a Bearer header. Each request opens its own connection, reads the body through read, and
 * disconnects in a finally block.
 */
package com.syriria.cloudregistration.api;

import android.util.Log;

import com.syriria.cloudregistration.CloudRegistrationApp;
import com.syriria.cloudregistration.QrCode;
import com.syriria.cloudregistration.Registration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRegistrationApi
{
    /**
     * Sentinel that getAuthenticationToken returns instead of a token when the service flags
     * two-factor login. Callers compare the result against it to know that an authenticator code
     * must be sent next.
     */
    public static final String TWO_FACTOR_REQUIRED = "***twoFactorRequired";

    public static final int MAX_QRCODES_PER_MESSAGE = 50;

    protected String server = null;
    protected String username = null;
    protected String password = null;

    public CloudRegistrationApi(String server, String username, String password)
    {
        setCredentials(server, username, password);
    }

    /**
     * Replaces all three values at once, and later requests use the new values. No token is cached
     * here, so a token obtained earlier stays whatever the service allows.
     */
    public void setCredentials(String server, String username, String password)
    {
        this.server   = server;
        this.username = username;
        this.password = password;
    }

    /**
     * Posts a password grant and returns the access_token from a 200 response, or
     * TWO_FACTOR_REQUIRED when the response flags it. Otherwise it throws IOException with a fixed
     * message, so the service's own wording never reaches the caller.
     */
    public String getAuthenticationToken() throws IOException, JSONException
    {
        String jsonReadout = null;
        String accessToken = null;

        String url = this.server + "/management/v1/oauth2/token";

        URL cloud = null;
        OutputStreamWriter outputStream = null;
        HttpsURLConnection connection = null;

        try
        {
            JSONObject credentialsJson = new JSONObject();
            credentialsJson.put("grantType", "password");
            credentialsJson.put("userId", this.username);
            credentialsJson.put("password", this.password);
            credentialsJson.put("scope", "myScope");

            cloud = new URL(url);
            connection = (HttpsURLConnection) cloud.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", "127.0.0.1");
            connection.setRequestMethod("POST");

            // The writer uses the platform default charset, which on Android is UTF-8, matching
            // the UTF-8 decoding in read.
            outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(credentialsJson.toString());
            outputStream.flush();

            // getResponseCode sends the request and waits for the status line, so the body is read
            // only after the branch below picks the right stream.
            int responseCode = connection.getResponseCode();

            Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response code -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                jsonReadout = read(connection.getInputStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response received");

                // The body is parsed before the substring test, so a 200 body that is not a JSON
                // object throws JSONException rather than reaching the "temporarily unavailable"
                // IOException.
                JSONObject jsonResponse = new JSONObject(jsonReadout);
                if (jsonReadout.contains("access_token"))
                {
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json authentication response received");
                    if (jsonResponse.has("access_token"))
                    {
                        accessToken = jsonResponse.getString("access_token");
                    }
                }

                // check for 2FA
                if (jsonReadout.contains("twoFactorAuthenticationRequired"))
                {
                    // This check runs after the token is read, so when a response carries both
                    // access_token and twoFactorAuthenticationRequired true, the sentinel replaces
                    // the token. If the flag is false, the token stands.
                    if (jsonResponse.has("twoFactorAuthenticationRequired"))
                    {
                        boolean twoFactorAuthentication = jsonResponse.getBoolean("twoFactorAuthenticationRequired");
                        if (twoFactorAuthentication)
                        {
                            accessToken = TWO_FACTOR_REQUIRED;
                        }
                    }
                }
            }
            else
            {
                // getErrorStream returns null when the error has no body, and read turns that into
                // "". The contains test then fails, and the null check below throws the
                // unavailable message.
                jsonReadout = read(connection.getErrorStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https error response -> " + jsonReadout);

                if (jsonReadout.contains("error"))
                {
                    JSONObject jsonResponse = new JSONObject(jsonReadout);
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json authentication error -> " + jsonResponse.toString());

                    // The description is only logged, and the caller gets the fixed credentials
                    // message. An "error" body without error_description falls through to the
                    // unavailable message.
                    if (jsonResponse.has("error_description"))
                    {
                        String message = jsonResponse.getString("error_description");
                        Log.w(CloudRegistrationApp.TAG, "CloudRegistrationApi authentication error -> " + message);
                        throw new IOException("Unable to authenticate the user credentials.");
                    }
                }
            }

            // Also reached on a 200 response with neither access_token nor a true two-factor flag,
            // for example {"twoFactorAuthenticationRequired":false}.
            if (accessToken == null)
            {
                throw new IOException("Service is temporarily unavailable, please try again later.");
            }
        }
        finally
        {
            // Runs on success and on every exception thrown above, so no connection is left open
            // by a failed login.
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return accessToken;
    }

    /**
     * Second login step: sends the username and the authenticator code, without the password, and
     * returns the new access_token. Errors are handled as in getAuthenticationToken. No two-factor
     * flag is checked here, so a 200 response without access_token ends in the unavailable
     * IOException.
     */
    public String getTwoFactorAuthenticationToken(String twoFactorCode) throws IOException, JSONException
    {
        String jsonReadout = null;
        String accessToken = null;

        String url = this.server + "/management/v1/oauth2/mfatoken";

        URL cloud = null;
        OutputStreamWriter outputStream = null;
        HttpsURLConnection connection = null;

        try
        {
            JSONObject credentialsJson = new JSONObject();
            credentialsJson.put("userId", this.username);
            credentialsJson.put("authenticationCode", twoFactorCode);
            credentialsJson.put("codeType", "Authenticator");

            cloud = new URL(url);
            connection = (HttpsURLConnection) cloud.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", "127.0.0.1");
            connection.setRequestMethod("POST");

            outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(credentialsJson.toString());
            outputStream.flush();

            int responseCode = connection.getResponseCode();

            Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response code -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                jsonReadout = read(connection.getInputStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response received");

                JSONObject jsonResponse = new JSONObject(jsonReadout);
                if (jsonReadout.contains("access_token"))
                {
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json authentication response received");
                    if (jsonResponse.has("access_token"))
                    {
                        accessToken = jsonResponse.getString("access_token");
                    }
                }
            }
            else
            {
                jsonReadout = read(connection.getErrorStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https error response -> " + jsonReadout);

                if (jsonReadout.contains("error"))
                {
                    JSONObject jsonResponse = new JSONObject(jsonReadout);
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json authentication error -> " + jsonResponse.toString());

                    if (jsonResponse.has("error_description"))
                    {
                        String message = jsonResponse.getString("error_description");
                        Log.w(CloudRegistrationApp.TAG, "CloudRegistrationApi authentication error -> " + message);
                        throw new IOException("Unable to authenticate the user credentials.");
                    }
                }
            }

            if (accessToken == null)
            {
                throw new IOException("Service is temporarily unavailable, please try again later.");
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return accessToken;
    }

    /**
     * Posts one message holding the user id, the site details and every QR code as a device. It
     * returns a Registration whose success list holds the accepted serial numbers and whose failed
     * list holds one text per rejected device. It throws IOException when neither list is filled
     * or the service returns an error body.
     */
    public Registration register(String userid, String access_token, String siteName, String country, String timezone, String latitude, String longitude, ArrayList<QrCode> qrcodes) throws IOException, JSONException
    {
        Registration registration = new Registration();
        String jsonReadout = null;

        HttpsURLConnection connection = null;

        try
        {
            JSONObject siteNameJson = new JSONObject();
            siteNameJson.put("siteName", siteName);
            siteNameJson.put("country", country);
            siteNameJson.put("timeZone", timezone);
            // Latitude and longitude are sent as the strings given, not as JSON numbers.
            siteNameJson.put("latitude", latitude);
            siteNameJson.put("longitude", longitude);

            JSONArray qrcodesJson = new JSONArray();
            // qrcodes must not be null. An empty list sends an empty devices array, and the
            // devices keep the list's order.
            for (int index = 0 ; index < qrcodes.size() ; index++)
            {
                qrcodesJson.put(qrcodes.get(index).toJson());
            }

            JSONObject messageJson = new JSONObject();
            messageJson.put("userid", userid);
            messageJson.put("siteRegistration", siteNameJson);
            messageJson.put("devices", qrcodesJson);

            Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi json register message -> " + messageJson.toString());

            String url = this.server + "/management/v1/deviceregistration";

            URL cloud = new URL(url);

            connection = (HttpsURLConnection) cloud.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", "127.0.0.1");
            // The token from getAuthenticationToken or getTwoFactorAuthenticationToken is sent as
            // a Bearer credential. The sentinel TWO_FACTOR_REQUIRED is not a usable token.
            connection.setRequestProperty("Authorization", "Bearer " + access_token);
            connection.setRequestMethod("POST");

            OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
            outputStream.write(messageJson.toString());
            outputStream.flush();

            int responseCode = connection.getResponseCode();

            Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response code -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                jsonReadout = read(connection.getInputStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response -> " + jsonReadout);

                // A 200 body without the text "successes" is not parsed at all, leaving both lists
                // unset, so the check after the branches throws the unavailable message.
                if (jsonReadout.contains("successes"))
                {
                    JSONObject jsonResponse = new JSONObject(jsonReadout);
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json registration response -> " + jsonResponse.toString());

                    if (jsonResponse.has("successes"))
                    {
                        Object object = jsonResponse.get("successes");
                        // A successes value that is not an array, such as JSON null, leaves the
                        // success list unset. An empty array still sets an empty list, which is
                        // enough to avoid the final exception.
                        if (object instanceof JSONArray)
                        {
                            JSONArray successes = (JSONArray) object;
                            ArrayList<String> serialNumbers = new ArrayList<String>();

                            for (int index = 0 ; index < successes.length() ; index++)
                            {
                                JSONObject jsonObject = successes.getJSONObject(index);
                                // getString throws JSONException when an entry has no
                                // serialNumber, which aborts the whole call even though the
                                // service accepted the devices.
                                String serialNumber = jsonObject.getString("serialNumber");
                                Log.d(CloudRegistrationApp.TAG, serialNumber + " successfully registered");
                                serialNumbers.add(serialNumber);
                            }
                            registration.setSuccess(serialNumbers);
                        }
                    }

                    if (jsonResponse.has("failures"))
                    {
                        Object object = jsonResponse.get("failures");
                        if (object != null && object instanceof JSONArray)
                        {
                            JSONArray failures = (JSONArray) object;
                            // An empty failures array leaves the failed list unset rather than
                            // setting an empty one.
                            if (failures != null && failures.length() > 0)
                            {
                                ArrayList<String> serialNumbers = new ArrayList<String>();

                                for (int index = 0 ; index < failures.length() ; index++)
                                {
                                    JSONObject jsonObject = failures.getJSONObject(index);
                                    String serialNumber = jsonObject.getString("serialNumber");

                                    String reason = null;
                                    // isNull is true both when reason is missing and when it is
                                    // JSON null. For example, {"serialNumber":"X1","reason":"in
                                    // use"} gives "X1 - in use", while a null reason gives the
                                    // generic text without the serial number.
                                    if ( ! jsonObject.isNull("reason"))
                                    {
                                        reason = jsonObject.getString("reason");
                                    }

                                    StringBuilder builder = new StringBuilder();
                                    if (reason != null)
                                    {
                                        builder.append(serialNumber).append(" - ").append(reason);
                                    }
                                    else
                                    {
                                        builder.append("Unable to register devices, please try again later.");
                                    }
                                    serialNumbers.add(builder.toString());

                                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json registration failed for -> " + serialNumber + ", reason -> " + reason);
                                }
                                registration.setFailed(serialNumbers);
                            }
                        }
                    }
                }
            }
            else
            {
                jsonReadout = read(connection.getErrorStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https error response -> " + jsonReadout);

                // An error body without the text "errors" is ignored. Both lists stay unset, so
                // the final check throws the unavailable message.
                if (jsonReadout.contains("errors"))
                {
                    JSONObject jsonResponse = new JSONObject(jsonReadout);
                    Log.i(CloudRegistrationApp.TAG, "CloudRegistrationApi json registration error -> " + jsonResponse.toString());

                    if (jsonResponse.has("errors"))
                    {
                        JSONArray errors = jsonResponse.getJSONArray("errors");
                        String message = "Unable to register devices, please try again later.";

                        // Only the first error's errorMessage is shown. An empty array or a
                        // missing errorMessage keeps the default retry message.
                        if (errors.length() > 0)
                        {
                            JSONObject jsonObject = errors.getJSONObject(0);
                            if (jsonObject.has("errorMessage"))
                            {
                                message = jsonObject.getString("errorMessage");
                            }
                        }
                        Log.w(CloudRegistrationApp.TAG, "CloudRegistrationApi registration error -> " + message);

                        // getString turns a JSON null into the text "null", so an errorMessage of
                        // null is mapped to the unavailable message here.
                        if (message == null || message.equals("null"))
                        {
                            message = "Service is temporarily unavailable, please try again later.";
                        }
                        throw new IOException(message);
                    }
                }
            }

            // Succeeds when either list was set. For example, a response with only failures
            // returns a Registration with failed set and success still null, so callers must check
            // both lists.
            if (registration.getSuccess() == null && registration.getFailed() == null)
            {
                throw new IOException("Service is temporarily unavailable, please try again later.");
            }
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return registration;
    }

    /**
     * Lists AP serial numbers through the shared GET helper.
     */
    public ArrayList<String> getRegisteredAps(String accessToken) throws IOException, JSONException
    {
        String url = this.server + "/management/v1/aps";
        return getRegisteredDevices(url, accessToken);
    }

    /**
     * Same as getRegisteredAps, but for the switches path.
     */
    public ArrayList<String> getRegisteredSwitches(String accessToken) throws IOException, JSONException
    {
        String url = this.server + "/management/v1/switches";
        return getRegisteredDevices(url, accessToken);
    }

    /**
     * Fetches the device list with a GET and returns its serial numbers with duplicates removed,
     * in first-seen order. Any non-200 response returns an empty list instead of throwing, and the
     * connection is disconnected once the list is read or the read fails.
     */
    protected ArrayList<String> getRegisteredDevices(String url, String accessToken) throws IOException, JSONException
    {
        ArrayList<String> serials = new ArrayList<String>();

        // The connection is opened before the try, so an exception from openConnection or the cast
        // leaves nothing to disconnect.
        URL cloud = new URL(url);
        HttpsURLConnection connection = (HttpsURLConnection) cloud.openConnection();
        try
        {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", "127.0.0.1");
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);

            // No output is enabled for this request, unlike the POST methods, so only the headers
            // are sent.
            connection.setRequestMethod("GET");

            int responseCode = connection.getResponseCode();

            Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response code -> " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String jsonReadout = read(connection.getInputStream());
                Log.d(CloudRegistrationApp.TAG, "CloudRegistrationApi https response -> " + jsonReadout);

                // The 200 body must be a top-level JSON array, otherwise JSONException propagates
                // after the finally disconnects.
                JSONArray jsonResponse = new JSONArray(jsonReadout);

                for (int index = 0 ; index < jsonResponse.length() ; index++)
                {
                    JSONObject jsonObject = jsonResponse.getJSONObject(index);

                    if (jsonObject.has("serialNumber"))
                    {
                        String serialNumber = jsonObject.getString("serialNumber");
                        // contains is a linear scan, so removing duplicates costs time that grows
                        // with the square of the list length. For example,
                        // [{"serialNumber":"A"},{"serialNumber":"A"},{}] gives ["A"] and logs the
                        // third entry.
                        if (!serials.contains(serialNumber))
                        {
                            serials.add(serialNumber);
                        }
                    }
                    else
                    {
                        Log.d(CloudRegistrationApp.TAG, "Serial number does not exist for JSON object: " + jsonObject);
                    }
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
        return serials;
    }

    /**
     * Reads the stream to its end and returns the text; an empty stream gives an empty string, and
     * so does a null stream, which getErrorStream returns when the error has no body.
     */
    protected String read(InputStream stream) throws IOException
    {
        if (stream == null) return "";

        // The buffer size only sets how much is read per call; the whole body is still held in
        // memory, with no size limit.
        int length = 4096;

        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        byte[] buffer = new byte[length];

        int numBytes = 0;
        while (numBytes != -1)
        {
            numBytes = stream.read(buffer);
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two reads stays whole.
            if (numBytes != -1) builder.write(buffer, 0, numBytes);
        }
        // The bytes are always decoded as UTF-8, whatever charset the response headers name.
        return builder.toString("UTF-8");
    }
}
