/*
 * Drives the login screen end to end against the cloud service stub with Robolectric. Each test
 * launches the login activity and submits credentials through submitLogin. It then checks which
 * screen opens, which dialog message appears, and what the application object keeps as the
 * session. The cases are the choice between scanner and list by whether codes are stored, the
 * messages for a refused password and a stopped service, the security code step for the second
 * account, and the remember-me switch that refills or clears the next form.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Switch;

import com.syriria.cloudregistration.ui.GoogleScannerView;
import com.syriria.cloudregistration.ui.TableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginOpensScannerWithoutCodesAndListWithCodes() throws Exception {
        // With no stored codes a successful login opens the scanner, and a positive authentication
        // time shows the session was recorded.
        Activity login = launch();
        submitLogin(login, USER, PASSWORD, false);
        open(login, GoogleScannerView.class);
        assertEquals(USER, app().getUsername());
        assertTrue(app().getAuthenticationTime() > 0);

        // One stored code for the logged-in user is enough to make the next login of the same user
        // open the list instead.
        app().getDatabase().addQrCode(new QrCode("PROG#:AP0001"));
        login = launch();
        submitLogin(login, USER, PASSWORD, false);
        open(login, TableView.class);
    }

    @Test
    public void wrongPasswordAndUnreachableServiceShowTheirMessage() throws Exception {
        Activity login = launch();
        submitLogin(login, USER, "wrong", false);
        // A refused password leaves only a dialog: no activity is started and the authentication
        // time stays 0.
        assertEquals("Unable to authenticate the user credentials.", message(latestDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0L, app().getAuthenticationTime());

        // Stopping the stub makes the request fail with a refused connection, and the finally
        // block starts it again even if an assertion fails.
        CloudServiceStub.stop();
        try {
            submitLogin(login, USER, PASSWORD, false);
            assertTrue(message(latestDialog()).contains("Connection refused"));
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            CloudServiceStub.start();
        }
    }

    @Test
    public void securityCodeDialogCompletesTheLogin() throws Exception {
        Activity login = launch();
        // The secure account is not logged in by its password alone, so a dialog asks for the code
        // first.
        submitLogin(login, SECURE_USER, SECURE_PASSWORD, false);
        AlertDialog dialog = latestDialog();
        assertEquals("Enter Security Code", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("000000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitUntil(login.findViewById(R.id.login)::isEnabled);
        assertEquals("Unable to authenticate the user credentials.", message(latestDialog()));

        // A retry repeats the whole login, so a new code dialog is read rather than reusing the
        // first one.
        submitLogin(login, SECURE_USER, SECURE_PASSWORD, false);
        AlertDialog second = latestDialog();
        ((EditText) shadowOf(second).getView()).setText(SECURITY_CODE);
        press(second, DialogInterface.BUTTON_POSITIVE);
        waitUntil(login.findViewById(R.id.login)::isEnabled);
        open(login, GoogleScannerView.class);
        assertEquals(SECURE_USER, app().getUsername());
    }

    @Test
    public void rememberMeFillsTheNextFormAndOffForgetsIt() throws Exception {
        Activity login = launch();
        // With remember-me on, the next login form launched is filled from the saved address and
        // password, and the switch is on.
        submitLogin(login, USER, PASSWORD, true);
        Activity next = launch();
        assertEquals(USER, ((EditText) next.findViewById(R.id.cloudEmailAddress)).getText().toString());
        assertEquals(PASSWORD, ((EditText) next.findViewById(R.id.cloudPassword)).getText().toString());
        assertTrue(((Switch) next.findViewById(R.id.cloudRememberMe)).isChecked());

        // Submitting with the switch off erases the saved values, so the form after it comes up
        // empty and the switch is off.
        submitLogin(next, USER, PASSWORD, false);
        Activity after = launch();
        assertEquals("", ((EditText) after.findViewById(R.id.cloudEmailAddress)).getText().toString());
        assertEquals("", ((EditText) after.findViewById(R.id.cloudPassword)).getText().toString());
        assertFalse(((Switch) after.findViewById(R.id.cloudRememberMe)).isChecked());
    }
}
