/*
 * Sends sayac_service its commands as intents through Phone and reads the result off the overlay
 * window on Robolectric's main-looper clock. Settings go into the default SharedPreferences before
 * the command that reads them. The tests cover counting and resetting, the stored look applied at
 * start, the show-and-hide schedule, and touch on the window.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendarix.zendarix.sayac.Phone;
import com.zendarix.zendarix.sayac.Preferences;
import com.zendarix.zendarix.sayac.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * sayac_service as the app's commands reach it: the counter, its look at start (each UPDATE is in
 * MainActivityTest), when it shows and touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "services")
public class SayacServiceTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    private void send(String action) {
        application.startService(new Intent(application, sayac_service.class).setAction(action));
        phone.deliver();
    }

    private static void idle(double seconds) {
        // Advances the looper clock by the given seconds, running each callback that falls due, so
        // the counter ticks as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private static TextView line(int index) {
        return (TextView) Phone.overlay().getChildAt(index);
    }

    private void set(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
        if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is there when the next command is delivered.
        editor.commit();
    }

    @Test
    public void countsTheTimeSinceEachStart() {
        send(Preferences.INITIALIZE);
        // 65.6 s is 1 min 5 s: minutes 01, seconds 05.
        idle(65.6);
        assertEquals("01", line(0).getText().toString());
        assertEquals("05", line(1).getText().toString());

        send(Preferences.STOP);
        idle(10);
        assertEquals("05", line(1).getText().toString());

        send(Preferences.START);
        // After START the count begins again from zero, not from the 1:05 where STOP froze it.
        idle(3.6);
        assertEquals("00", line(0).getText().toString());
        assertEquals("03", line(1).getText().toString());

        // A system restart with a null intent also begins a fresh count, as does BOOT_COMPLETED
        // below.
        phone.restart();
        idle(2.6);
        assertEquals("02", line(1).getText().toString());

        send(Preferences.BOOT_COMPLETED);
        idle(1.6);
        assertEquals("01", line(1).getText().toString());

        send(Preferences.DESTROY);
        assertNull(Phone.overlay());
        send(Preferences.INITIALIZE);
        idle(4.6);
        assertEquals("04", line(1).getText().toString());
        // 4.6 s plus 6000 s is 6004.6 s, or 100 min 4 s, so the minutes line grows to three
        // digits.
        idle(6000);
        assertEquals("100", line(0).getText().toString());
        assertEquals("04", line(1).getText().toString());
    }

    @Test
    public void appliesTheLookAtStart() {
        set("text_size", 30);
        set("opacity", 50);
        set("font", "Bold");
        set("text_color", Color.RED);
        send(Preferences.INITIALIZE);
        LinearLayout overlay = Phone.overlay();
        float sp = application.getResources().getDisplayMetrics().scaledDensity;
        // Without horizontal_view the layout is vertical and the seconds line shows; size 30 sp,
        // opacity 50 and Bold are applied, and red reaches both lines.
        assertEquals(View.VISIBLE, line(1).getVisibility());
        assertEquals(LinearLayout.VERTICAL, overlay.getOrientation());
        assertEquals(30 * sp, line(0).getTextSize(), 0.01);
        assertEquals(0.5f, overlay.getAlpha(), 0.001);
        assertEquals(application.getResources().getFont(R.font.opensans_bold), line(1).getTypeface());
        assertEquals(Color.RED, line(0).getCurrentTextColor());
        assertEquals(Color.RED, line(1).getCurrentTextColor());
    }

    @Test
    public void showsByTheSchedule() {
        set("start_to_view_time", 1);
        set("view_range", 2);
        send(Preferences.INITIALIZE);
        send(Preferences.START);
        LinearLayout overlay = Phone.overlay();
        // With start 1 and range 2 the checks fall at 30, 62, 70, 181 and 190 s: hidden, shown
        // just after minutes 1 and 3, and hidden a few seconds later.
        idle(30);
        assertEquals(View.GONE, overlay.getVisibility());
        idle(32);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(8);
        assertEquals(View.GONE, overlay.getVisibility());
        idle(111);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        idle(9);
        assertEquals(View.GONE, overlay.getVisibility());
        // A look update shows the hidden counter briefly: visible 2 s later, hidden by 3.5 s.
        send(Preferences.UPDATE_SIZE);
        idle(2);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(1.5);
        assertEquals(View.GONE, overlay.getVisibility());

        set("view_range", 0);
        // With range 0 it is still shown a minute later; raising start to 10 then hides it within
        // 3 s.
        send(Preferences.UPDATE_VIEW_RANGE);
        idle(60);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        set("start_to_view_time", 10);
        send(Preferences.UPDATE_START_VIEW_TIME);
        idle(3);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void dragMovesTheWindowAndADoubleTouchHidesIt() {
        set("start_to_view_time", 0);
        send(Preferences.INITIALIZE);
        LinearLayout overlay = Phone.overlay();
        // Robolectric's clock starts near 0 ms, which the first touch would take as following a release.
        idle(1);
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 130, 180);
        // The window moved by the drag's offset, (130 − 100, 180 − 200) = (30, −20).
        assertEquals(30, overlay.getViewRootImpl().mWindowAttributes.x);
        assertEquals(-20, overlay.getViewRootImpl().mWindowAttributes.y);
        touch(overlay, MotionEvent.ACTION_UP, 130, 180);
        idle(5);
        // A single release leaves the counter shown.
        assertEquals(View.VISIBLE, overlay.getVisibility());

        touch(overlay, MotionEvent.ACTION_UP, 130, 180);
        idle(0.2);
        // A touch 0.2 s after a release counts as a double touch and hides the counter; the next
        // look update shows it again.
        touch(overlay, MotionEvent.ACTION_DOWN, 130, 180);
        idle(1);
        assertEquals(View.GONE, overlay.getVisibility());
        send(Preferences.UPDATE_OPACITY);
        idle(5);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times come from the uptime clock that the idle calls advance, so the gap
        // between touches follows those calls.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
