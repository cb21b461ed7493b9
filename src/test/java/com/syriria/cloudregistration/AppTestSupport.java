package com.syriria.cloudregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.syriria.cloudregistration.ui.LoginView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import cloudstub.CloudServiceStub;

/**
 * Runs the app as a user does: from the launcher activity, through the cloud service stand-in.
 */
public class AppTestSupport {

    public static final String USER = "engineer@example.com";
    public static final String PASSWORD = "fieldpass";
    public static final String SECURE_USER = "secure@example.com";
    public static final String SECURE_PASSWORD = "securepass";
    public static final String SECURITY_CODE = "246810";

    public static CloudRegistrationApp app() {
        return (CloudRegistrationApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, as Android starts it. */
    public static Activity launch() throws Exception {
        CloudServiceStub.start();
        Context context = app();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Types the account into the login form and presses Login, then waits for the answer. */
    public static void submitLogin(Activity login, String email, String password, boolean remember) {
        ((EditText) login.findViewById(R.id.cloudEmailAddress)).setText(email);
        ((EditText) login.findViewById(R.id.cloudPassword)).setText(password);
        ((Switch) login.findViewById(R.id.cloudRememberMe)).setChecked(remember);
        Button button = login.findViewById(R.id.login);
        button.performClick();
        waitUntil(button::isEnabled);
    }

    /** Logs in from the app's start and opens the screen that the login leads to. */
    public static <T extends Activity> ActivityController<T> logInTo(Class<T> expected) throws Exception {
        Activity login = launch();
        submitLogin(login, USER, PASSWORD, false);
        return open(login, expected);
    }

    /** Opens the screen that the activity started last, which must be of the given class. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Checks that the activity opened the login form. */
    public static void assertOpensLogin(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened", next);
        assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
    }

    /** Runs the main looper until the condition holds, while background tasks finish. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The camera that the scanner's camera source has open, or null. */
    public static Camera runningCamera(Activity scanner) {
        Object source = ReflectionHelpers.getField(scanner, "mCameraSource");
        return source == null ? null : (Camera) ReflectionHelpers.getField(source, "camera");
    }

    /** The device's compositor: the scanner's preview surface comes into being. */
    public static void surfaceReady(Activity scanner) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The device: a back camera, with or without a flash. */
    public static void backCamera(boolean flash) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        if (flash) {
            Camera camera = Camera.open(0);
            shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            camera.release();
            shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        }
    }

    public static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    public static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
