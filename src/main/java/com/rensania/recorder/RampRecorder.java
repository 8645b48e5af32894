package com.rensania.recorder;

import android.app.Activity;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotRenderView;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Godot plugin that records the game's picture and sound into a clip. The game polls
 * getRecordingState for the outcome.
 */
public final class RampRecorder extends GodotPlugin {
  public RampRecorder(Godot godot) {
    super(godot);
  }

  @Override
  public String getPluginName() {
    return "RampRecorder";
  }

  /**
   * Returns the recording's generation, or -1 when one is already under way.
   */
  @UsedByGodot
  public int startRecording(int audioRate, String label) {
    int id = CaptureState.begin();
    if (id < 0) {
      return -1;
    }
    Activity activity = getActivity();
    GodotRenderView view = getGodot().getRenderView();
    if (activity == null || view == null) {
      CaptureState.failed(id, "Image du jeu indisponible");
      return id;
    }
    CaptureSession.start(activity, view.getView(), audioRate, id, label);
    return id;
  }

  @UsedByGodot
  public void stopRecording() {
    CaptureState.cancelRequest();
    CaptureSession.stop();
  }

  @UsedByGodot
  public void pauseRecording(boolean paused) {
    CaptureSession.pause(paused);
  }

  /**
   * The game's 16-bit stereo PCM at the rate given to startRecording.
   */
  @UsedByGodot
  public void pushAudio(byte[] pcm, int sampleRate) {
    CaptureSession.audio(pcm, sampleRate);
  }

  @UsedByGodot
  public String getRecordingState() {
    return CaptureState.json();
  }

  @UsedByGodot
  public String getSavedUri() {
    return CaptureState.savedUri();
  }
}
