/*
 * Drives the account plugin through GameHost and checks two things: the encrypted session vault on
 * disk, and the Google sign-in request, whose answer arrives on the main looper and is taken once
 * as JSON. SignInProvider's static fields set the provider's account and count its clears.
 */
package com.rensania.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.rensania.host.GameHost;
import com.rensania.host.SignInProvider;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private static final String CLIENT = "1234-abcd.apps.googleusercontent.com";
  /**
   * 73 characters; the refusal test expects one more, 74, to be rejected.
   */
  private static final String NONCE = "n".repeat(73);
  private final Application app = RuntimeEnvironment.getApplication();
  private GameHost host;
  private RampAccount account;

  @Before
  public void start() {
    host = GameHost.start();
    account = GameHost.plugin("RampAccount");
  }

  /**
   * The request is only posted, so idling the main looper lets the provider answer before the
   * single result is taken.
   */
  private String signIn(String clientId) {
    assertTrue(account.requestGoogle(clientId, NONCE));
    shadowOf(Looper.getMainLooper()).idle();
    return account.takeGoogleResult();
  }

  @Test
  public void savesLoadsAndClearsTheEncryptedSession() {
    assertTrue(account.saveSession("session-1"));
    assertEquals("session-1", account.loadSession());
    assertEquals("session-1", new SessionVault(app).load());
    assertTrue(account.clearSession());
    assertEquals("", account.loadSession());
  }

  @Test
  public void vaultRefusesBadSizesAndTamperedData() throws Exception {
    SessionVault vault = new SessionVault(app);
    assertFalse(vault.save(""));
    // This is 8193 characters but 16385 UTF-8 bytes, one past the 16384 that the next line
    // accepts, so the bound counts encoded bytes.
    assertFalse(vault.save("é".repeat(8192) + "a"));
    assertTrue(vault.save("a".repeat(16384)));
    assertEquals(16384, vault.load().length());
    File file = new File(app.getNoBackupFilesDir(), "rr_session_v1.enc");
    byte[] data = Files.readAllBytes(file.toPath());
    // Flipping one bit of the stored data must make load return empty, delete the file and leave
    // the signed-out marker, which the next successful save removes.
    data[20] ^= 1;
    Files.write(file.toPath(), data);
    assertEquals("", vault.load());
    assertFalse(file.exists());
    File tombstone = new File(app.getNoBackupFilesDir(), "rr_session_signed_out");
    assertTrue(tombstone.exists());
    assertTrue(vault.save("again"));
    assertFalse(tombstone.exists());
    assertEquals("again", vault.load());
  }

  @Test
  public void signsInWithGoogleOnce() throws Exception {
    SignInProvider.account = "player@example.com";
    account.setAgeAllowed(true);
    JSONObject result = new JSONObject(signIn(CLIENT));
    assertEquals("ok", result.getString("status"));
    // The token's middle dot-separated part is URL-safe base64 JSON, and its nonce and aud must
    // echo the request.
    String claims = new String(Base64.decode(result.getString("token").split("\\.")[1], Base64.URL_SAFE));
    assertEquals(NONCE, new JSONObject(claims).getString("nonce"));
    assertEquals(CLIENT, new JSONObject(claims).getString("aud"));
    // The result is handed out once.
    assertEquals("", account.takeGoogleResult());
  }

  @Test
  public void signInIsRefusedCancelledOrDroppedOutsideItsRules() {
    // The request is refused until age is allowed, then for a client id outside the
    // apps.googleusercontent.com form, for a 74-character nonce, and while the host is paused.
    assertFalse(account.requestGoogle(CLIENT, NONCE));
    account.setAgeAllowed(true);
    assertFalse(account.requestGoogle("1234-abcd.example.com", NONCE));
    assertFalse(account.requestGoogle(CLIENT, NONCE + "n"));
    host.getGodot().onPause(host);
    assertFalse(account.requestGoogle(CLIENT, NONCE));
    host.getGodot().onResume(host);
    // Before the provider account is set on the next line, the expected answer is cancelled; after
    // it, an oversized client id passes the request yet ends in error.
    assertEquals("{\"status\":\"cancelled\"}", signIn(CLIENT));
    SignInProvider.account = "player@example.com";
    assertEquals("{\"status\":\"error\"}", signIn("c".repeat(16384) + ".apps.googleusercontent.com"));
    assertTrue(account.requestGoogle(CLIENT, NONCE));
    // Cancelling, or withdrawing and restoring age permission, drops the pending request, so
    // nothing is left to take.
    account.cancelGoogle();
    assertEquals("", account.takeGoogleResult());
    assertTrue(account.requestGoogle(CLIENT, NONCE));
    account.setAgeAllowed(false);
    account.setAgeAllowed(true);
    assertEquals("", account.takeGoogleResult());
  }

  @Test
  public void clearGoogleStateReachesTheProviderAndIsCounted() {
    account.setAgeAllowed(true);
    signIn(CLIENT);
    account.clearGoogleState();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, SignInProvider.clears);
    // The diagnostics count one provider get, from the sign-in, and one clear.
    assertEquals("{\"sdk_get_calls\":1,\"sdk_clear_calls\":1}", account.getAgeDiagnostics());
  }
}
