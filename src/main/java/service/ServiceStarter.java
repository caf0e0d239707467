/*
 * Broadcast receiver that, for any action it is given, calls EMLocalRequest._Setup with the
 * context, logs the action when it is one of the listed system events, refreshes the stored login
 * when a user is known, clears old uploaded image bytes, and starts ImageUploader and
 * EMPositionCollector.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import au.ixvito.EMPositionCollector;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import data.GeneralInfo;

public class ServiceStarter extends BroadcastReceiver {

    public ServiceStarter() {
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        // Runs before _DeleteImages below, which queries the table through EMLocalRequest.
        EMLocalRequest._Setup(ctx);
        String action = intent.getAction();
        // These checks only log; every action, listed or not, goes on to the same steps below.
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
            EMDebug._E(getClass().getName(), "ACTION_BOOT_COMPLETED");
        if (action.equalsIgnoreCase(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE))
            EMDebug._E(getClass().getName(), "ACTION_EXTERNAL_APPLICATIONS_AVAILABLE");
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
            EMDebug._E(getClass().getName(), "ACTION_PACKAGE_ADDED");
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED))
            EMDebug._E(getClass().getName(), "ACTION_PACKAGE_REPLACED");
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_CHANGED))
            EMDebug._E(getClass().getName(), "ACTION_PACKAGE_CHANGED");
        if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_FIRST_LAUNCH))
            EMDebug._E(getClass().getName(), "ACTION_PACKAGE_FIRST_LAUNCH");
        if (action.equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION))
            EMDebug._E(getClass().getName(), "WIFI_STATE_CHANGED_ACTION");
        if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
            EMDebug._E(getClass().getName(), "CONNECTIVITY_ACTION");
        // _LoginUserV2 is called with null and false arguments only when user info is already
        // stored.
        if (GeneralInfo._GetUserInfo() != null) GeneralInfo._LoginUserV2(null, null, null, null, false, null);
        EMDebug._E(getClass().getName(), "Starting services");

        ImageUpload._DeleteImages();

        // Starting an already running service does not create it again, so ImageUploader's threads
        // are not duplicated.
        ctx.startService(new Intent(ctx, ImageUploader.class));
        ctx.startService(new Intent(ctx, EMPositionCollector.class));
    }
}
