/*
 * Exposes to the Godot game a Google sign-in flow through Credential Manager and a stored session
 * kept by SessionVault. requestGoogle checks its inputs, claims a new value of a generation
 * counter and posts the credential request to the UI thread. The asynchronous callbacks write a
 * JSON status string into googleResult only while their generation is current and age is allowed.
 * The game polls takeGoogleResult to consume that string. cancelGoogle, setAgeAllowed(false) and
 * any newer request all bump the generation, so late callbacks from older requests are dropped,
 * while ageAllowed and foreground gate every Google call.
 */
package com.rensania.account;

import android.content.MutableContextWrapper;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.atomic.AtomicLong;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;

public final class RampAccount extends GodotPlugin {
    /**
     * Upper limit on the ID token length in characters; a longer token becomes an error result.
     */
    private static final int MAX = 16 * 1024;
    /**
     * Every request and every cancel increments this, and each callback compares the value it
     * captured against it before writing anything.
     */
    private final AtomicLong googleGeneration = new AtomicLong();
    private volatile CancellationSignal googleCancellation;
    /**
     * An empty string means no result is pending; takeGoogleResult and cancelGoogle reset it to
     * empty.
     */
    private volatile String googleResult = "";
    /**
     * ageAllowed starts false, so no Google request runs until setAgeAllowed(true) is called;
     * foreground starts true.
     */
    private volatile boolean ageAllowed, foreground = true;
    private volatile long sdkGetCalls, sdkClearCalls;
    public RampAccount(Godot godot) { super(godot); }
    @UsedByGodot public synchronized void setAgeAllowed(boolean allowed) {
        // Revoking permission also aborts any in-flight request and drops a pending result.
        ageAllowed = allowed; if (!allowed) cancelGoogle();
    }
    @Override public void onMainPause() { foreground = false; }
    @Override public void onMainResume() { foreground = true; }
    /**
     * Going through setAgeAllowed(false) cancels any pending Google flow before the plugin goes
     * away.
     */
    @Override public void onMainDestroy() { setAgeAllowed(false); foreground = false; }
    @UsedByGodot public String getAgeDiagnostics() {
        // Built by concatenation, e.g. two get calls and no clears give
        // {"sdk_get_calls":2,"sdk_clear_calls":0}.
        return "{\"sdk_get_calls\":" + sdkGetCalls + ",\"sdk_clear_calls\":" + sdkClearCalls + "}";
    }
    @Override public String getPluginName() { return "RampAccount"; }
    /**
     * A new vault is made per call, so its own per-instance lock does not serialize calls; the
     * synchronized wrappers below do that within this plugin.
     */
    private SessionVault vault() { return new SessionVault(getActivity()); }

    /**
     * Any exception from the vault is reported to the game as false, or as an empty string for
     * loadSession.
     */
    @UsedByGodot public synchronized boolean saveSession(String session) {
        try { return vault().save(session);
        } catch (Exception ignored) { return false; }
    }
    @UsedByGodot public synchronized String loadSession() {
        try { return vault().load();
        } catch (Exception ignored) { return ""; }
    }
    @UsedByGodot public synchronized boolean clearSession() {
        try { return vault().clear();
        } catch (Exception ignored) { return false; }
    }

    @UsedByGodot public boolean requestGoogle(String clientId, String nonce) {
        // Returns false, starting nothing, unless age is allowed, the app is in the foreground
        // with an activity, the client ID ends with the Google client suffix and the nonce is
        // exactly 73 characters long.
        if (!ageAllowed || !foreground || getActivity() == null ||
            clientId == null || !clientId.endsWith(".apps.googleusercontent.com") ||
            nonce == null || nonce.length() != 73) return false;
        // Cancelling first aborts the earlier request's signal and invalidates its callbacks
        // before this request claims its own generation.
        cancelGoogle();
        long generation = googleGeneration.incrementAndGet();
        googleResult = "";
        CancellationSignal cancellation = new CancellationSignal();
        googleCancellation = cancellation;
        // By the time this runs on the UI thread the state may have changed, so age and generation
        // are checked again under the lock.
        getActivity().runOnUiThread(() -> {
            synchronized (this) {
                if (!ageAllowed || googleGeneration.get() != generation) return;
                // If the app went to the background before this ran, the request reports cancelled
                // instead of showing the sign-in UI.
                if (!foreground) {
                    setGoogleResult(generation, "{\"status\":\"cancelled\"}");
                    return;
                }
                try {
                    GetSignInWithGoogleOption option =
                        new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
                    GetCredentialRequest request =
                        new GetCredentialRequest.Builder().addCredentialOption(option).build();
                    sdkGetCalls++;
                    // Runnable::run delivers the callbacks on whatever thread Credential Manager
                    // uses; they run outside this lock, and setGoogleResult takes it.
                    CredentialManager.create(getActivity()).getCredentialAsync(
                        new MutableContextWrapper(getActivity()), request, cancellation, Runnable::run,
                        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                            @Override
                            public void onResult(GetCredentialResponse response) {
                                if (!ageAllowed || googleGeneration.get() != generation) return;
                                try {
                                    // Any credential that is not a custom credential of the Google
                                    // ID token type, fails to parse or exceeds MAX ends as
                                    // {"status":"error"}.
                                    if (!(response.getCredential() instanceof CustomCredential))
                                        throw new IllegalArgumentException();
                                    CustomCredential custom = (CustomCredential) response.getCredential();
                                    if (!custom.getType().equals(
                                            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"))
                                        throw new IllegalArgumentException();
                                    GoogleIdTokenCredential token =
                                        GoogleIdTokenCredential.createFrom(custom.getData());
                                    String id = token.getIdToken();
                                    if (id.length() > MAX) throw new IllegalArgumentException();
                                    // JSONObject escapes the token, giving
                                    // {"status":"ok","token":"..."}.
                                    setGoogleResult(generation, new JSONObject()
                                        .put("status", "ok").put("token", id).toString());
                                } catch (Exception ignored) {
                                    setGoogleResult(generation, "{\"status\":\"error\"}");
                                }
                            }
                            @Override
                            public void onError(GetCredentialException ignored) {
                                // Every get failure, including user dismissal, is reported as
                                // cancelled rather than error.
                                if (googleGeneration.get() == generation)
                                    setGoogleResult(generation, "{\"status\":\"cancelled\"}");
                            }
                        });
                } catch (Exception ignored) {
                    // Covers failures while building or launching the request on the UI thread.
                    if (googleGeneration.get() == generation)
                        setGoogleResult(generation, "{\"status\":\"error\"}");
                }
            }
        });
        // True only means the request was queued; the outcome arrives later through
        // takeGoogleResult.
        return true;
    }
    @UsedByGodot public synchronized String takeGoogleResult() {
        // While blocked or in the background the pending result stays in place and "" is returned,
        // so it can still be read after resuming.
        if (!ageAllowed || !foreground) return "";
        String value = googleResult; googleResult = "";
        // A delivered result ends the request, so its signal is dropped; the generation is left
        // unchanged.
        if (!value.isEmpty()) googleCancellation = null;
        return value;
    }
    private synchronized void setGoogleResult(long generation, String value) {
        // This is the last gate for every callback: results from an older generation or after
        // revocation are discarded here.
        if (ageAllowed && googleGeneration.get() == generation) googleResult = value;
    }
    @UsedByGodot public synchronized void cancelGoogle() {
        // Incrementing first means callbacks racing with this cancel already see a stale
        // generation.
        googleGeneration.incrementAndGet();
        CancellationSignal cancellation = googleCancellation;
        if (cancellation != null) cancellation.cancel();
        googleCancellation = null; googleResult = "";
    }
    @UsedByGodot public void clearGoogleState() {
        // Clearing Credential Manager state is best effort: no result is reported and errors are
        // swallowed.
        if (!ageAllowed || !foreground || getActivity() == null) return;
        // The generation is captured without incrementing, so a cancel or a new request before the
        // UI thread runs makes this clear skip.
        long generation = googleGeneration.get();
        getActivity().runOnUiThread(() -> {
            synchronized (this) {
                if (!ageAllowed || !foreground || googleGeneration.get() != generation) return;
                try {
                    sdkClearCalls++;
                    CredentialManager.create(getActivity()).clearCredentialStateAsync(
                        new ClearCredentialStateRequest(), null, Runnable::run,
                        new CredentialManagerCallback<Void, ClearCredentialException>() {
                            @Override
                            public void onResult(Void ignored) {}
                            @Override
                            public void onError(ClearCredentialException ignored) {}
                        });
                } catch (Exception ignored) {}
            }
        });
    }
}
