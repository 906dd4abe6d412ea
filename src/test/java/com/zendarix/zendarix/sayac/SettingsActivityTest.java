/*
 * Checks SettingsActivity, whose settings screen also holds eight preferences. Its activation
 * switch can start the counter, end it with DESTROY and start it again. Without the overlay
 * permission it opens the system permission screen with MainActivity's request code and shows a
 * toast.
 */
package com.zendarix.zendarix.sayac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** SettingsActivity, the separate settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    @Test
    public void switchesTheCounterOnOffAndOnAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceScreen settings = Phone.settings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertEquals(8, settings.getPreferenceCount());
        // Anything the activity started while being set up is handed over before the switch is
        // tested.
        phone.deliver();
        // SharedPreferences holds its listeners weakly: the screen's must outlive a collection.
        System.gc();

        settings.findPreference("activation").performClick(settings);
        // getAllStartedServices keeps starts already delivered, so two means one from setup and
        // one from this tap.
        assertEquals(2, shadowOf(application).getAllStartedServices().size());
        phone.deliver();
        assertNotNull(Phone.overlay());

        settings.findPreference("activation").performClick(settings);
        assertEquals(Preferences.DESTROY, shadowOf(application).peekNextStartedService().getAction());
        phone.deliver();
        assertNull(Phone.overlay());

        // A third tap after DESTROY brings the overlay back, so switching on works again once the
        // service has been destroyed.
        settings.findPreference("activation").performClick(settings);
        phone.deliver();
        assertNotNull(Phone.overlay());
    }

    @Test
    public void asksForThePermissionWithoutIt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen settings = Phone.settings(activity);
        // No canDrawOverlays is set in this test, so the tap finds the permission missing.
        settings.findPreference("activation").performClick(settings);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals(MainActivity.SYSTEM_ALERT_WINDOW_PERMISSION, opened.requestCode);
        assertEquals("System Alert Window Permission Is Required For Floating Widget.", ShadowToast.getTextOfLatestToast());
    }
}
