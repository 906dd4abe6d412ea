package com.zendarix.zendarix.sayac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SeekBarPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app with Robolectric standing in for the phone; run by name (see README), it is not one
 * of the tests. It launches MainActivity from the launcher intent, allows the overlay permission when
 * the app opens the system screen for it, taps the settings named in -Dtap (keys, comma-separated)
 * as a user would, lets -Dseconds of screen time pass, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "services")
public class Launcher {

    private final Phone phone = new Phone();
    private int toastsShown;

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        if (opened != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened.intent.getAction())) {
            System.out.println("System screen: " + opened.intent.getAction() + " for " + opened.intent.getData() + "; allowed, back to the app");
            ShadowSettings.setCanDrawOverlays(true);
            shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        }
        showChanges();

        PreferenceScreen screen = Phone.settings(activity);
        for (String key : System.getProperty("tap", "").split(",")) {
            if (!key.isEmpty()) {
                System.out.println("Tap: " + screen.findPreference(key).getTitle());
                screen.findPreference(key).performClick(screen);
                showChanges();
            }
        }

        System.out.println("Settings (" + activity.getTitle() + "):");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            Object value = preference instanceof TwoStatePreference ? ((TwoStatePreference) preference).isChecked()
                    : preference instanceof SeekBarPreference ? ((SeekBarPreference) preference).getProgress()
                    : preference instanceof ListPreference ? ((ListPreference) preference).getValue()
                    : String.format("#%06X", 0xFFFFFF & preference.getSharedPreferences().getInt(preference.getKey(), 0));
            System.out.println("  " + preference.getTitle() + " [" + preference.getKey() + "]: " + value);
        }

        int seconds = Integer.parseInt(System.getProperty("seconds", "3"));
        for (int i = 0; i <= seconds; i++) {
            LinearLayout overlay = Phone.overlay();
            if (overlay != null) {
                TextView minutes = (TextView) overlay.getChildAt(0);
                TextView secondsLine = (TextView) overlay.getChildAt(1);
                System.out.println("Counter: " + minutes.getText()
                        + (secondsLine.getVisibility() == View.VISIBLE ? " / " + secondsLine.getText() : "")
                        + (overlay.getVisibility() == View.VISIBLE ? "" : " (hidden until its time)"));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Hands what the app started to the service and prints the toasts shown since the last call. */
    private void showChanges() {
        phone.deliver();
        for (; toastsShown < ShadowToast.shownToastCount(); toastsShown++) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
