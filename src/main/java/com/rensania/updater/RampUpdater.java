/*
 * Updates the installed app in place from a signed release manifest, driven from Godot through
 * `prepare`, `download` and `install`, which must be called in that order. `prepare` verifies the
 * manifest and picks a delta patch whose base matches the installed APK, or reports that only a
 * full download fits. `download` checks the manifest again, fetches the patch, rebuilds the APK
 * and checks its identity, package, version and signer. `install` writes that APK into a
 * `PackageInstaller` session and commits it. Every step runs on one worker thread guarded by
 * `busy` and reports progress through `UpdateState`, which Godot reads with `getState`.
 */
package com.rensania.updater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

public final class RampUpdater extends GodotPlugin {
  /**
   * Lets job bodies throw checked exceptions, which `job` turns into a paused or error state.
   */
  private interface Job { void run() throws Exception; }

  /**
   * Together with `busy`, a single thread means at most one job runs at any time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean busy = new AtomicBoolean();
  private final PatchDownload network = new PatchDownload();
  /**
   * Volatile because Godot and lifecycle callbacks write these while the worker thread reads them.
   */
  private volatile boolean cancelled = false, foreground = true;
  /**
   * Shared between calls: `prepare` sets `release`, `patch` and `base`, `download` sets `ready`,
   * and `install` reads `ready` and `release`.
   */
  private File dir, base, ready; private SignedCatalog trust; private SignedCatalog.Release release; private SignedCatalog.Patch patch;
  public RampUpdater(Godot godot) { super(godot); }
  @Override public String getPluginName() { return "RampUpdater"; }
  @UsedByGodot public String getState() { return UpdateState.json(); }
  @UsedByGodot public boolean isBusy() { return busy.get(); }
  /**
   * Besides the flag, the network layer is told to stop so a blocked transfer ends early.
   */
  @UsedByGodot public void cancel() { cancelled = true; network.cancel(); }

  private void job(String code, String message, Job job) {
    // A second request while a job runs is dropped without touching the state.
    if (!busy.compareAndSet(false, true)) return;
    // The flag is cleared before queuing, so an earlier cancel cannot abort the new job.
    cancelled = false; UpdateState.set(code, message, 0, 0);
    worker.execute(() -> {
      try { job.run(); }
      catch (Exception _err) {
        // Any exception lands here, including the one `checkpoint` throws. A requested cancel
        // therefore shows "paused", and any other failure shows "error".
        if (cancelled) UpdateState.set("paused", "Téléchargement suspendu. Appuie sur Reprendre pour continuer.", 0, 0);
        else UpdateState.set("error", "Mise à jour interrompue ou non vérifiée. Réessaie, ou télécharge l’APK complète.", 0, 0);
      } finally { busy.set(false); }
    });
  }

  /**
   * Called between steps so a cancel ends the job through the paused branch of `job`.
   */
  private void checkpoint() throws IOException { if (cancelled) throw new InterruptedIOException("Cancelled"); }

  private Context context() throws IOException {
    Activity activity = getActivity();
    if (activity == null) throw new IOException("Activity missing");
    return activity.getApplicationContext();
  }

  private static long code(PackageInfo info) {
    // API 28+ exposes the long version code; older releases only have the int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private PackageInfo installed(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
  }

  private void setup(Context context) throws Exception {
    if (trust == null) trust = new SignedCatalog(UpdateKey.PEM);
    // Kept out of Android backups.
    dir = new File(context.getNoBackupFilesDir(), "rr-updates");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Private storage unavailable");
  }

  private void abandonSession(Context context) {
    // The saved installer session id, or -1 when none is recorded.
    int id = context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).getInt("session", -1);
    if (id >= 0) {
      try { context.getPackageManager().getPackageInstaller().abandonSession(id); }
      catch (RuntimeException _ignored) {}
      context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().remove("session").apply();
    }
    // Any pending confirmation and relaunch are dropped along with the session.
    UpdateState.confirmation = null; UpdateRelaunch.disarm(context);
  }

  @UsedByGodot public void prepare(String json) {
    // Null or oversized input is ignored with no state change.
    if (json == null || json.length() > 65536) return;
    job("planning", "Recherche d’un téléchargement allégé…", () -> {
      Context context = context(); setup(context); abandonSession(context);
      release = null; patch = null; ready = null;
      // Verify the complete manifest before trusting any version, target size, or patch choice from it.
      release = trust.release(json.getBytes(StandardCharsets.UTF_8));
      // An installed build at the release's version code or newer ends planning as "current".
      if (code(installed(context)) >= release.code) {
        UpdateState.set("current", "Cette version est déjà installée.", 0, 0); return;
      }
      byte[] referenced;
      // If the base APK or the patch catalog cannot be obtained, the full download is offered.
      // `checkpoint` comes first so a cancel shows "paused" instead.
      try { base = InstalledApk.monolithicBase(context); referenced = network.json(release.catalogUrl(), () -> cancelled); }
      catch (Exception _err) { checkpoint(); UpdateState.set("full", "Le téléchargement complet est disponible pour cette version.", 0, release.apk.size); return; }
      try {
        List<SignedCatalog.Patch> patches = trust.patches(referenced, release);
        ApkDelta.Identity identity = ApkDelta.fingerprint(base, () -> cancelled);
        long installedCode = code(installed(context));
        for (SignedCatalog.Patch candidate : patches) {
          // The first catalog entry wins whose base version equals the installed code, whose base
          // fingerprint matches the installed file, and that reports itself worthwhile.
          if (candidate.baseCode == installedCode && SignedCatalog.same(identity, candidate.expected.base) && candidate.worthwhile()) { patch = candidate; break; }
        }
      } catch (Exception _err) { checkpoint(); patch = null; }
      // Runs after the choice so the chosen patch's partial download survives and everything else
      // is removed.
      cleanup(); checkpoint();
      if (patch == null) { UpdateState.set("full", "Le téléchargement complet est disponible pour cette version.", 0, release.apk.size); return; }
      if (dir.getUsableSpace() < patch.requiredSpace()) {
        // Rounds up to megabytes: 1,500,001 bytes gives (1,500,001 + 999,999) / 1,000,000 = 2 Mo.
        UpdateState.set("space", "Libère au moins " + ((patch.requiredSpace() + 999999) / 1000000) + " Mo pour préparer et installer la mise à jour.", 0, 0); return;
      }
      UpdateState.set("delta", "Seul le contenu modifié sera téléchargé.", 0, patch.expected.patch.size);
    });
  }

  private void cleanup() {
    File[] children = dir.listFiles(); if (children == null) return;
    // Only the chosen patch's partial file and etag are kept, so an interrupted download can
    // resume.
    String keepDownload = patch == null ? "" : patch.expected.patch.sha256;
    for (File child : children) if (!child.getName().equals(keepDownload + ".part") && !child.getName().equals(keepDownload + ".etag")) child.delete();
  }

  @UsedByGodot public void download() {
    // Requires a patch chosen by `prepare` and the game in the foreground.
    if (patch == null || release == null || !foreground) return;
    job("downloading", "Téléchargement du contenu modifié…", () -> {
      // The latest manifest is fetched and verified again. A changed version or APK identity fails
      // the job with an error instead of rebuilding a stale release.
      SignedCatalog.Release freshRelease = trust.release(network.json(SignedCatalog.ORIGIN + "/updates/latest.json", () -> cancelled));
      if (freshRelease.code != release.code || !SignedCatalog.same(freshRelease.apk, release.apk)) throw new IOException("Release changed; check again");
      if (dir.getUsableSpace() < patch.requiredSpace()) {
        UpdateState.set("space", "Espace insuffisant pour préparer la mise à jour. Libère de la place puis réessaie.", 0, 0); return;
      }
      // Progress callbacks publish bytes done and total while the patch downloads.
      File delta = network.fetch(patch.url, patch.expected.patch, dir, () -> cancelled,
          (done, total) -> UpdateState.set("downloading", "Téléchargement du contenu modifié…", done, total));
      checkpoint(); UpdateState.set("reconstructing", "Préparation de la mise à jour sur ce téléphone…", 0, release.apk.size);
      // Rebuilds the target APK from the installed base plus the delta, checked against the
      // expected identities.
      ready = ApkDelta.reconstruct(base, delta, dir, patch.expected, () -> cancelled,
          (done, total) -> UpdateState.set("reconstructing", "Préparation de la mise à jour sur ce téléphone…", done, total));
      verifyApk(context()); checkpoint();
      UpdateState.set("ready", "Mise à jour vérifiée. Android va te demander de confirmer l’installation.", release.apk.size, release.apk.size);
    });
  }

  private void verifyApk(Context context) throws Exception {
    File apk = ready;
    // The rebuilt file's fingerprint must equal the APK identity in the signed release.
    if (apk == null || !SignedCatalog.same(ApkDelta.fingerprint(apk, () -> cancelled), release.apk)) throw new IOException("APK identity mismatch");
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    // The archive must carry the expected package name and release code, and the installed build
    // must still be older.
    if (archive == null || !SignedCatalog.PACKAGE.equals(archive.packageName) || code(archive) != release.code || code(installed(context)) >= release.code)
      throw new IOException("APK package/version mismatch");
    Signature[] signatures = Build.VERSION.SDK_INT >= 28 ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
    // Exactly one signer is accepted; zero or several fail.
    if (signatures == null || signatures.length != 1) throw new IOException("APK signer mismatch");
    StringBuilder digest = new StringBuilder();
    // Hex-encodes the SHA-256 of the certificate, two lowercase digits per byte (a byte of -1
    // becomes 255, "ff"), and compares it with the pinned value.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) digest.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    if (!SignedCatalog.CERT.equals(digest.toString())) throw new IOException("APK signer mismatch");
  }

  @UsedByGodot public void install() {
    Activity activity = getActivity();
    // Ignored while a job runs or the game is in the background.
    if (activity == null || busy.get() || !foreground) return;
    // A pending Android confirmation is reopened without restaging the verified APK.
    Intent confirmation = UpdateState.confirmation;
    if (confirmation != null) {
      activity.runOnUiThread(() -> {
        // The stored confirmation is cleared before launching, so each one is opened at most once.
        try { UpdateState.confirmation = null; UpdateState.set("installing", "Confirme l’installation dans Android.", 0, 0); activity.startActivity(confirmation); }
        catch (RuntimeException _err) { UpdateState.set("error", "Impossible d’ouvrir la confirmation Android. Réessaie.", 0, 0); }
      });
      return;
    }
    if (ready == null || release == null) return;
    // On API 26+ the app needs the install-unknown-apps permission. The settings screen opens, and
    // the player must press Install again afterwards.
    if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
      activity.runOnUiThread(() -> {
        try {
          UpdateState.set("ready", "Autorise les installations pour Ramp Rivals dans Android, puis reviens appuyer sur Installer. Le contrôle parental reste prioritaire.", 0, 0);
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException _err) { UpdateState.set("error", "Android ne permet pas d’autoriser cette installation.", 0, 0); }
      });
      return;
    }
    job("staging", "Préparation de l’installation Android…", () -> {
      // The APK is verified again just before its bytes go to the installer, and any older session
      // is abandoned first.
      Context context = context(); verifyApk(context); checkpoint(); abandonSession(context);
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName(SignedCatalog.PACKAGE); params.setSize(release.apk.size);
      if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
      int id = installer.createSession(params); boolean committed = false;
      // Written synchronously so `abandonSession` can find this id even if the job dies mid-write.
      context.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().putInt("session", id).commit();
      try {
        try (PackageInstaller.Session session = installer.openSession(id)) {
          try (InputStream input = new FileInputStream(ready)) {
            try (OutputStream output = session.openWrite("base.apk", 0, release.apk.size)) {
              byte[] buffer = new byte[65536]; int read;
              // Checked once per 64 KiB buffer, so a cancel stops within one chunk.
              while ((read = input.read(buffer)) != -1) { checkpoint(); output.write(buffer, 0, read); }
              // Flushes the written APK to disk inside the session before commit.
              session.fsync(output);
            }
          }
          checkpoint();
          // Never expose a modal approval decision after the player has backgrounded the game.
          if (!foreground) throw new IOException("Application backgrounded");
          // The session id in the action and request code gives each session its own result
          // intent.
          Intent action = new Intent(context, InstallResult.class).setAction(context.getPackageName() + ".UPDATE_RESULT." + id);
          // Mutable on API 31+ so the installer can add its status extras to the broadcast.
          int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
          PendingIntent result = PendingIntent.getBroadcast(context, id, action, flags);
          UpdateState.set("installing", "En attente de la confirmation Android…", 0, 0);
          // The relaunch is armed before committing and disarmed again if the commit fails.
          UpdateRelaunch.arm(context, release.code);
          // `committed` records success; without it the finally blocks disarm the relaunch and
          // abandon the session.
          try { session.commit(result.getIntentSender()); committed = true; }
          finally { if (!committed) UpdateRelaunch.disarm(context); }
        }
      } finally { if (!committed) abandonSession(context); }
    });
  }

  @Override public void onMainPause() {
    // Pausing blocks new downloads and installs until resume.
    foreground = false;
    // A running job is cancelled, which leaves it in the paused state.
    if (busy.get()) cancel();
  }

  @Override public void onMainResume() {
    foreground = true;
    Activity activity = getActivity();
    // Clears any relaunch notification once the game is visible again.
    if (activity != null) UpdateRelaunch.clearNotification(activity.getApplicationContext());
  }

  /**
   * Shutdown does not interrupt the worker; the cancel flag makes a running job stop at its next
   * checkpoint.
   */
  @Override public void onMainDestroy() { cancel(); worker.shutdown(); }
}
