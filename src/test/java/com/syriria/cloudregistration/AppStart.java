/*
 * Launches the app's launcher activity under Robolectric and prints its visible views that have
 * app resource ids, indented by depth. With a login property it submits that account and prints
 * either the message of the latest dialog or the screen that was opened.
 */
package com.syriria.cloudregistration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric from its launcher activity, with
 * the cloud service stand-in, and prints the screen. With -Dlogin=e-mail:password it logs in as
 * a user does and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = AppTestSupport.launch();
        print(screen);
        String login = System.getProperty("login");
        if (login != null && login.contains(":")) {
            // Split at the first colon only, so the part after it may hold colons: a:b:c gives a
            // and b:c.
            String[] account = login.split(":", 2);
            AppTestSupport.submitLogin(screen, account[0], account[1], false);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // No started activity means the login did not lead on, so the latest dialog's message
            // is printed instead.
            if (next == null) {
                System.out.println("Alert: " + AppTestSupport.message(AppTestSupport.latestDialog()));
            } else {
                // The next screen is built from the class named in the intent and set up with that
                // intent.
                print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getApplication().getClass().getSimpleName() + ")");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the package id of the app's own resources, are printed;
        // views without one are left out but their children are still visited.
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName())
                    .append(" ").append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                line.append(" \"").append(((TextView) view).getText()).append("\"");
                CharSequence hint = ((TextView) view).getHint();
                if (hint != null) {
                    line.append(" hint \"").append(hint).append("\"");
                }
            }
            // Switches and other checkable views show their state.
            if (view instanceof Checkable) {
                line.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            // Children are printed two spaces deeper.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
