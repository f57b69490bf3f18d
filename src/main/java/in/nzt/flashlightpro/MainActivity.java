/*
 * Shows one screen that lights the camera flash as a torch through the old Camera API, with
 * buttons for SOS and timer settings, rating the app and closing it. onCreate looks up the
 * buttons, loads the banner ad, opens the camera through isFlashAvailable and, on Android 6 or
 * later, asks for the camera permission; the permission callback opens the camera once access is
 * granted. The camera, its cached parameters and the isFlashOn flag are shared by the flash click
 * handler and the lifecycle methods, and onDestroy releases the camera. The SOS and timer buttons
 * only cycle their own labels, and the flash handler reads those labels to decide whether the
 * torch may be lit.
 */
package in.nzt.flashlightpro;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Handles every button click itself through the single onClick switch, keyed on the clicked view's
 * id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button flashButton;
    private Button sosButton;
    private Button timerButton;
    private Button rateUsButton;
    private Button closeButton;

    /**
     * Banner ad view looked up in initializeParams; it must be assigned before onCreate calls
     * loadAd.
     */
    private AdView mAdView4;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the camera
     * request.
     */
    private static final int REQUEST_CAMERA_CODE = 100;

    /**
     * Opened lazily by isFlashAvailable or the permission callback and released in onDestroy; it
     * stays null until then, or if opening threw.
     */
    private Camera camera;
    /**
     * Parameters read from the open camera; the flash handler changes the flash mode on this
     * object and writes it back with setParameters.
     */
    private Camera.Parameters parameters;
    /**
     * Whether the torch was last switched on; it starts false and changes only after the camera
     * calls succeed.
     */
    private boolean isFlashOn;

    private static final String OK = "OK";
    private static final String MESSAGE = "Message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run before loadAd and before any click, since it assigns the view fields both of
        // them use.
        initializeParams();

        mAdView4.loadAd(new AdRequest.Builder().build());

        // isFlashAvailable also opens the camera as a side effect, so this check is what first
        // acquires it.
        if (!isFlashAvailable()) {
            AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle(MESSAGE);
            dialog.setMessage("Your device doesn't support flash light.");
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                        }
                    });
            dialog.show();
        } else {
            // Runtime permissions exist only from Android 6.0 (API 23); older versions grant the
            // manifest permission at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!checkPermission()) {
                    requestPermission();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the screen comes back with the torch lit (label OFF), the lit icon is set on the
        // button again.
        if ("OFF".equals(flashButton.getText().toString())) {
            // setBackgroundDrawable is used below API 16 because setBackground only exists from
            // Jelly Bean on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                flashButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_highlight_24dp));
            } else {
                flashButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_highlight_24dp));
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The camera is only ever opened when the flash feature is present, so this test matches
        // the paths that open it.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if (camera != null) {
                // Releasing frees the camera for other apps, and nulling it lets a later open run
                // again.
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Returns whether the device reports a camera flash and, when it does, opens the camera if
     * needed and caches its parameters. An exception while opening is swallowed, so the result
     * reflects the feature check alone and the camera can still be null.
     */
    private boolean isFlashAvailable() {
        boolean flashAvailable = false;

        try {
            flashAvailable = getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

            if (flashAvailable) {
                // Keeps one camera instance across the repeated calls from onCreate and from every
                // flash click.
                if (camera == null) {
                    camera = Camera.open();
                }

                parameters = camera.getParameters();
            }
        } catch (Exception e) {
        }

        return flashAvailable;
    }

    private void requestPermission() {
        // The answer arrives later in onRequestPermissionsResult, tagged with this request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA_CODE);
    }

    private boolean checkPermission() {
        // Checked on each flash click as well as at start, so access withdrawn while the app runs
        // is still noticed.
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return hasCameraPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty results
        if (REQUEST_CAMERA_CODE == requestCode && grantResults.length > 0) {
            // Only the first result is read, because exactly one permission, CAMERA, is requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Opens the camera now that access is granted, since the attempt in onCreate
                    // may have left it null.
                    if (camera == null) {
                        camera = Camera.open();
                    }

                    parameters = camera.getParameters();
                } catch (Exception e) {
                }
            } else {
                // On denial the dialog's OK button requests access again, so each denial leads to
                // another prompt.
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                dialog.setTitle(MESSAGE);
                dialog.setMessage("Please provide access for flash light.");
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                                requestPermission();
                            }
                        });
                dialog.show();
            }
        }
    }

    private void initializeParams() {
        // These lookups rely on the ids in activity_main, which setContentView has just inflated.
        mAdView4 = (AdView) findViewById(R.id.adView4);

        flashButton = (Button) findViewById(R.id.flashButton);
        flashButton.setOnClickListener(this);

        sosButton = (Button) findViewById(R.id.sosButton);
        sosButton.setOnClickListener(this);

        timerButton = (Button) findViewById(R.id.timerButton);
        timerButton.setOnClickListener(this);

        rateUsButton = (Button) findViewById(R.id.rateUsButton);
        rateUsButton.setOnClickListener(this);

        closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.flashButton:
                // isFlashAvailable runs again here and reopens the camera if it is still null, so
                // a click after a late grant can still light the torch.
                if (!isFlashAvailable() || !checkPermission()) {
                    AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                    dialog.setTitle(MESSAGE);
                    dialog.setMessage("Please provide camera access.");
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int which) {
                                    di.dismiss();
                                    requestPermission();
                                }
                            });
                    dialog.show();
                } else {
                    // The labels are read back from the views and trimmed; they are the only
                    // record of the SOS and timer settings.
                    String sos = ((Button) findViewById(R.id.sosButton)).getText().toString().trim();
                    String timer = ((Button) findViewById(R.id.timerButton)).getText().toString().trim();

                    // A lit torch always turns off; it only lights when neither SOS nor timer is set
                    if(isFlashOn || ("0".equals(sos) && "00s".equals(timer))) {
                        // Example: torch off, SOS "0" and timer "00s" lead to the else branch,
                        // which lights it; with SOS "2" the outer test fails and the click does
                        // nothing.
                        if (isFlashOn) {
                            try {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                camera.setParameters(parameters);
                                camera.stopPreview();
                                // The flag and button update only after the camera calls succeed;
                                // on exception the UI keeps showing the old state and a toast
                                // tells of the failure.
                                isFlashOn = false;

                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    flashButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_highlight_black_24dp));
                                } else {
                                    flashButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_highlight_black_24dp));
                                }

                                // The label names the action of the next click, so an unlit torch
                                // shows ON; onResume reads this text.
                                flashButton.setText("ON");
                                flashButton.setTextColor(Color.parseColor("#041F86"));
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Flash light is not available.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            try {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(parameters);
                                // Preview is started after the torch mode is set, and the off
                                // branch stops it again.
                                camera.startPreview();
                                isFlashOn = true;

                                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    flashButton.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_highlight_24dp));
                                } else {
                                    flashButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_highlight_24dp));
                                }

                                // OFF here marks the lit state that onResume looks for when it
                                // restores the icon.
                                flashButton.setText("OFF");
                                flashButton.setTextColor(Color.parseColor("#2E5BFD"));
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Flash light is not available.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;

            case R.id.sosButton:
                // Cycles 0, 1, 2, 3 and back to 0; any other label is left unchanged.
                String currentSos = ((Button)view).getText().toString().trim();

                if("0".equals(currentSos)) {
                    sosButton.setText("1");
                } else if("1".equals(currentSos)) {
                    sosButton.setText("2");
                } else if("2".equals(currentSos)) {
                    sosButton.setText("3");
                } else if("3".equals(currentSos)) {
                    sosButton.setText("0");
                }

                break;

            case R.id.timerButton:
                // Steps through 00s, 10s, 20s, 30s, 1m, 2m, 3m and 5m, then wraps to 00s; an
                // unknown label stays as it is. Only the label changes here.
                String currentTimer = ((Button)view).getText().toString().trim();

                if("00s".equals(currentTimer)) {
                    timerButton.setText("10s");
                } else if("10s".equals(currentTimer)) {
                    timerButton.setText("20s");
                } else if("20s".equals(currentTimer)) {
                    timerButton.setText("30s");
                } else if("30s".equals(currentTimer)) {
                    timerButton.setText("1m");
                } else if("1m".equals(currentTimer)) {
                    timerButton.setText("2m");
                } else if("2m".equals(currentTimer)) {
                    timerButton.setText("3m");
                } else if("3m".equals(currentTimer)) {
                    timerButton.setText("5m");
                } else if("5m".equals(currentTimer)) {
                    timerButton.setText("00s");
                }

                break;

            case R.id.rateUsButton:
                try {
                    // The market scheme opens the store listing for this app's own package name;
                    // when no app can handle it, the exception is caught and a toast is shown.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getApplicationContext(), "Calendar App is not found in Play Store.",
                            Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.closeButton:
                // finish closes the screen, and System.exit then ends the process.
                finish();
                System.exit(0);
                break;
        }
    }
}
