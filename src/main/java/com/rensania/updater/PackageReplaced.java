package com.rensania.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's own package-replaced broadcast to the relaunch after an update. */
public final class PackageReplaced extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) UpdateRelaunch.onPackageReplaced(context);
    }
}
