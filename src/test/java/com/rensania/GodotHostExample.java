package com.rensania;

import com.rensania.account.RampAccount;
import com.rensania.host.GameHost;
import com.rensania.host.SignInProvider;
import com.rensania.recorder.RampRecorder;
import com.rensania.updater.RampUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plugins as Godot does, through the host stand-in, and plays the game's part: one call
 * or two to each registered plugin, printing what comes back. Run: mvn test -Dtest=GodotHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
  private static void print(String what, Object value) {
    System.out.println(what + " -> " + value);
  }

  @Test
  public void playTheGame() throws Exception {
    GameHost.start();
    RampAccount account = GameHost.plugin("RampAccount");
    account.setAgeAllowed(true);
    print("RampAccount.saveSession(\"session-42\")", account.saveSession("session-42"));
    print("RampAccount.loadSession()", account.loadSession());
    SignInProvider.account = "player@example.com";
    print("RampAccount.requestGoogle(...)",
        account.requestGoogle("1234-abcd.apps.googleusercontent.com", "n".repeat(73)));
    print("RampAccount.takeGoogleResult()", account.takeGoogleResult());
    print("RampAccount.getAgeDiagnostics()", account.getAgeDiagnostics());

    RampUpdater updater = GameHost.plugin("RampUpdater");
    print("RampUpdater.getState()", updater.getState());
    // Not signed with the release key, whose private half is not here: the check refuses it.
    updater.prepare("{\"payload\":\"e30=\",\"signature\":\"AAAA\"}");
    while (updater.isBusy()) Thread.sleep(10);
    print("RampUpdater.prepare(unsigned manifest), then getState()", updater.getState());

    RampRecorder recorder = GameHost.plugin("RampRecorder");
    print("RampRecorder.startRecording(48000, \"demo\")", recorder.startRecording(48000, "demo"));
    Thread.sleep(300);
    recorder.pushAudio(new byte[4800 * 4], 48000);
    Thread.sleep(500);
    recorder.stopRecording();
    for (int i = 0; i < 250 && !recorder.getRecordingState().contains("\"idle\""); i++) Thread.sleep(20);
    print("RampRecorder.getRecordingState()", recorder.getRecordingState());
    print("RampRecorder.getSavedUri()", recorder.getSavedUri());
  }
}
