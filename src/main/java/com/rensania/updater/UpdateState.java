/*
 * Holds process-wide update progress in static fields, read and written under the class lock, so
 * json always sees the four values from a single set call; confirmation is a separate volatile
 * slot.
 */
package com.rensania.updater;

import android.content.Intent;

import org.json.JSONObject;

final class UpdateState {
  static volatile Intent confirmation;
  private static String state = "idle", message = "";
  private static long done, total;

  static synchronized void set(String value, String text, long progress, long total) {
    state = value; message = text; done = progress; UpdateState.total = total;
  }

  static synchronized String state() { return state; }

  static synchronized String json() {
    try {
      return new JSONObject()
          .put("state", state)
          .put("message", message)
          .put("done", done)
          .put("total", total)
          .toString();
    } catch (Exception e) { return "{}"; }
  }
}
