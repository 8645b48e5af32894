/*
 * Holds the single recording status as static fields guarded by the class lock. begin hands each
 * request a generation number, and every transition takes that number and changes nothing unless
 * it still matches. A session that was cancelled, expired or replaced therefore cannot overwrite
 * newer status. The usual path is requesting, recording or paused, finalizing, then idle after a
 * save or error after a failure; json snapshots the current values.
 */
package com.rensania.recorder;

import android.os.SystemClock;

import org.json.JSONObject;

final class CaptureState {
  private static String state = "idle";
  private static String error = "";
  private static String uri = "";
  private static boolean audio;
  private static long started;
  private static int generation;
  private static long requestedAt;
  /**
   * Grows by one on each save, so a reader can detect every new clip.
   */
  private static long savedSequence;

  /**
   * A new recording may begin only from idle or error (a stale request is expired first).
   * Otherwise it returns -1.
   */
  static synchronized int begin() {
    pending(generation);
    if (!state.equals("idle") && !state.equals("error")) {
      return -1;
    }
    // Bumping here makes the id of any older session still finishing fail current.
    generation++;
    state = "requesting";
    error = "";
    audio = false;
    requestedAt = SystemClock.elapsedRealtime();
    return generation;
  }

  static synchronized boolean current(int candidate) {
    return generation == candidate;
  }

  /**
   * A request older than 45000 ms expires. For example, begin at 10000 ms and any check at 55001
   * ms moves to idle and bumps generation, so the old id no longer matches.
   */
  static synchronized boolean pending(int candidate) {
    if (state.equals("requesting")
        && SystemClock.elapsedRealtime() - requestedAt > 45000) {
      // Drop a request that was not answered in time.
      generation++;
      state = "idle";
    }
    return current(candidate) && state.equals("requesting");
  }

  static synchronized boolean running() {
    return state.equals("recording") || state.equals("paused");
  }

  static synchronized void paused(int candidate, boolean enabled) {
    if (current(candidate) && running()) {
      state = enabled ? "paused" : "recording";
    }
  }

  static synchronized boolean cancelRequest() {
    if (!state.equals("requesting")) {
      return false;
    }
    // Bumping the generation makes the session that owned the request see pending and recording
    // fail.
    generation++;
    state = "idle";
    return true;
  }

  static synchronized void idle(int candidate) {
    if (current(candidate)) {
      state = "idle";
    }
  }

  static synchronized boolean recording(int candidate, boolean hasAudio) {
    // Rechecking here lets a cancel or timeout that arrived during prepare block the switch to
    // recording.
    if (!pending(candidate)) {
      return false;
    }
    state = "recording";
    audio = hasAudio;
    started = SystemClock.elapsedRealtime();
    return true;
  }

  static synchronized void finalizing(int candidate) {
    if (current(candidate)) {
      state = "finalizing";
    }
  }

  static synchronized void saved(int candidate, String savedUri) {
    if (!current(candidate)) {
      return;
    }
    uri = savedUri;
    savedSequence++;
    state = "idle";
    error = "";
  }

  static synchronized void failed(int candidate, String message) {
    if (!current(candidate)) {
      return;
    }
    state = "error";
    error = message;
  }

  static synchronized String savedUri() {
    return uri;
  }

  static synchronized String json() {
    // Expires a stale request before reporting, so readers never see a dead requesting state.
    pending(generation);
    JSONObject data = new JSONObject();
    try {
      data.put("state", state);
      data.put("error", error);
      data.put("uri", uri);
      data.put("audio", audio);
      data.put("saved_sequence", savedSequence);
      // Seconds come from the live encoder and are 0 outside recording or paused.
      data.put(
          "seconds",
          running() ? CaptureSession.elapsedSeconds() : 0L);
    } catch (Exception ignored) {
      // Static keys cannot fail in practice.
    }
    return data.toString();
  }
}
