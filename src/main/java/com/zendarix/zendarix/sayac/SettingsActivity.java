/*
 * Settings screen that shows the preference fragment and starts or tears down sayac_service when
 * the activation preference changes. onCreate adds the fragment and registers an anonymous
 * listener kept in a field. Turning activation on calls startService(), and turning it off sends
 * DESTROY as a start command. startService() sends INITIALIZE then START when overlays are
 * allowed; otherwise it opens the permission screen, and onActivityResult tries again once the
 * permission is granted and activation is still on. onDestroy unregisters that same listener
 * instance.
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

public class SettingsActivity extends AppCompatActivity{

    private String TAG = "SettingsActivity";
    // SharedPreferences holds its listeners only weakly, so this field keeps the listener alive.
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * Builds the preference screen from R.xml.preferences; MainActivity also creates this holder
     * in its own onCreate.
     */
    public static class SettingsHolder extends PreferenceFragment {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        Log.d(TAG, "onCreate: HABDJBAJFD");
        SettingsHolder settingsScreen = new SettingsHolder();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment under the same tag.
        if (savedInstanceState == null) {
            transaction.add(R.id.settings_holder, settingsScreen, "settings_screen");
        }
        transaction.commit();

        SharedPreferences preference= PreferenceManager.getDefaultSharedPreferences(this);
        
        // Assigning inside the call stores the listener in the field at registration time, so
        // onDestroy can unregister exactly the same instance.
        preference.registerOnSharedPreferenceChangeListener(listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Log.d(TAG, "onSharedPreferenceChanged: " + key);

                // Only the activation key is acted on here; display keys such as text_size or
                // opacity are not forwarded to the service from this screen.
                if (key.equals("activation")) {

                    Log.d(TAG, "onSharedPreferenceChanged: 48");
                    if (sharedPreferences.getBoolean("activation",false)){
                        Log.d(TAG, "onSharedPreferenceChanged: 51");
                        startService();

                    }else {
                        Log.d(TAG, "onSharedPreferenceChanged: 55");
                        // Turning off sends DESTROY as a start command instead of calling
                        // stopService, so the service receives the same action that DeviceListener
                        // sends on shutdown.
                        Intent serviceIntent = new Intent(SettingsActivity.this,sayac_service.class);
                        Log.d(TAG, "onReceive: 25");
                        serviceIntent.setAction(Preferences.DESTROY);
                        startService(serviceIntent);
                    }

                }
            }
        });     // interface method override
    }

    public void RuntimePermissionForUser() {

        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        // Shares MainActivity's request code; onActivityResult starts the service once it is granted.
        startActivityForResult(permissionIntent, MainActivity.SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    /**
     * Sends INITIALIZE and then START in that order, reusing one intent and changing only its
     * action between the two calls. On M and later without overlay permission it sends neither,
     * opens the permission screen and returns false; otherwise it returns true.
     */
    public boolean startService() {

        Intent serviceIntent;
        serviceIntent = new Intent(this,sayac_service.class);

        serviceIntent.setAction(Preferences.INITIALIZE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            startService(serviceIntent);
            serviceIntent.setAction(Preferences.START);
            startService(serviceIntent);
            return true;
        }else {
            if (Settings.canDrawOverlays(this)){
                startService(serviceIntent);
                serviceIntent.setAction(Preferences.START);
                startService(serviceIntent);
                return true;
            }else{
                RuntimePermissionForUser();
                Toast.makeText(this,"System Alert Window Permission Is Required For Floating Widget.",Toast.LENGTH_LONG).show();
                return false;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on its own request code, and only when overlays are now allowed and activation
        // is still true, so coming back without granting the permission sends nothing.
        if (requestCode == MainActivity.SYSTEM_ALERT_WINDOW_PERMISSION
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("activation", false)) {
            startService();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the instance stored in the field in onCreate; passing a different instance would
        // leave the original listener registered.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
    }

}
