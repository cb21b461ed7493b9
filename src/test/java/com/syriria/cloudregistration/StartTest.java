/*
 * Checks with Robolectric that the application object is a CloudRegistrationApp with a database,
 * that the package's launcher activity is LoginView, and that it opens with an empty email field,
 * a password field, an unchecked remember-me switch and an enabled login button.
 */
package com.syriria.cloudregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;


import com.syriria.cloudregistration.ui.LoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsLoginFormOnTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof CloudRegistrationApp);
        assertNotNull(((CloudRegistrationApp) context).getDatabase());

        // The launcher is found through the package manager, so the test follows whatever activity
        // the manifest declares as launcher rather than naming one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException when the launcher class is not an Activity, which
        // fails the test before the equality check.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(LoginView.class, launcher);
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and are laid out before they are looked up.
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals("", ((EditText) login.findViewById(R.id.cloudEmailAddress)).getText().toString());
        assertNotNull((EditText) login.findViewById(R.id.cloudPassword));
        assertTrue(!((Switch) login.findViewById(R.id.cloudRememberMe)).isChecked());
        assertTrue(((Button) login.findViewById(R.id.login)).isEnabled());
    }
}
