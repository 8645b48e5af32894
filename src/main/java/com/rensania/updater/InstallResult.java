/*
 * Handles PackageInstaller status broadcasts for the session id saved in private preferences and
 * turns them into UpdateState entries. A pending user action with a confirmation intent keeps the
 * session and publishes that intent; any other outcome forgets the session, and failures also
 * disarm the relaunch and pick a message by status.
 */
package com.rensania.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

public final class InstallResult extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE);
        // The defaults -1 and -2 differ, so a missing preference or extra never matches.
        int expected = prefs.getInt("session", -1);
        int actual = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2);
        if (expected < 0 || actual != expected) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Without a confirmation intent, a pending status falls through and is reported as a
        // failure.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                UpdateState.confirmation = confirm;
                UpdateState.set("confirm", "Confirme l’installation dans Android.", 0, 0);
                return;
            }
        }
        UpdateState.confirmation = null;
        // Once removed, later broadcasts for this session hit the expected < 0 check and are
        // ignored.
        prefs.edit().remove("session").apply();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateState.set("installed", "Mise à jour installée. Retour à Ramp Rivals…", 0, 0);
        } else {
            // The install did not go through, so cancel the armed relaunch.
            UpdateRelaunch.disarm(context);
            // Storage, blocked and aborted statuses get their own text; every other status gets
            // the generic retry message.
            String message = status == PackageInstaller.STATUS_FAILURE_STORAGE
                    ? "Android manque d’espace pour installer la mise à jour."
                    : status == PackageInstaller.STATUS_FAILURE_BLOCKED
                    ? "L’installation est bloquée par les paramètres Android ou le contrôle parental."
                    : status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "Installation annulée. Tu peux réessayer."
                    : "Android n’a pas installé la mise à jour. Tu peux réessayer ou utiliser l’APK complète.";
            UpdateState.set("error", message, 0, 0);
        }
    }
}
