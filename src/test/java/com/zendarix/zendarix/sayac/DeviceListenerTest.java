/*
 * Sends real system broadcasts to the app and checks which command its receiver starts for
 * sayac_service, then what that delivered command does to the overlay. Boot puts the overlay up
 * and shutdown takes it down, while screen off freezes the seconds and screen on restarts them
 * from zero.
 */
package com.zendarix.zendarix.sayac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** DeviceListener follows the device: boot and shutdown through the manifest, the screen through the service. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "services")
public class DeviceListenerTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    private String broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        // Idling runs the receiver, which only then starts the service; the action is peeked
        // before deliver, which consumes the queued starts.
        shadowOf(Looper.getMainLooper()).idle();
        String sent = shadowOf(application).peekNextStartedService().getAction();
        phone.deliver();
        return sent;
    }

    @Test
    public void bootStartsTheCounterAndShutdownEndsIt() {
        assertEquals(Preferences.BOOT_COMPLETED, broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(Phone.overlay());
        assertEquals(Preferences.DESTROY, broadcast(Intent.ACTION_SHUTDOWN));
        assertNull(Phone.overlay());
    }

    @Test
    public void screenOffPausesTheCounterAndScreenOnCountsAgain() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        TextView seconds = (TextView) Phone.overlay().getChildAt(1);
        // 20.6 s on the clock shows 20 seconds; after STOP another 30 s leave it at 20, and after
        // START 3.6 s show 03, so it counts again from zero rather than resuming at 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20600));
        assertEquals(Preferences.STOP, broadcast(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("20", seconds.getText().toString());
        assertEquals(Preferences.START, broadcast(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        assertEquals("03", seconds.getText().toString());
    }
}
