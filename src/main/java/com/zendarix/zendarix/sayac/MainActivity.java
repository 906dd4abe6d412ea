/*
 * Hosts the preference screen and turns preference changes into commands for sayac_service.
 * onCreate shows the settings fragment and, on Android M and later, opens the overlay permission
 * screen when that permission is missing. It calls initialize_main once the permission is present,
 * and onActivityResult does the same after the user returns from that screen. initialize_main
 * registers this activity as the listener, after which onSharedPreferenceChanged starts or stops
 * the service on the activation key and sends an UPDATE_* action for display keys while activation
 * is on. onDestroy unregisters the listener.
 */
package com.zendarix.zendarix.sayac;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import services.sayac_service;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String TAG = "MainActivity";

    /**
     * Fragment that builds its preference screen from R.xml.preferences through the framework
     * PreferenceFragment.
     */
    public static class SettingsHolder extends PreferenceFragment {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On M and later, drawing over other apps is a special permission that is not granted at
        // install, so the system settings page is opened when it is missing; the outcome arrives
        // in onActivityResult, not here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {

                Log.d(TAG, "onCreate: intent send");
                RuntimePermissionForUser();
                Log.d(TAG, "onCreate: intend resulted");
            }


        }
        setContentView(R.layout.settings);

        Log.d(TAG, "onCreate: continue");

        // The fragment is added only on a fresh start, because after a configuration change the
        // fragment manager restores the one it already holds; the tag lets that instance be found
        // again.
        SettingsActivity.SettingsHolder settingsScreen = new SettingsActivity.SettingsHolder();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (savedInstanceState == null) {
            transaction.add(R.id.settings_holder, settingsScreen, "settings_screen");
        }

        transaction.commit();


        // initialize_main runs here only when overlays are already allowed; otherwise it waits for
        // onActivityResult, so until then no preference listener is registered and no change
        // reaches the service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initialize_main();
        } else {
            if (Settings.canDrawOverlays(this)) {
                initialize_main();

            }
        }


    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged: " + key);

        // Turning activation on sends INITIALIZE through startService(true), and turning it off
        // calls stopService through startService(false). A false return means the permission
        // screen was opened, and the same call is then made once more.
        if (key.equals("activation")) {

            Log.d(TAG, "onSharedPreferenceChanged: 48");
            if (sharedPreferences.getBoolean("activation", false)) {
                Log.d(TAG, "onSharedPreferenceChanged: 51");
                if (!startService(true)) {
                    startService(true);
                }

            } else {
                Log.d(TAG, "onSharedPreferenceChanged: 55");

                if (!startService(false)) {
                    startService(false);
                }
            }

        }

        // Each display key forwards its own UPDATE_* action to the service, but only while
        // activation is true; with activation off the new value is stored and nothing is sent.
        if (key.equals("horizontal_view") && sharedPreferences.getBoolean("activation", false)) {

            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_ROTATION);
            startService(serviceIntent);

        }

        if (key.equals("text_size") && sharedPreferences.getBoolean("activation", false)) {
            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_SIZE);
            startService(serviceIntent);
        }

        if (key.equals("opacity") && sharedPreferences.getBoolean("activation", false)) {
            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_OPACITY);
            startService(serviceIntent);

        }

        if (key.equals("font") && sharedPreferences.getBoolean("activation", false)) {
            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_FONT);
            startService(serviceIntent);
        }

        if (key.equals("text_color") && sharedPreferences.getBoolean("activation", false)) {
            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_FONT_COLOR);
            startService(serviceIntent);
        }

        if (key.equals("start_to_view_time") && sharedPreferences.getBoolean("activation", false)) {
            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_START_VIEW_TIME);
            startService(serviceIntent);
        }

        if (key.equals("view_range") && sharedPreferences.getBoolean("activation", false)){

            Intent serviceIntent = new Intent(MainActivity.this, sayac_service.class);
            serviceIntent.setAction(Preferences.UPDATE_VIEW_RANGE);
            startService(serviceIntent);

        }


    }

    /**
     * Request code that ties the overlay permission screen to onActivityResult; SettingsActivity
     * uses the same value for its own request.
     */
    public static final int SYSTEM_ALERT_WINDOW_PERMISSION = 7;

    /**
     * Opens the system overlay permission page; the package: URI built from getPackageName points
     * it at this app rather than the full list of apps.
     */
    public void RuntimePermissionForUser() {

        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(permissionIntent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    /**
     * Overloads Activity.startService(Intent). With true it sends INITIALIZE, unless on M or later
     * overlays are not allowed, in which case it opens the permission screen, shows a toast and
     * returns false. With false it stops the service and returns true. Only INITIALIZE is sent
     * here, while SettingsActivity follows it with START.
     */
    public boolean startService(boolean isActive) {     // app.onCreate and prefListener

        Intent serviceIntent;
        serviceIntent = new Intent(this, sayac_service.class);
        // A second intent with no action, used only by stopService, which picks the service by its
        // component alone.
        Intent serviceDestroy = new Intent(this, sayac_service.class);


        serviceIntent.setAction(Preferences.INITIALIZE);

        if (isActive) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                startService(serviceIntent);
                return true;
            } else {
                if (Settings.canDrawOverlays(this)) {
                    startService(serviceIntent);
                    return true;
                } else {
                    RuntimePermissionForUser();
                    Toast.makeText(this, R.string.uygulama_izin_istek, Toast.LENGTH_LONG).show();
                    return false;
                }

            }
        } else {

            stopService(serviceDestroy);

            return true;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initialize_main; if initialize_main never ran, this
        // removes a listener that was never added, which has no effect.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // canDrawOverlays is checked again because the settings screen's result code does not say
        // whether the user granted the permission.
        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    initialize_main();
                }
            }

        }


    }

    /**
     * Registers this activity as the preference listener, so the registration lasts until
     * onDestroy unregisters it. It then starts the service when activation is already on. The
     * toast appears on every call, whether or not the service was started.
     */
    private void initialize_main() {

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        preference.registerOnSharedPreferenceChangeListener(this);

        if (preference.getBoolean("activation", false)) {
            if (!startService(true)) {
                startService(true);
            }
        }

//              send toast after permission Granted
        Toast.makeText(this, R.string.uygulama_kapatma_toast, Toast.LENGTH_LONG).show();

    }
}
