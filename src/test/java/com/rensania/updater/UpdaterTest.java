/*
 * Runs the update plugin against an UpdateServer with a test RSA key. prepare picks delta, full or
 * current from signed documents, download fetches and rebuilds the patch, and install hands off to
 * the package installer. Broadcasts report install results and relaunch the game. The static
 * builders make signed envelopes, catalogs and RRDELTA1 patches and are shared with
 * UpdaterRulesTest. start installs a 2,000,000-byte base APK at version 20 and serves a version 21
 * release, its catalog and its patch.
 */
package com.rensania.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import com.rensania.host.GameHost;
import com.rensania.host.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  /**
   * Generated once per class load; signed and trust must use the same pair for envelopes to
   * verify.
   */
  private static final KeyPair KEYS = keys();
  private final Application app = RuntimeEnvironment.getApplication();
  private final byte[] base = new byte[2_000_000];
  private final byte[] added = new byte[100_000];
  private byte[] target;
  private byte[] patch;
  private GameHost host;
  private RampUpdater updater;
  private UpdateServer server;

  private static KeyPair keys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Lowercase hex SHA-256, 64 characters, used in file names, URLs and identities.
   */
  static String sha(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
    return hex.toString();
  }

  static byte[] signed(JSONObject payload) throws Exception {
    // The signature covers these exact UTF-8 bytes, which the envelope carries base64-encoded, so
    // the checker verifies the bytes as sent rather than a re-serialized object.
    byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
    java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
    signer.initSign(KEYS.getPrivate());
    signer.update(bytes);
    Base64.Encoder b64 = Base64.getEncoder();
    return new JSONObject().put("payload", b64.encodeToString(bytes))
        .put("signature", b64.encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
  }

  static SignedCatalog trust() throws Exception {
    // getEncoded gives the X.509 SubjectPublicKeyInfo form, wrapped here as PEM with MIME base64
    // lines.
    return new SignedCatalog("-----BEGIN PUBLIC KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
  }

  /**
   * Fields shared by both kinds of signed document, taken from SignedCatalog's constants.
   */
  private static JSONObject channel() throws Exception {
    return new JSONObject().put("schema", 1).put("channel", "internal")
        .put("package_name", SignedCatalog.PACKAGE).put("certificate_sha256", SignedCatalog.CERT);
  }

  static String apkUrl(long code, byte[] apk) throws Exception {
    // For example, code 21 gives the ORIGIN, then /downloads/Ramp_Rivals_21_, then the first 12
    // hex digits of the APK hash and .apk.
    return SignedCatalog.ORIGIN + "/downloads/Ramp_Rivals_" + code + "_" + sha(apk).substring(0, 12) + ".apk";
  }

  static JSONObject release(long code, byte[] apk) throws Exception {
    return channel().put("version_code", code).put("apk_size_bytes", apk.length)
        .put("apk_sha256", sha(apk)).put("apk_url", apkUrl(code, apk));
  }

  static JSONObject identity(byte[] data) throws Exception {
    return new JSONObject().put("size", data.length).put("sha256", sha(data));
  }

  static JSONObject catalog(long code, byte[] base, byte[] target, byte[] patch) throws Exception {
    // One patch from base version 20, with the patch URL named by the patch's own hash, matching
    // the path start publishes.
    JSONObject entry = new JSONObject().put("format", "rr-apk-delta-v1")
        .put("base", identity(base).put("version_code", 20))
        .put("patch", identity(patch).put("url", SignedCatalog.ORIGIN + "/updates/deltas/" + sha(patch) + ".rrd"));
    return channel().put("kind", "rr-apk-delta-index-v1").put("client_protocol", 1)
        .put("target", identity(target).put("version_code", code).put("url", apkUrl(code, target)))
        .put("patches", new JSONArray().put(entry));
  }

  /** An RRDELTA1 file: header, then the ops already encoded. */
  static byte[] delta(byte[] from, byte[] to, int count, byte[] ops) throws Exception {
    // Layout: an 8-byte magic, the big-endian from and to lengths, their two 32-byte SHA-256
    // digests, then a 4-byte op count, 92 bytes in all before the ops. count is written as given
    // and need not match ops.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBytes("RRDELTA1");
    out.writeLong(from.length);
    out.writeLong(to.length);
    out.write(MessageDigest.getInstance("SHA-256").digest(from));
    out.write(MessageDigest.getInstance("SHA-256").digest(to));
    out.writeInt(count);
    out.write(ops);
    return bytes.toByteArray();
  }

  static byte[] copy(long offset, long length) throws Exception {
    // A COPY op is 17 bytes: 'C', then the base offset and the length as big-endian longs.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte('C');
    out.writeLong(offset);
    out.writeLong(length);
    return bytes.toByteArray();
  }

  static byte[] add(byte[] literal) throws Exception {
    // An ADD op is 'A', the literal's length, the compressed length, then zlib data; the buffer
    // leaves 1024 bytes of room over the literal for input that does not shrink.
    Deflater deflater = new Deflater();
    deflater.setInput(literal);
    deflater.finish();
    byte[] zipped = new byte[literal.length + 1024];
    int size = deflater.deflate(zipped);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte('A');
    out.writeInt(literal.length);
    out.writeInt(size);
    out.write(zipped, 0, size);
    return bytes.toByteArray();
  }

  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.writeBytes(part);
    return out.toByteArray();
  }

  private void installed(long code) {
    // Sets the version code the package manager reports for this app.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(code);
  }

  private JSONObject await() throws Exception {
    // Polls every 10 ms for up to 10 seconds.
    for (int i = 0; i < 1000 && updater.isBusy(); i++) Thread.sleep(10);
    assertFalse(updater.isBusy());
    return new JSONObject(updater.getState());
  }

  private String prepared() throws Exception {
    updater.prepare(new String(signed(release(21, target)), StandardCharsets.UTF_8));
    return await().getString("state");
  }

  @Before
  public void start() throws Exception {
    host = GameHost.start();
    // UpdateState is static, so each test starts from idle.
    UpdateState.set("idle", "", 0, 0);
    updater = GameHost.plugin("RampUpdater");
    Random random = new Random(7);
    random.nextBytes(base);
    random.nextBytes(added);
    // The fixed seed makes the data repeatable; target inserts the 100,000 added bytes at offset
    // 1,500,000, 2,100,000 bytes in all, and the patch's three ops rebuild exactly that.
    target = join(Arrays.copyOf(base, 1_500_000), added,
        Arrays.copyOfRange(base, 1_500_000, base.length));
    patch = delta(base, target, 3, join(copy(0, 1_500_000), add(added), copy(1_500_000, 500_000)));
    File apk = new File(app.getFilesDir(), "base.apk");
    Files.write(apk.toPath(), base);
    // Points sourceDir at base, the installed copy the patch applies to, at version 20 to match
    // the catalog's base.
    app.getApplicationInfo().sourceDir = apk.getPath();
    installed(20);
    server = new UpdateServer();
    server.put("/updates/latest.json", signed(release(21, target)));
    server.put("/updates/deltas/catalog-21-" + sha(target) + ".json", signed(catalog(21, base, target, patch)));
    server.put("/updates/deltas/" + sha(patch) + ".rrd", patch);
    // Reflection swaps the plugin's network and trust for the server transport and the test key.
    ReflectionHelpers.setField(updater, "network", new PatchDownload(server.transport()));
    ReflectionHelpers.setField(updater, "trust", trust());
  }

  @After
  public void stop() {
    server.close();
    // confirmation is static too and would carry over into the next test.
    UpdateState.confirmation = null;
  }

  @Test
  public void prepareFindsTheSignedDelta() throws Exception {
    assertEquals("delta", prepared());
    // In the delta state, total is the patch size, not the 2,100,000-byte APK.
    assertEquals(patch.length, new JSONObject(updater.getState()).getLong("total"));
  }

  @Test
  public void prepareFallsBackOrRefuses() throws Exception {
    // Already at 21 gives current; an empty catalog or a split install both fall back to full.
    installed(21);
    assertEquals("current", prepared());
    installed(20);
    server.put("/updates/deltas/catalog-21-" + sha(target) + ".json", new byte[0]);
    assertEquals("full", prepared());
    server.put("/updates/deltas/catalog-21-" + sha(target) + ".json", signed(catalog(21, base, target, patch)));
    app.getApplicationInfo().splitSourceDirs = new String[] {"split.apk"};
    assertEquals("full", prepared());
    app.getApplicationInfo().splitSourceDirs = null;
    byte[] forged = signed(release(21, target));
    // One flipped bit in the envelope makes prepare end in error.
    forged[forged.length - 5] ^= 1;
    updater.prepare(new String(forged, StandardCharsets.UTF_8));
    assertEquals("error", await().getString("state"));
  }

  @Test
  public void downloadResumesRebuildsAndStopsAtThePinnedSigner() throws Exception {
    assertEquals("delta", prepared());
    // The patch body is cut after 40,000 bytes; the run fails but keeps a 40,000-byte .part for
    // the next run.
    server.cuts.put("/updates/deltas/" + sha(patch) + ".rrd", 40_000L);
    updater.download();
    assertEquals("error", await().getString("state"));
    File dir = new File(app.getNoBackupFilesDir(), "rr-updates");
    assertEquals(40_000, new File(dir, sha(patch) + ".part").length());
    // The second run finishes the patch and leaves one rebuilt file whose hash equals target's,
    // though the state still reads error.
    updater.download();
    assertEquals("error", await().getString("state"));
    File[] rebuilt = dir.listFiles((d, name) -> name.startsWith("rr-reconstructed-"));
    assertEquals(1, rebuilt.length);
    assertEquals(sha(target), sha(Files.readAllBytes(rebuilt[0].toPath())));

    // Without the install permission, the player is sent to the setting.
    updater.install();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host).getNextStartedActivity().getAction());
    // With it, staging checks the rebuilt APK, whose signer is not the pinned one.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    PackageInfo archive = new PackageInfo();
    archive.packageName = SignedCatalog.PACKAGE;
    archive.setLongVersionCode(21);
    archive.signingInfo = new SigningInfo(3, List.of(new Signature(new byte[] {1, 2, 3})), List.of(), List.of());
    shadowOf(app.getPackageManager()).setPackageArchiveInfo(rebuilt[0].getAbsolutePath(), archive);
    updater.install();
    assertEquals("error", await().getString("state"));
    // No installer session is stored after the refusal.
    assertEquals(-1, app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).getInt("session", -1));
  }

  @Test
  public void aCancelledDownloadEndsPaused() throws Exception {
    assertEquals("delta", prepared());
    updater.download();
    // Cancelling right after starting leaves the download paused, not in error.
    updater.cancel();
    assertEquals("paused", await().getString("state"));
  }

  @Test
  public void installReopensAPendingConfirmation() {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    UpdateState.confirmation = confirm;
    updater.install();
    // A stored confirmation is reopened once and cleared, and the state moves to installing.
    assertEquals("installing", UpdateState.state());
    assertSame(confirm, shadowOf(host).getNextStartedActivity());
    assertNull(UpdateState.confirmation);
  }

  private void result(int session, int status, Intent extra) {
    // Broadcasts an installer result to InstallResult and idles the main looper, so it is handled
    // before the caller checks.
    Intent intent = new Intent(app, InstallResult.class).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (extra != null) intent.putExtra(Intent.EXTRA_INTENT, extra);
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installResultSetsTheOutcomeOfItsOwnSession() {
    app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().putInt("session", 5).commit();
    // Session 6 is not the stored 5, so its success is ignored and the state stays idle.
    result(6, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("idle", UpdateState.state());
    // Pending user action keeps the extra intent for install to reopen and shows confirm.
    result(5, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"));
    assertEquals("confirm", UpdateState.state());
    assertEquals("confirm", UpdateState.confirmation.getAction());
    result(5, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("installed", UpdateState.state());
    // Success clears the stored session.
    assertEquals(-1, app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).getInt("session", -1));
    int[] failures = {PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE_BLOCKED,
        PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE};
    String[] messages = {"Android manque d’espace", "L’installation est bloquée", "Installation annulée",
        "Android n’a pas installé"};
    for (int i = 0; i < failures.length; i++) {
      app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).edit().putInt("session", 5).commit();
      UpdateRelaunch.arm(app, 21);
      result(5, failures[i], null);
      assertTrue(updater.getState(), updater.getState().contains(messages[i]));
      // Each failure status shows its own message and disarms the relaunch.
      assertEquals(-1, app.getSharedPreferences("rr-updater", Context.MODE_PRIVATE).getLong("relaunch_version", -1));
    }
  }

  @Test
  public void theReplacedPackageRelaunchesOnlyTheArmedUpdate() {
    ComponentName main = new ComponentName(app, GameHost.class);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
    UpdateRelaunch.arm(app, 21);
    // Armed for 21 while 20 is still installed, so nothing is launched.
    app.sendBroadcast(replaced);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    installed(21);
    UpdateRelaunch.arm(app, 21);
    app.sendBroadcast(replaced);
    shadowOf(Looper.getMainLooper()).idle();
    // Once 21 is installed, the launcher activity starts and one notification is posted, which
    // resuming the game removes.
    assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    host.getGodot().onResume(host);
    assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    // Policy bounds: the armed code, a positive time, not in the future, at most a day old.
    long day = RelaunchPolicy.MAX_AGE_MILLIS;
    // Exactly MAX_AGE_MILLIS after 1000 still passes and one more millisecond does not; 999 is
    // before the armed time, 0 is not positive, a zero code fails, and so do the differing codes
    // 20 and 21.
    assertTrue(RelaunchPolicy.shouldOffer(21, 21, 1000, 1000 + day));
    assertFalse(RelaunchPolicy.shouldOffer(21, 21, 1000, 1001 + day));
    assertFalse(RelaunchPolicy.shouldOffer(21, 21, 1000, 999));
    assertFalse(RelaunchPolicy.shouldOffer(21, 21, 0, 10));
    assertFalse(RelaunchPolicy.shouldOffer(0, 0, 5, 10));
    assertFalse(RelaunchPolicy.shouldOffer(20, 21, 5, 10));
  }
}
