/*
 * Drives MainActivity with Robolectric and checks, through Phone, both what it starts and what the
 * delivered command does to the overlay. Without the overlay permission the activity opens the
 * system permission screen for this package, and the switch starts nothing until RESULT_OK comes
 * back. With the permission, the switch sends INITIALIZE and later tears the counter down. While
 * the counter is on, each look or schedule setting is forwarded as its own UPDATE action.
 */
package com.zendarix.zendarix.sayac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.preference.SeekBarPreference;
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

/** MainActivity: its settings and the permission, the switch and forwarding the look. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "services")
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    /**
     * Clicks as a user would, so the preference's own click handling and change listeners run
     * instead of a direct value write.
     */
    private static void tap(PreferenceScreen settings, String key) {
        settings.findPreference(key).performClick(settings);
    }

    /** The action of the intent that the app starts for the service, handed to the service. */
    private String sent() {
        // Peek leaves the intent queued, so deliver still hands it to the service; in the other
        // order the queue would already be empty.
        String action = shadowOf(application).peekNextStartedService().getAction();
        phone.deliver();
        return action;
    }

    @Test
    public void opensThePermissionScreenFirstAndListensOnceItIsAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceScreen settings = Phone.settings(activity);
        assertEquals(8, settings.getPreferenceCount());
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals("package:" + application.getPackageName(), opened.intent.getDataString());
        assertEquals(MainActivity.SYSTEM_ALERT_WINDOW_PERMISSION, opened.requestCode);
        // No toast yet: the close-app toast comes only once the counter can start.
        assertNull(ShadowToast.getLatestToast());

        tap(settings, "activation");
        // Without the permission the tap queues no service start.
        assertNull(shadowOf(application).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting first and then returning the result to the same request is what makes the
        // activity send INITIALIZE and show the toast.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(Preferences.INITIALIZE, sent());
        assertNotNull(Phone.overlay());
        assertEquals(application.getString(R.string.uygulama_kapatma_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activationSwitchesTheCounterOnAndOff() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(application.getString(R.string.uygulama_kapatma_toast), ShadowToast.getTextOfLatestToast());
        PreferenceScreen settings = Phone.settings(activity);

        tap(settings, "activation");
        assertEquals(Preferences.INITIALIZE, sent());
        assertNotNull(Phone.overlay());
        tap(settings, "activation");
        // The second tap's command is delivered unchecked; the overlay going away shows the
        // counter stopped.
        phone.deliver();
        assertNull(Phone.overlay());

        // Revoking the permission makes the next switch-on open the permission screen and show the
        // request toast instead of starting the service.
        ShadowSettings.setCanDrawOverlays(false);
        tap(settings, "activation");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(application.getString(R.string.uygulama_izin_istek), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(application).peekNextStartedService());
    }

    @Test
    public void forwardsEachChangeOfLookWhileTheCounterIsOn() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceScreen settings = Phone.settings(Robolectric.buildActivity(MainActivity.class).setup().get());
        tap(settings, "activation");
        // Delivers the INITIALIZE from switching on so the overlay exists before its lines are
        // read.
        phone.deliver();
        LinearLayout overlay = Phone.overlay();
        TextView minutes = (TextView) overlay.getChildAt(0);
        TextView seconds = (TextView) overlay.getChildAt(1);

        tap(settings, "horizontal_view");
        assertEquals(Preferences.UPDATE_ROTATION, sent());
        // Horizontal view hides the seconds line and puts the time on the minutes line as 00:00.
        assertEquals(View.GONE, seconds.getVisibility());
        assertEquals("00:00", minutes.getText().toString());
        ((SeekBarPreference) settings.findPreference("text_size")).setProgress(32);
        assertEquals(Preferences.UPDATE_SIZE, sent());
        // Text size is in sp: 32 sp is expected as 32 times scaledDensity pixels.
        assertEquals(32 * application.getResources().getDisplayMetrics().scaledDensity, minutes.getTextSize(), 0.01);
        ((SeekBarPreference) settings.findPreference("opacity")).setProgress(40);
        assertEquals(Preferences.UPDATE_OPACITY, sent());
        // Opacity is a percentage: 40 gives alpha 0.4.
        assertEquals(0.4f, overlay.getAlpha(), 0.001);
        ((ListPreference) settings.findPreference("font")).setValue("Italic");
        assertEquals(Preferences.UPDATE_FONT, sent());
        assertEquals(application.getResources().getFont(R.font.opensans_italic), minutes.getTypeface());
        tap(settings, "text_color");
        assertEquals(Preferences.UPDATE_FONT_COLOR, sent());
        // One tap of the colour preference steps to WHITE, the colour after the cycle's first.
        assertEquals(Color.WHITE, minutes.getCurrentTextColor());

        ((SeekBarPreference) settings.findPreference("start_to_view_time")).setProgress(0);
        assertEquals(Preferences.UPDATE_START_VIEW_TIME, sent());
        ((SeekBarPreference) settings.findPreference("view_range")).setProgress(1);
        assertEquals(Preferences.UPDATE_VIEW_RANGE, sent());
        // With start 0 and range 1 the overlay is shown 4 s after these updates and hidden again
        // by 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, overlay.getVisibility());

        tap(settings, "activation");
        // The command from switching off is delivered first, so a later queued start could only
        // come from the size change.
        phone.deliver();
        ((SeekBarPreference) settings.findPreference("text_size")).setProgress(12);
        assertNull(shadowOf(application).peekNextStartedService());
    }
}
