package com.rensania.recorder;

import java.util.ArrayList;
import java.util.List;

/**
 * Output timeline of a clip, in microseconds since the clip's epoch. A pause opens a gap that
 * closes at the first video keyframe at or after the resume, so each resumed segment starts on a
 * real keyframe. The game thread pauses and resumes while the recording thread maps.
 */
final class PauseTimeline {
  /**
   * Closed gaps as {start, end}: samples inside are dropped, later ones move back by the gap.
   */
  private final List<long[]> gaps = new ArrayList<>();
  private long gapStart = -1;
  private long resumedAt = -1;
  private long pausedAt = -1;
  private long pausedTotal;

  synchronized void pause(long us) {
    if (pausedAt >= 0) {
      return;
    }
    pausedAt = us;
    // A pause before the previous gap found its keyframe extends that gap.
    if (gapStart < 0) {
      gapStart = us;
    }
    resumedAt = -1;
  }

  /**
   * Returns true when it ends a pause, so the caller asks the encoder for a keyframe.
   */
  synchronized boolean resume(long us) {
    if (pausedAt < 0) {
      return false;
    }
    pausedTotal += Math.max(0, us - pausedAt);
    pausedAt = -1;
    resumedAt = us;
    return true;
  }

  synchronized void keyframe(long pts) {
    if (gapStart >= 0 && resumedAt >= 0 && pts >= resumedAt) {
      gaps.add(new long[] {gapStart, pts});
      gapStart = -1;
      resumedAt = -1;
    }
  }

  /**
   * Returns pts less the closed gaps before it, or -1 for a sample inside a gap.
   */
  synchronized long map(long pts) {
    if (gapStart >= 0 && pts >= gapStart) {
      return -1;
    }
    long shift = 0;
    for (long[] gap : gaps) {
      if (pts >= gap[1]) {
        shift += gap[1] - gap[0];
      } else if (pts >= gap[0]) {
        return -1;
      }
    }
    return pts - shift;
  }

  /**
   * Time since the epoch that was not spent paused.
   */
  synchronized long activeDuration(long now) {
    long open = pausedAt >= 0 ? Math.max(0, now - pausedAt) : 0;
    return now - pausedTotal - open;
  }
}
