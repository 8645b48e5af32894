package com.rensania.recorder;

import java.util.ArrayDeque;

/**
 * The game's 16-bit stereo PCM waiting for the AAC encoder. The game thread offers and the
 * recording thread peeks and consumes.
 */
final class GameAudioQueue {
  /**
   * More than two seconds of audio waiting means the encoder cannot keep up.
   */
  private static final int MAX_SECONDS = 2;
  private static final int FRAME_BYTES = Short.BYTES * 2;
  private final ArrayDeque<Packet> packets = new ArrayDeque<>();
  private long queuedBytes;
  private boolean overflowed;

  static final class Packet {
    final byte[] pcm;
    final long timeUs;
    int offset;

    Packet(byte[] pcm, long timeUs) {
      this.pcm = pcm;
      this.timeUs = timeUs;
    }
  }

  /**
   * Queues a copy, so the game may reuse its buffer.
   */
  synchronized void offer(byte[] pcm, int rate, long timeUs) {
    if (pcm == null || pcm.length == 0) {
      return;
    }
    packets.add(new Packet(pcm.clone(), timeUs));
    queuedBytes += pcm.length;
    if (queuedBytes > (long) MAX_SECONDS * rate * FRAME_BYTES) {
      overflowed = true;
    }
  }

  synchronized Packet peek() {
    return packets.peek();
  }

  /**
   * Advances the oldest packet and drops it once it is used up.
   */
  synchronized void consumed(int bytes) {
    Packet packet = packets.peek();
    if (packet == null) {
      return;
    }
    packet.offset += bytes;
    queuedBytes -= bytes;
    if (packet.offset >= packet.pcm.length) {
      packets.poll();
    }
  }

  /**
   * Stays true once the bound was passed.
   */
  synchronized boolean overflowed() {
    return overflowed;
  }
}
