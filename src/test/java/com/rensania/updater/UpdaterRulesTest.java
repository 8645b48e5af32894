/*
 * Checks the updater's refusal rules in isolation, reusing UpdaterTest's signing key and builders.
 * It covers the signed release and patch catalog checks, delta reconstruction from a 1000-byte
 * base to an 1100-byte target, and patch downloads that resume or restart. refused runs a call
 * that must throw and returns its message, and turns an accepted call into a failure.
 */
package com.rensania.updater;

import static com.rensania.updater.UpdaterTest.add;
import static com.rensania.updater.UpdaterTest.catalog;
import static com.rensania.updater.UpdaterTest.copy;
import static com.rensania.updater.UpdaterTest.delta;
import static com.rensania.updater.UpdaterTest.join;
import static com.rensania.updater.UpdaterTest.release;
import static com.rensania.updater.UpdaterTest.sha;
import static com.rensania.updater.UpdaterTest.signed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rensania.host.UpdateServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterRulesTest {
  private final File dir = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
  private final byte[] base = bytes(1000, 1);
  /**
   * target is base[0..600), then 100 new bytes, then base[600..1000): 1100 bytes.
   */
  private final byte[] target = join(Arrays.copyOf(base, 600), bytes(100, 2), Arrays.copyOfRange(base, 600, 1000));

  private interface Call { Object run() throws Exception; }

  private static String refused(Call call) {
    try {
      call.run();
    } catch (Exception expected) {
      // String.valueOf turns a null message into text that can still be compared.
      return String.valueOf(expected.getMessage());
    }
    throw new AssertionError("accepted");
  }

  private static byte[] bytes(int size, long seed) {
    byte[] data = new byte[size];
    new Random(seed).nextBytes(data);
    return data;
  }

  private static ApkDelta.Identity id(byte[] data) throws Exception {
    return new ApkDelta.Identity(data.length, sha(data));
  }

  @Test
  public void signedCatalogChecksEnvelopeNumbersChannelAndUrls() throws Exception {
    SignedCatalog trust = UpdaterTest.trust();
    byte[] apk = {1, 2, 3};
    assertEquals(21, trust.release(signed(release(21, apk))).code);
    JSONObject envelope = new JSONObject(new String(signed(release(21, apk)), StandardCharsets.UTF_8));
    // An envelope field beyond payload and signature is refused.
    byte[] third = envelope.put("extra", 1).toString().getBytes(StandardCharsets.UTF_8);
    refused(() -> trust.release(third));
    envelope.remove("extra");
    // A trailing newline in the payload text is refused too.
    byte[] wrapped = envelope.put("payload", envelope.getString("payload") + "\n").toString().getBytes(StandardCharsets.UTF_8);
    refused(() -> trust.release(wrapped));
    // version_code must be a JSON integer, so 21.5 and the string "21" both fail; code 12, another
    // package and another channel fail as well.
    refused(() -> trust.release(signed(release(21, apk).put("version_code", 21.5))));
    refused(() -> trust.release(signed(release(21, apk).put("version_code", "21"))));
    refused(() -> trust.release(signed(release(12, apk))));
    refused(() -> trust.release(signed(release(21, apk).put("package_name", "org.other"))));
    refused(() -> trust.release(signed(release(21, apk).put("channel", "beta"))));
    JSONObject legacy = release(21, apk);
    // An apk_url on the LEGACY origin passes, but one on any other host is refused.
    legacy.put("apk_url", legacy.getString("apk_url").replace(SignedCatalog.ORIGIN, SignedCatalog.LEGACY));
    assertEquals(21, trust.release(signed(legacy)).code);
    legacy.put("apk_url", legacy.getString("apk_url").replace(SignedCatalog.LEGACY, "https://mirror.example"));
    refused(() -> trust.release(signed(legacy)));

    byte[] patch = bytes(50, 3);
    SignedCatalog.Release release = trust.release(signed(release(21, target)));
    JSONObject index = catalog(21, base, target, patch);
    assertEquals(20, trust.patches(signed(index), release).get(0).baseCode);
    // Listing the same patch twice is refused.
    index.getJSONArray("patches").put(index.getJSONArray("patches").get(0));
    refused(() -> trust.patches(signed(index), release));
    JSONObject moved = catalog(21, base, target, patch);
    // Unlike apk_url, a patch url on the LEGACY origin is refused.
    moved.getJSONArray("patches").getJSONObject(0).getJSONObject("patch").put("url", SignedCatalog.LEGACY + "/p.rrd");
    refused(() -> trust.patches(signed(moved), release));
  }

  /**
   * Writes base and patch, expects reconstruct to throw, and checks that no rr-reconstructed- file
   * is left behind. The expected identities match the inputs, so each failure comes from the patch
   * contents.
   */
  private String rebuild(byte[] patch) throws Exception {
    File from = new File(dir, "base.apk");
    File delta = new File(dir, "patch.rrd");
    Files.write(from.toPath(), base);
    Files.write(delta.toPath(), patch);
    ApkDelta.Expected expected = new ApkDelta.Expected(id(base), id(target), id(patch));
    String message = refused(() -> ApkDelta.reconstruct(from, delta, dir, expected, null, null));
    assertFalse(Arrays.stream(dir.list()).anyMatch(name -> name.startsWith("rr-reconstructed-")));
    return message;
  }

  @Test
  public void apkDeltaRefusesBadPatchesAndLeavesNoPartialFile() throws Exception {
    byte[] literal = Arrays.copyOfRange(target, 600, 700);
    // Copy 600, add the 100 inserted bytes, copy the last 400: 600 + 100 + 400 = 1100, the target
    // size.
    byte[] ops = join(copy(0, 600), add(literal), copy(600, 400));
    byte[] good = delta(base, target, 3, ops);
    File rebuilt = ApkDelta.reconstruct(writeTo("ok.apk", base), writeTo("ok.rrd", good), dir,
        new ApkDelta.Expected(id(base), id(target), id(good)), null, null);
    assertArrayEquals(target, Files.readAllBytes(rebuilt.toPath()));
    rebuilt.delete();

    // The header names base as the target, which disagrees with the expected target identity.
    assertEquals("Delta header mismatch", rebuild(delta(base, base, 3, ops)));
    // Copying 401 bytes from offset 600 would read up to 1001, past the end of the 1000-byte base.
    assertEquals("Invalid COPY range", rebuild(delta(base, target, 3, join(copy(0, 600), add(literal), copy(600, 401)))));
    byte[] badZlib = add(literal);
    // The op header is 'A' plus two ints, 9 bytes, so index 12 falls inside the zlib data.
    badZlib[12] ^= 0x55;
    assertEquals("Invalid zlib stream", rebuild(delta(base, target, 3, join(copy(0, 600), badZlib, copy(600, 400)))));
    // One extra byte after the three counted ops is trailing data.
    assertEquals("Reconstructed APK mismatch or trailing delta data",
        rebuild(delta(base, target, 3, join(ops, new byte[] {0}))));
  }

  private File writeTo(String name, byte[] data) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), data);
    return file;
  }

  @Test
  public void patchDownloadRestartsOnANewEtagAndRefusesWrongBytes() throws Exception {
    byte[] first = bytes(1000, 4);
    byte[] second = bytes(1000, 5);
    String url = SignedCatalog.ORIGIN + "/updates/deltas/p.rrd";
    try (UpdateServer server = new UpdateServer()) {
      PatchDownload download = new PatchDownload(server.transport());
      server.put("/updates/deltas/p.rrd", first);
      // The server cuts the body after 300 bytes, so the fetch fails and leaves a 300-byte .part
      // named by the expected hash.
      server.cuts.put("/updates/deltas/p.rrd", 300L);
      refused(() -> download.fetch(url, id(second), dir, null, null));
      assertEquals(300, new File(dir, sha(second) + ".part").length());
      // The resource now differs, and the finished file equals second in full, so the 300 stale
      // bytes were discarded rather than resumed from.
      server.put("/updates/deltas/p.rrd", second);
      assertArrayEquals(second, Files.readAllBytes(download.fetch(url, id(second), dir, null, null).toPath()));

      // A size of 999 against the 1000 bytes served is refused.
      assertEquals("Download size mismatch",
          refused(() -> download.fetch(url, new ApkDelta.Identity(999, sha(first)), dir, null, null)));
      // Expecting first while second is served fails the hash check and removes first's .part.
      assertEquals("Patch checksum mismatch", refused(() -> download.fetch(url, id(first), dir, null, null)));
      assertFalse(new File(dir, sha(first) + ".part").exists());
    }
    // A 206 whose Content-Range is not the missing tail is never appended to.
    ApkDelta.Identity wanted = id(first);
    File part = writeTo(wanted.sha256 + ".part", Arrays.copyOf(first, 10));
    writeTo(wanted.sha256 + ".etag", "\"v\"".getBytes(StandardCharsets.UTF_8));
    PatchDownload partial = new PatchDownload(address -> new HttpURLConnection(null) {
      @Override public int getResponseCode() { return 206; }
      @Override public String getHeaderField(String name) {
        // The 10-byte part and the matching ETag would allow a resume, but this range states a
        // 500-byte total against the expected 1000, so the fetch fails and the part is deleted.
        return name.equals("ETag") ? "\"v\"" : name.equals("Content-Range") ? "bytes 10-499/500" : null;
      }
      @Override public void connect() {}
      @Override public void disconnect() {}
      @Override public boolean usingProxy() { return false; }
    });
    assertEquals("Download HTTP 206", refused(() -> partial.fetch(url, wanted, dir, null, null)));
    assertFalse(part.exists());
  }
}
