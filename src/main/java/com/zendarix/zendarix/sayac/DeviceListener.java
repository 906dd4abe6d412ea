/*
 * Turns system broadcasts into commands for sayac_service. Each recognised action builds an
 * explicit intent to the service and gives it a matching Preferences action string, then sends it
 * with startService, so the service gets it as a start command. Boot maps to BOOT_COMPLETED,
 * shutdown to DESTROY, screen on to START and screen off to STOP. Any other action sends nothing.
 */
package com.zendarix.zendarix.sayac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import services.sayac_service;

public class DeviceListener extends BroadcastReceiver {

    private static final String TAG = "ContentValues";
    @Override
    public void onReceive(Context context, Intent intent) {
       Log.d(TAG, "onReceive: aaa");
        // The checks compare against the raw framework action strings, and since the chain is
        // if/else only one branch can match, so each broadcast sends at most one command.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            Intent serviceIntent = new Intent(context, sayac_service.class);
            Log.d(TAG, "onReceive: 17");
            serviceIntent.setAction(Preferences.BOOT_COMPLETED);
            context.startService(serviceIntent);

        }else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")){
            Intent serviceIntent = new Intent(context,sayac_service.class);
            Log.d(TAG, "onReceive: 25");
            serviceIntent.setAction(Preferences.DESTROY);
            context.startService(serviceIntent);
        } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")){

            Intent serviceIntent = new Intent(context,sayac_service.class);
            Log.d(TAG, "onReceive: 31");
            serviceIntent.setAction(Preferences.START);
            context.startService(serviceIntent);

        } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")){

            Intent serviceIntent = new Intent(context,sayac_service.class);
            Log.d(TAG, "onReceive: 36");
            serviceIntent.setAction(Preferences.STOP);
            context.startService(serviceIntent);
        }
    }
}
