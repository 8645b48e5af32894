/*
 * Runs at most one recording at a time. start claims the static active slot under the class lock,
 * checks the game surface, and hands the work to a background thread. That thread's record method
 * drives a ClipEncoder through prepare, capture and finish, reporting each phase to CaptureState
 * under the session's id. Other threads reach the running encoder only through the volatile active
 * and encoder fields: stop sets the flag that capture polls, while pause, audio and elapsedSeconds
 * act only once encoder is published after prepare.
 */
package com.rensania.recorder;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicBoolean;

final class CaptureSession {
  /**
   * Written under the class lock by start and by the recording thread; readers copy it once into a
   * local because it can change between reads.
   */
  private static volatile CaptureSession active;
  private final int id;
  /**
   * Polled by ClipEncoder.capture; set by stop or by a failed audio push.
   */
  private final AtomicBoolean stop = new AtomicBoolean();
  /**
   * Assigned only after prepare succeeds, so pause and audio stay no-ops until the codecs have
   * started.
   */
  private volatile ClipEncoder encoder;

  private CaptureSession(int id) {
    this.id = id;
  }

  static synchronized void start(
      Activity activity,
      SurfaceView surface,
      int audioRate,
      int id,
      String label) {
    if (active != null) {
      CaptureState.failed(id, "La vidéo précédente se termine");
      return;
    }
    CaptureSession session = new CaptureSession(id);
    active = session;
    int width = surface.getWidth();
    int height = surface.getHeight();
    if (width <= 0
        || height <= 0
        || !surface.getHolder().getSurface().isValid()) {
      // The slot was taken before these checks and no thread will clear it, so each early return
      // must release it or every later start would be refused.
      active = null;
      CaptureState.failed(id, "Image du jeu indisponible");
      return;
    }
    Surface input = surface.getHolder().getSurface();
    // Encoding blocks, so it runs off the caller's thread with the size and Surface read here.
    new Thread(
        () ->
            session.record(
                activity, input, width, height, audioRate, label),
        "RampRecorder")
        .start();
  }

  private void record(
      Activity activity,
      Surface input,
      int width,
      int height,
      int audioRate,
      String label) {
    String saved = null;
    boolean broken = false;
    try (ClipEncoder recorder =
        new ClipEncoder(
            activity.getApplicationContext(),
            input,
            width,
            height,
            audioRate,
            label)) {
      if (!stop.get() && CaptureState.pending(id)) {
        recorder.prepare();
        encoder = recorder;
        // recording returns false if the request was cancelled or expired during prepare; capture
        // is then skipped and close deletes the pending media entry.
        if (!stop.get() && CaptureState.recording(id, recorder.hasAudio())) {
          try {
            recorder.capture(stop);
          } finally {
            // In the finally block so a capture that stops by error still tries to finalize and
            // publish what was encoded.
            CaptureState.finalizing(id);
            saved = recorder.finish();
          }
        }
      }
    } catch (Exception ignored) {
      // Reported below as a failure unless a clip was already saved.
      broken = true;
    } finally {
      // try-with-resources has already closed the encoder by this point.
      encoder = null;
      synchronized (CaptureSession.class) {
        if (active == this) {
          active = null;
        }
      }
      if (saved != null) {
        CaptureState.saved(id, saved);
      } else if (broken) {
        CaptureState.failed(id, "Vidéo non enregistrée : encodeur ou stockage indisponible");
      } else {
        CaptureState.idle(id);
      }
    }
  }

  /**
   * Only raises the flag; the record thread sees it on its next loop pass and then finishes the
   * clip.
   */
  static void stop() {
    CaptureSession session = active;
    if (session != null) {
      session.stop.set(true);
    }
  }

  static void pause(boolean enabled) {
    CaptureSession session = active;
    ClipEncoder recorder = session == null ? null : session.encoder;
    // running admits only the recording and paused states, so a pause during requesting or
    // finalizing is ignored.
    if (recorder != null && CaptureState.running()) {
      recorder.setPaused(enabled);
      CaptureState.paused(session.id, enabled);
    }
  }

  static void audio(byte[] pcm, int sampleRate) {
    CaptureSession session = active;
    ClipEncoder recorder = session == null ? null : session.encoder;
    if (recorder != null && CaptureState.running()) {
      try {
        recorder.pushAudio(pcm, sampleRate);
      } catch (RuntimeException ignored) {
        // Audio that cannot be queued ends the recording.
        session.stop.set(true);
      }
    }
  }

  static long elapsedSeconds() {
    CaptureSession session = active;
    ClipEncoder recorder = session == null ? null : session.encoder;
    return recorder == null ? 0 : recorder.elapsedSeconds();
  }
}
