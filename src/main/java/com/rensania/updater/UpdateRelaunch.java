/*
 * Records an expected version before an update install and, once the package is replaced, decides
 * whether to relaunch the app and post a tap-to-open notification. arm stores the version code and
 * time in private preferences. onPackageReplaced reads and deletes them, asks RelaunchPolicy, and
 * only then opens the launcher activity; disarm clears the record when a step fails.
 */
package com.rensania.updater;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class UpdateRelaunch {
  private static final String PREFS = "rr-updater";
  private static final String CODE = "relaunch_version";
  private static final String ARMED_AT = "relaunch_requested_at";
  private static final String CHANNEL = "rr-updater-installed";
  private static final int NOTIFICATION_ID = 71101;

  private UpdateRelaunch() {}

  static void arm(Context context, long versionCode) {
    try {
      // A non-positive code is never stored; commit writes synchronously, so a false result leads
      // disarm to clear both keys.
      boolean committed = versionCode > 0
          && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putLong(CODE, versionCode)
          .putLong(ARMED_AT, System.currentTimeMillis())
          .commit();
      if (!committed) disarm(context);
    } catch (RuntimeException ignored) {
      disarm(context);
    }
  }

  static void disarm(Context context) {
    try {
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .remove(CODE)
          .remove(ARMED_AT)
          .commit();
    } catch (RuntimeException ignored) {}
  }

  private static long installedCode(Context context) throws PackageManager.NameNotFoundException {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // API 28 and later expose the long version code; older releases only have the int versionCode
    // field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  static void onPackageReplaced(Context context) {
    try {
      SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long expected = preferences.getLong(CODE, -1);
      long armedAt = preferences.getLong(ARMED_AT, -1);
      // Nothing was armed; a stored code without a timestamp reaches RelaunchPolicy with armedAt
      // -1.
      if (expected < 0) return;
      boolean offer = RelaunchPolicy.shouldOffer(
          installedCode(context),
          expected,
          armedAt,
          System.currentTimeMillis());
      // The record is removed before any launch, so a later replacement broadcast cannot reuse it,
      // and a failed commit cancels the relaunch.
      boolean consumed = preferences.edit().remove(CODE).remove(ARMED_AT).commit();
      if (!consumed || !offer) return;
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent == null) return;
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The notification and the activity start are tried separately, so a failure in one still
      // lets the other run.
      try {
        offerNotification(context, intent);
      } catch (RuntimeException ignored) {}
      try {
        context.startActivity(intent);
      } catch (RuntimeException ignored) {}
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      // Any failure, including the app's own package not being found, drops the armed record.
      disarm(context);
    }
  }

  private static void offerNotification(Context context, Intent intent) {
    // On API 33 and later, posting needs the runtime POST_NOTIFICATIONS grant; without it, or with
    // notifications turned off, nothing is shown.
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || !manager.areNotificationsEnabled()) return;
    if (Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(
          new NotificationChannel(CHANNEL, "Mises à jour Ramp Rivals", NotificationManager.IMPORTANCE_DEFAULT));
    }
    // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls
    // instead of stacking new ones.
    PendingIntent pending = PendingIntent.getActivity(
        context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(context, CHANNEL)
        : new Notification.Builder(context);
    builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Ramp Rivals mis à jour")
        .setContentText("Ouvrir Ramp Rivals")
        .setContentIntent(pending)
        .setAutoCancel(true);
    manager.notify(NOTIFICATION_ID, builder.build());
  }

  /**
   * Cancels by the same NOTIFICATION_ID that offerNotification posts under.
   */
  static void clearNotification(Context context) {
    try {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) manager.cancel(NOTIFICATION_ID);
    } catch (RuntimeException ignored) {}
  }
}
