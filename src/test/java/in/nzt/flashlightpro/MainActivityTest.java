package in.nzt.flashlightpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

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

    private static void assertCameraRequested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    }

    @Test
    public void launchShowsScreenAndAsksForCamera() {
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
}
