package com.rensania.updater;

final class RelaunchPolicy {
  private RelaunchPolicy() {}

  // Confirmations older than a day are treated as stale.
  static final long MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L;

  /**
   * The relaunch is offered only when the expected build is installed and the confirmation time is
   * positive, not in the future, and at most a day old.
   */
  static boolean shouldOffer(long installedCode, long expectedCode, long confirmedAt, long nowMillis) {
    return expectedCode > 0 && installedCode == expectedCode
        && confirmedAt > 0 && nowMillis >= confirmedAt
        && nowMillis - confirmedAt <= MAX_AGE_MILLIS;
  }
}
