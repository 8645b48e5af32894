package com.rensania.host;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in service, registered as the package's credential provider. With
 * no signed-in account it has no credential; with one, it answers a Google ID token credential
 * whose unsigned token it computes from the request and the account. Only a caller sets the
 * account.
 */
public final class SignInProvider implements CredentialProvider {
  public static volatile String account;
  public static volatile int clears;

  public SignInProvider(Context context) {}

  @Override
  public boolean isAvailableOnDevice() {
    return true;
  }

  @Override
  public void onGetCredential(Context context, GetCredentialRequest request,
      CancellationSignal cancellation, Executor executor,
      CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    String user = account;
    for (CredentialOption option : request.getCredentialOptions()) {
      if (user != null && option instanceof GetSignInWithGoogleOption) {
        GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
            .setId(user).setIdToken(token(google.getServerClientId(), google.getNonce(), user)).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        return;
      }
    }
    executor.execute(() -> callback.onError(new NoCredentialException("No signed-in account")));
  }

  /** An unsigned JWT: header, claims and an empty signature. */
  private static String token(String audience, String nonce, String user) {
    long now = System.currentTimeMillis() / 1000;
    try {
      String claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
          .put("sub", user).put("email", user).put("nonce", nonce).put("iat", now).put("exp", now + 3600)
          .toString();
      // The header names alg none and the signature is empty, so the token fails any check against
      // Google's signing keys, unlike real ID tokens, which Google signs with RS256.
      return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims) + ".";
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  @Override
  public void onCreateCredential(Context context, CreateCredentialRequest request,
      CancellationSignal cancellation, Executor executor,
      CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
    executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not offered")));
  }

  @Override
  public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellation,
      Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
    clears++;
    executor.execute(() -> callback.onResult(null));
  }
}
