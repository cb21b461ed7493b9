/*
 * Drives device registration from the list screen to the result dialog against the cloud service
 * stub. Helpers store codes for an account, log in, open the registration form, and press Register
 * while polling for the answer. The tests check the device count message, filling time zone,
 * country and coordinates from the device settings switch, and that the form survives leaving the
 * screen. They also check that result messages combine new, already registered and refused
 * devices, that large runs are counted as one, and that the secure account asks for its code
 * again.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.syriria.cloudregistration.api.CloudRegistrationApi;
import com.syriria.cloudregistration.ui.RegistrationView;
import com.syriria.cloudregistration.ui.TableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import cloudstub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Codes stored earlier for the account, all selected. */
    private static void stored(String user, List<String> serials) {
        // Logs in with an empty password only to own the rows, then logs out so the screens are
        // later reached through a real login.
        app().setAuthenticationSuccessful(user, "", "Cloud");
        for (String serial : serials) {
            app().getDatabase().addQrCode(new QrCode("PROG#:" + serial));
        }
        app().logout();
    }

    /** From the app's start: logs in, and presses Register on the list. */
    private static ActivityController<RegistrationView> openRegistration(List<String> serials) throws Exception {
        // Rows are scoped to the account, so they are stored under USER before the list is opened.
        stored(USER, serials);
        TableView table = logInTo(TableView.class).get();
        table.findViewById(R.id.tableViewRegister).performClick();
        return open(table, RegistrationView.class);
    }

    private static String text(RegistrationView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses Register and waits for the answer. */
    private static AlertDialog register(RegistrationView view) {
        view.findViewById(R.id.cloudRegister).performClick();
        // Register stays disabled while the request runs, so once it is enabled again the result
        // dialog is the latest one.
        waitUntil(view.findViewById(R.id.cloudRegister)::isEnabled);
        return latestDialog();
    }

    private static List<String> serials(String prefix, int from, int to) {
        List<String> serials = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            // Pads to four digits: serials("AP", 20, 79) gives AP0020 through AP0079, sixty
            // serials.
            serials.add(String.format("%s%04d", prefix, i));
        }
        return serials;
    }

    /** The device's location provider reports the place. */
    private static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The shadowed LocationManager hands this fix to its listeners, as a GPS fix would reach
        // the form.
        shadowOf(locations).simulateLocation(location);
    }

    /** Registers devices for the account directly with the service, as another phone would. */
    private static void registeredElsewhere(String user, String password, String serial) throws Exception {
        CloudServiceStub.start();
        // Uses the app's own client against the stub and gets a token before registering.
        CloudRegistrationApi api = new CloudRegistrationApi("https://service.example", user, password);
        ArrayList<QrCode> codes = new ArrayList<>();
        codes.add(new QrCode("PROG#:" + serial));
        // Only the serial matters here: having it registered beforehand makes the service report
        // it as already registered when the app tries.
        api.register(user, api.getAuthenticationToken(), "Elsewhere", "", "", "", "", codes);
    }

    @Test
    public void formCountsDevicesUsesLocationAndIsKept() throws Exception {
        // Location permission is granted before the screen opens so the device settings switch can
        // read the position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<RegistrationView> controller = openRegistration(List.of("AP0001", "AP0002", "AP0003"));
        RegistrationView view = controller.get();
        // The count comes from the three stored selected codes and uses the plural wording.
        assertEquals("3 devices will be registered with the following: ", text(view, R.id.registerMessage));

        ((EditText) view.findViewById(R.id.cloudSite)).setText("Head Office");
        Switch useDevice = view.findViewById(R.id.useDeviceSettings);
        useDevice.setChecked(true);
        // Turning the switch on fills the time zone from the device default.
        assertEquals(TimeZone.getDefault().getID(), text(view, R.id.cloudTimezone));
        // The test geocoder is set to answer Canada for the position given next.
        TestGeocoder.country = "Canada";
        moveTo(45.123456, -75.98765);
        // The country arrives only after the location is resolved, so the test polls for it
        // instead of checking at once.
        waitUntil(() -> text(view, R.id.cloudCountry).equals("Canada"));
        // Coordinates are rounded to three decimals: 45.123456 shows as 45.123 and -75.98765 as
        // -75.988.
        assertEquals("45.123", text(view, R.id.cloudLatitude));
        assertEquals("-75.988", text(view, R.id.cloudLongitude));

        // Cancel and stopping the activity must keep the form, as the values shown on the next
        // registration screen prove.
        view.findViewById(R.id.cloudCancel).performClick();
        controller.pause().stop();
        TableView table = open(view, TableView.class).get();
        table.findViewById(R.id.tableViewRegister).performClick();
        RegistrationView again = open(table, RegistrationView.class).get();
        assertEquals("Head Office", text(again, R.id.cloudSite));
        assertEquals("Canada", text(again, R.id.cloudCountry));
        assertEquals("45.123", text(again, R.id.cloudLatitude));
        Switch againUseDevice = again.findViewById(R.id.useDeviceSettings);
        assertTrue(againUseDevice.isChecked());
        // Switching off empties the location fields, and switching back on restores the kept
        // values without a new fix.
        againUseDevice.setChecked(false);
        assertEquals("", text(again, R.id.cloudCountry));
        assertEquals("", text(again, R.id.cloudLongitude));
        againUseDevice.setChecked(true);
        assertEquals("Canada", text(again, R.id.cloudCountry));
        assertEquals("-75.988", text(again, R.id.cloudLongitude));
    }

    /**
     * The German locale writes decimals with a comma, yet the fields must still show a point.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void locationKeepsDecimalPointsInACommaLocale() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RegistrationView view = openRegistration(List.of("AP0005")).get();
        ((Switch) view.findViewById(R.id.useDeviceSettings)).setChecked(true);
        moveTo(52.52, 13.4051);
        waitUntil(() -> !text(view, R.id.cloudLatitude).isEmpty());
        // Trailing zeros are dropped: 52.52 shows as 52.52, not 52.520, while 13.4051 rounds to
        // 13.405.
        assertEquals("52.52", text(view, R.id.cloudLatitude));
        assertEquals("13.405", text(view, R.id.cloudLongitude));
    }

    @Test
    public void oneDeviceIsRegisteredAndShownRegistered() throws Exception {
        RegistrationView view = openRegistration(List.of("AP0004")).get();
        // A single code gets the singular wording.
        assertEquals("1 device will be registered with the following: ", text(view, R.id.registerMessage));
        ((EditText) view.findViewById(R.id.cloudSite)).setText("Head Office");
        AlertDialog result = register(view);
        // Each part of a result message ends with two newlines, even when it is the only part.
        assertEquals("Device has been successfully registered.\n\n", message(result));
        press(result, DialogInterface.BUTTON_POSITIVE);
        TableView table = open(view, TableView.class).get();
        assertTrue(app().getDatabase().getQrCode("AP0004").isRegistered());
        // The list screen is reloaded, so its first row shows the registered state as well as the
        // database.
        assertTrue(((QrCode) ((ListView) table.findViewById(R.id.listView)).getAdapter().getItem(0)).isRegistered());
    }

    @Test
    public void newRegisteredAndRefusedDevicesInOneRun() throws Exception {
        // AP0011 is registered with the service before the app tries, so it comes back as already
        // registered.
        registeredElsewhere(USER, PASSWORD, "AP0011");
        // The stub refuses ZZ0001 as an unknown serial.
        RegistrationView view = openRegistration(List.of("AP0010", "AP0011", "ZZ0001")).get();
        AlertDialog result = register(view);
        // One run gives three parts: the new count, the already registered count, then the error
        // with each refused serial and its reason.
        assertEquals("1 device has been successfully registered.\n\n"
                + "1 device was already registered and ignored.\n\n"
                + "An error has occurred during the registration process.\n\n"
                + "ZZ0001 - Unknown serial number.", message(result));
        press(result, DialogInterface.BUTTON_POSITIVE);
        open(view, TableView.class);
        assertTrue(app().getDatabase().getQrCode("AP0010").isRegistered());
        // A device already registered elsewhere is still marked registered locally; only the
        // refused one is not.
        assertTrue(app().getDatabase().getQrCode("AP0011").isRegistered());
        assertFalse(app().getDatabase().getQrCode("ZZ0001").isRegistered());
    }

    @Test
    public void allAlreadyRegisteredAreIgnored() throws Exception {
        registeredElsewhere(USER, PASSWORD, "SW0005");
        registeredElsewhere(USER, PASSWORD, "AP0012");
        RegistrationView view = openRegistration(List.of("SW0005", "AP0012")).get();
        AlertDialog result = register(view);
        // When every device is already registered the message has no counts, yet the rows are
        // still marked registered.
        assertEquals("Ignoring registration, devices are already registered.", message(result));
        assertTrue(app().getDatabase().getQrCode("SW0005").isRegistered());
    }

    @Test
    public void moreThanFiftyDevicesGoInBatches() throws Exception {
        // Sixty codes, more than the fifty in the test's name, are reported as one total in one
        // message.
        List<String> serials = serials("AP", 20, 79);
        RegistrationView view = openRegistration(serials).get();
        AlertDialog result = register(view);
        assertEquals("60 devices have been successfully registered.\n\n", message(result));
        assertEquals(60, app().getDatabase().getAllQrCodesByState(QrCodeDatabase.REGISTERED).size());
    }

    @Test
    public void securityCodeIsAskedBeforeRegistering() throws Exception {
        // The secure user's row is stored first, then that user logs in through the form with the
        // security code.
        stored(SECURE_USER, List.of("SW0006"));
        android.app.Activity login = launch();
        submitLogin(login, SECURE_USER, SECURE_PASSWORD, false);
        AlertDialog code = latestDialog();
        ((EditText) shadowOf(code).getView()).setText(SECURITY_CODE);
        press(code, DialogInterface.BUTTON_POSITIVE);
        waitUntil(login.findViewById(R.id.login)::isEnabled);
        TableView table = open(login, TableView.class).get();
        table.findViewById(R.id.tableViewRegister).performClick();
        RegistrationView view = open(table, RegistrationView.class).get();

        // Registering for the secure account asks for the code again before the request is sent.
        AlertDialog ask = register(view);
        assertEquals("Enter Security Code", shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("111111");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil(view.findViewById(R.id.cloudRegister)::isEnabled);
        assertEquals("Unable to authenticate the user credentials.", message(latestDialog()));

        // The next press asks for the code again, and the right code registers the device.
        AlertDialog again = register(view);
        ((EditText) shadowOf(again).getView()).setText(SECURITY_CODE);
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitUntil(view.findViewById(R.id.cloudRegister)::isEnabled);
        assertEquals("Device has been successfully registered.\n\n", message(latestDialog()));
        assertTrue(app().getDatabase().getQrCode("SW0006").isRegistered());
    }
}
