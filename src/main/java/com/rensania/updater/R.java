package com.rensania.updater;

public final class R {
  private R() {}
}
