/*
 * Drives the flashlight screen under Robolectric and checks its labels, dialogs, camera permission
 * requests, torch state and lifecycle handling. Each test first calls launch, which sets the
 * device's flash feature and optionally grants camera access, and only then builds the activity,
 * so onCreate sees that setup. The click and pressOk helpers idle the main looper so posted work
 * and dialogs settle before any assertion runs. The camera helper reads the activity's private
 * camera field by reflection, which lets assertTorch check flash mode and preview state together
 * with the button's look.
 */
package in.nzt.flashlightpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application whose shadowed package manager and permissions launch changes before each
     * activity is built.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Sets flash support and, only when granted is true, camera permission, then setup drives the
     * activity through create, start and resume; with granted false nothing is granted, so the
     * activity has to ask.
     */
    private ActivityController<MainActivity> launch(boolean flash, boolean granted) {
        shadowOf(application.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (granted) {
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static Button button(MainActivity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    private static String label(MainActivity activity, int id) {
        return button(activity, id).getText().toString();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as showing a dialog, before the
     * caller asserts.
     */
    private static void click(MainActivity activity, int id) {
        button(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the latest dialog of the run, so it must be checked right after the action that shows
     * it; a dialog of another type fails the cast.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * The dialog must have closed once its positive button is clicked and the looper has drained.
     */
    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Request code 100 is the code this test also passes back to onRequestPermissionsResult.
     */
    private static void assertCameraRequested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    }

    /**
     * Looks the field up by the name camera at runtime, so renaming it in the activity breaks
     * every torch check here without a compile error.
     */
    private static Camera camera(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "camera");
    }

    /**
     * Lit expects flash mode torch, a running preview, the highlight drawable, label OFF and the
     * lighter blue; unlit expects off, no preview, the black drawable, label ON and the darker
     * blue.
     */
    private static void assertTorch(MainActivity activity, boolean lit) {
        Button flash = button(activity, R.id.flashButton);
        assertEquals(lit ? "torch" : "off", camera(activity).getParameters().getFlashMode());
        assertEquals(lit, shadowOf(camera(activity)).isPreviewing());
        assertEquals(lit ? R.drawable.ic_highlight_24dp : R.drawable.ic_highlight_black_24dp,
                shadowOf(flash.getBackground()).getCreatedFromResId());
        assertEquals(lit ? "OFF" : "ON", flash.getText().toString());
        assertEquals(Color.parseColor(lit ? "#2E5BFD" : "#041F86"), flash.getCurrentTextColor());
    }

    @Test
    public void launchShowsScreenAndAsksForCamera() {
        // With flash but no grant, the default labels show and the camera request is sent without
        // any dialog.
        MainActivity activity = launch(true, false).get();

        assertEquals("ON", label(activity, R.id.flashButton));
        assertEquals("0", label(activity, R.id.sosButton));
        assertEquals("00s", label(activity, R.id.timerButton));
        assertEquals("Rate Us", label(activity, R.id.rateUsButton));
        assertEquals("Close", label(activity, R.id.closeButton));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.findViewById(R.id.adView4) instanceof AdView);
        assertTrue(activity.findViewById(R.id.adView4).isShown());
        assertCameraRequested(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noFlashShowsDialogWhoseOkDismisses() {
        MainActivity activity = launch(false, false).get();

        // Without flash the activity shows its notice and never asks for camera access.
        pressOk(dialog("Your device doesn't support flash light."));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionResults() {
        MainActivity activity = launch(true, true).get();
        // The grant is already in place, so no request is made at launch.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String[] permissions = {Manifest.permission.CAMERA};

        // An empty results array counts as no answer and shows nothing.
        activity.onRequestPermissionsResult(100, permissions, new int[0]);
        assertNull(ShadowDialog.getLatestDialog());

        // A denial shows the access dialog, and pressing OK sends the request again.
        activity.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        pressOk(dialog("Please provide access for flash light."));
        assertCameraRequested(activity);

        // Clearing the field shows that a granted result opens a camera afresh rather than reusing
        // the one from launch.
        ReflectionHelpers.setField(activity, "camera", null);
        activity.onRequestPermissionsResult(100, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(camera(activity));
        click(activity, R.id.flashButton);
        assertTorch(activity, true);
    }

    @Test
    public void toggleAsksForAccessWithoutGrantOrFlash() {
        MainActivity activity = launch(true, true).get();
        // Revoking after launch lets start-up succeed while the toggle's own permission check
        // fails.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);

        click(activity, R.id.flashButton);
        pressOk(dialog("Please provide camera access."));
        assertCameraRequested(activity);
        assertEquals("ON", label(activity, R.id.flashButton));

        // A launch with the grant but no flash gets the same dialog, so the toggle refuses when
        // either is missing, and the label stays ON.
        MainActivity noFlash = launch(false, true).get();
        click(noFlash, R.id.flashButton);
        dialog("Please provide camera access.");
        assertEquals("ON", label(noFlash, R.id.flashButton));
    }

    @Test
    public void toggleDarkensAlwaysAndLightsOnlyWithoutSosOrTimer() {
        MainActivity activity = launch(true, true).get();

        click(activity, R.id.flashButton);
        assertTorch(activity, true);
        click(activity, R.id.flashButton);
        assertTorch(activity, false);

        // With the torch lit, choosing SOS 1 and toggling darkens it; toggling again leaves ON, so
        // lighting is refused while SOS is set.
        click(activity, R.id.flashButton);
        click(activity, R.id.sosButton);
        click(activity, R.id.flashButton);
        assertTorch(activity, false);
        click(activity, R.id.flashButton);
        assertEquals("ON", label(activity, R.id.flashButton));

        // Three clicks move SOS from 1 through 2 and 3 back to 0, then the timer goes to 10s; the
        // toggle still refuses, so the timer alone blocks lighting.
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.sosButton);
        }
        click(activity, R.id.timerButton);
        click(activity, R.id.flashButton);
        assertEquals("ON", label(activity, R.id.flashButton));
    }

    @Test
    public void litTorchKeepsItsDrawableBackInTheForeground() {
        ActivityController<MainActivity> controller = launch(true, true);
        click(controller.get(), R.id.flashButton);

        // Clearing the background while stopped shows that the resume path sets the lit drawable
        // again.
        controller.pause().stop();
        button(controller.get(), R.id.flashButton).setBackground(null);
        controller.restart().start().resume();
        assertTorch(controller.get(), true);
    }

    @Test
    public void sosAndTimerCycleThroughTheirLabels() {
        MainActivity activity = launch(true, true).get();

        // SOS wraps after 3 to 0; the timer runs through seven durations and wraps to 00s.
        for (String sos : new String[]{"1", "2", "3", "0"}) {
            click(activity, R.id.sosButton);
            assertEquals(sos, label(activity, R.id.sosButton));
        }
        for (String timer : new String[]{"10s", "20s", "30s", "1m", "2m", "3m", "5m", "00s"}) {
            click(activity, R.id.timerButton);
            assertEquals(timer, label(activity, R.id.timerButton));
        }
    }

    @Test
    public void rateUsOpensTheStoreOrToastsWithoutOne() {
        MainActivity activity = launch(true, true).get();

        click(activity, R.id.rateUsButton);
        // The first click starts a view intent on the store link for this package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=in.nzt.flashlightpro", intent.getDataString());

        // With activity checks on, starting an intent that nothing resolves throws, and the
        // activity answers with a toast instead.
        shadowOf(application).checkActivities(true);
        click(activity, R.id.rateUsButton);
        assertEquals("Calendar App is not found in Play Store.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeFinishesAndExitsWithZero() {
        MainActivity activity = launch(true, true).get();
        // Holds -1 until checkExit records the status passed to System.exit.
        int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission check but exit, which it records and turns into a
        // SecurityException so the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("exit");
            }
        });
        try {
            click(activity, R.id.closeButton);
        } catch (SecurityException expected) {
        } finally {
            // Restored in finally so later tests run without the recording manager.
            System.setSecurityManager(previous);
        }

        // finish must already have been called before the exit attempt was cut short.
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }

    @Test
    public void destroyReleasesTheCamera() {
        ActivityController<MainActivity> controller = launch(true, true);
        // Captured before destroy so the same camera object can be checked after teardown.
        Camera camera = camera(controller.get());

        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
