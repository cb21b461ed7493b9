/*
 * Tests the session across the scanner, list and registration screens: menu navigation, logging
 * out and the inactivity time-out. Screens are reached through logInTo and then opened by menu
 * items or the Register button. Idle time is simulated by advancing the main looper clock. After a
 * logout or time-out the tests check that the login screen opens, that the application object's
 * session fields are cleared, and which shared preferences survive.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;

import com.syriria.cloudregistration.ui.GoogleScannerView;
import com.syriria.cloudregistration.ui.RegistrationView;
import com.syriria.cloudregistration.ui.TableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Builds the options menu outside a window so the item's icon resource can be read; each
     * screen shows its own item in blue.
     */
    private static int menuIcon(Activity screen, int item) {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return shadowOf(menu.findItem(item).getIcon()).getCreatedFromResId();
    }

    @Test
    public void menuOpensScanAndListOnEachScreen() throws Exception {
        GoogleScannerView scanner = logInTo(GoogleScannerView.class).get();
        assertEquals(R.drawable.scan_blue, menuIcon(scanner, R.id.action_scan));
        shadowOf(scanner).clickMenuItem(R.id.action_list);
        TableView list = open(scanner, TableView.class).get();
        assertEquals(R.drawable.list_blue, menuIcon(list, R.id.action_list));
        shadowOf(list).clickMenuItem(R.id.action_scan);
        open(list, GoogleScannerView.class);

        // A stored code is added so there is something to register before Register is pressed.
        app().getDatabase().addQrCode(new QrCode("PROG#:AP0001"));
        list.findViewById(R.id.tableViewRegister).performClick();
        RegistrationView registration = open(list, RegistrationView.class).get();
        shadowOf(registration).clickMenuItem(R.id.action_scan);
        open(registration, GoogleScannerView.class);
        shadowOf(registration).clickMenuItem(R.id.action_list);
        open(registration, TableView.class);
    }

    @Test
    public void logOutClearsTheSessionOnEachScreen() throws Exception {
        Class<?>[] screens = {TableView.class, GoogleScannerView.class, RegistrationView.class};
        for (Class<?> screen : screens) {
            // Each pass logs in again, since the pass before ended with a logout.
            Activity current = logInTo(GoogleScannerView.class).get();
            if (screen != GoogleScannerView.class) {
                shadowOf(current).clickMenuItem(R.id.action_list);
                current = open(current, TableView.class).get();
            }
            if (screen == RegistrationView.class) {
                app().getDatabase().addQrCode(new QrCode("PROG#:AP0001"));
                current.findViewById(R.id.tableViewRegister).performClick();
                current = open(current, RegistrationView.class).get();
            }
            SharedPreferences cloud = app().getSharedPreferences("Cloud", 0);
            // These Cloud preferences are set just before logout so the test can check that logout
            // removes them.
            cloud.edit().putString("search", "AP").putBoolean("useTorch", true).commit();

            shadowOf(current).clickMenuItem(R.id.action_logout);
            assertOpensLogin(current);
            assertNull(app().getUsername());
            assertNull(app().getPassword());
            assertNull(app().getServiceName());
            assertEquals(0L, app().getAuthenticationTime());
            assertFalse(cloud.contains("search"));
            assertFalse(cloud.contains("useTorch"));
            // The Common preferences keep the last service name after logout.
            assertEquals("Cloud", app().getSharedPreferences("Common", 0).getString("Service", null));

            // A list screen started later without a session goes straight back to login.
            ActivityController<TableView> after = Robolectric.buildActivity(TableView.class).setup();
            assertOpensLogin(after.get());
        }
    }

    @Test
    public void inactivityOf15MinutesLogsOut() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        GoogleScannerView scanner = logInTo(GoogleScannerView.class).get();
        shadowOf(scanner).clickMenuItem(R.id.action_list);
        ActivityController<TableView> table = open(scanner, TableView.class);
        table.pause();
        // Fourteen minutes paused is under the limit, so resuming keeps the session and starts
        // nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        table.resume();
        assertNull(shadowOf(table.get()).getNextStartedActivity());
        assertTrue(table.get().isActive());

        table.pause();
        // Each pause is measured on its own: fifteen paused minutes reach the limit, so resuming
        // logs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        table.resume();
        assertOpensLogin(table.get());
        assertNull(app().getUsername());
        assertEquals(0L, app().getAuthenticationTime());
    }

    @Test
    public void registerAfterTheTimeOutLogsOut() throws Exception {
        // The session is set directly so the code can be stored for USER before the list is
        // opened.
        app().setAuthenticationSuccessful(USER, PASSWORD, "Cloud");
        app().getDatabase().addQrCode(new QrCode("PROG#:AP0001"));
        TableView table = logInTo(TableView.class).get();
        table.findViewById(R.id.tableViewRegister).performClick();
        RegistrationView registration = open(table, RegistrationView.class).get();
        // The time passes while the registration screen stays open, so the time-out is caught when
        // Register is pressed rather than on resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        registration.findViewById(R.id.cloudRegister).performClick();
        assertOpensLogin(registration);
        assertEquals(0L, app().getAuthenticationTime());
    }
}
