package com.zendarix.zendarix.sayac;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import services.sayac_service;

/**
 * Does for Launcher and the tests what Android does around the app: it hands each intent that the
 * app started for sayac_service to the service, creating the service when none runs, and destroys
 * the service when the app stops it or it stops itself.
 */
public class Phone {

    private ServiceController<sayac_service> service;

    /**
     * Delivers what the app stopped and then what it started since the last call; Robolectric keeps
     * the two apart, so call it after each step that may send either.
     */
    public void deliver() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (application.getNextStoppedService() != null) {
            destroy();
        }
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            startCommand(intent);
        }
    }

    /** The system's restart of the sticky service after it was killed: a null intent. */
    public void restart() {
        destroy();
        service = Robolectric.buildService(sayac_service.class).create();
        service.get().onStartCommand(null, 0, 1);
    }

    private void startCommand(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(sayac_service.class).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            destroy();
        }
    }

    private void destroy() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The preferences that an activity's settings screen shows. */
    public static PreferenceScreen settings(Activity activity) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_holder)).getPreferenceScreen();
    }

    /** The counter's overlay window, or null while it is not up. */
    public static LinearLayout overlay() {
        Context application = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windowManager = Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return (LinearLayout) view;
            }
        }
        return null;
    }
}
