/*
 * Encodes the game surface to H.264 and its PCM audio to AAC, and muxes both into an MP4 written
 * through a pending MediaStore entry. The caller calls prepare, then capture until the shared stop
 * flag or a limit ends it, then finish, then close. capture and finish feed inputs and drain
 * outputs; samples are staged until every expected track has reported its format and the muxer
 * starts. write then remaps their timestamps through the pause timeline. close releases codecs and
 * the muxer and deletes the entry unless finish published it.
 */
package com.rensania.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class ClipEncoder implements AutoCloseable {
  private static final int CHANNELS = 2;
  /**
   * Bytes per stereo 16-bit frame, 2 × 2 = 4; audio byte counts and offsets become frame counts
   * through it.
   */
  private static final int FRAME_BYTES = Short.BYTES * CHANNELS;
  private final Context context;
  private final Surface gameSurface;
  private final int sourceWidth;
  private final int sourceHeight;
  private final int rate;
  private final String label;
  /**
   * Filled by pushAudio on the caller's thread and emptied by feedAudio on the recording thread.
   */
  private final GameAudioQueue gameAudio = new GameAudioQueue();

  private MediaCodec video;
  private MediaCodec audio;
  private GameFrames gameFrames;
  private MediaMuxer muxer;
  private Uri uri;
  private ParcelFileDescriptor file;
  /**
   * Encoded size set in prepare, which can be smaller than the source.
   */
  private int width;
  private int height;
  private boolean muxing;
  private boolean published;
  private boolean videoStarted;
  private boolean audioStarted;
  private int videoTrack = -1;
  private int audioTrack = -1;
  private boolean videoEos;
  private boolean audioEos;
  /**
   * Written by setPaused from another thread and read by the capture loop.
   */
  private volatile boolean paused;
  private volatile boolean requestKeyframe;
  /**
   * Monotonic microsecond origin set in prepare. Audio packet times are taken relative to it on
   * arrival; video times are made relative to it in drain.
   */
  private long epochUs;
  private long audioStartUs = -1;
  /**
   * Last written time per track, so write can keep each track strictly increasing.
   */
  private long lastVideoPts = -1;
  private long lastAudioPts = -1;
  private long videoSamples;
  private long audioFrames;
  /**
   * Running size of staged, capped at 8 MiB in drain.
   */
  private int stagedBytes;
  /**
   * Samples held until the muxer starts, because a MediaMuxer accepts data only after all tracks
   * are added and start is called.
   */
  private final List<Sample> staged = new ArrayList<>();
  private final PauseTimeline timeline = new PauseTimeline();

  ClipEncoder(
      Context context,
      Surface gameSurface,
      int sourceWidth,
      int sourceHeight,
      int audioRate,
      String label) {
    this.context = context;
    this.gameSurface = gameSurface;
    this.sourceWidth = sourceWidth;
    this.sourceHeight = sourceHeight;
    this.rate = audioRate;
    // A null label falls back to a fixed default used in the file name.
    this.label = label == null ? "manche" : label;
  }

  /**
   * Audio is dropped when no AAC encoder exists. A changed rate throws, which CaptureSession.audio
   * turns into stopping the recording.
   */
  void pushAudio(byte[] pcm, int audioRate) {
    if (audio == null) {
      return;
    }
    if (audioRate != rate) {
      throw new IllegalArgumentException("Fréquence audio modifiée");
    }
    gameAudio.offer(
        pcm, rate, System.nanoTime() / 1000L - epochUs);
  }

  boolean hasAudio() {
    return audio != null;
  }

  /**
   * Truncates the timeline's active microseconds to whole seconds, e.g. 125_700_000 gives 125;
   * negative values clamp to 0.
   */
  long elapsedSeconds() {
    long active = timeline.activeDuration(
        System.nanoTime() / 1000L - epochUs);
    return Math.max(0, active / 1_000_000L);
  }

  void prepare() throws Exception {
    StatFs stat =
        new StatFs(Environment.getExternalStorageDirectory().getPath());
    // 160L << 20 is 160 MiB; starting needs that much free, while capture aborts below 64 MiB.
    if (stat.getAvailableBytes() < 160L << 20) {
      throw new IllegalStateException("Espace insuffisant");
    }
    String stamp =
        new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT)
            .format(new Date());
    ContentValues details = new ContentValues();
    details.put(
        MediaStore.Video.Media.DISPLAY_NAME,
        "Ramp_Rivals_" + stamp + "_" + label + ".mp4");
    details.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
    details.put(
        MediaStore.Video.Media.RELATIVE_PATH,
        Environment.DIRECTORY_MOVIES + "/Ramp Rivals");
    // The entry stays pending until finish clears the flag; close deletes it if that never
    // happens.
    details.put(MediaStore.Video.Media.IS_PENDING, 1);
    uri = context.getContentResolver().insert(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, details);
    if (uri == null) {
      throw new IllegalStateException("Stockage indisponible");
    }
    file = context.getContentResolver().openFileDescriptor(uri, "w");
    if (file == null) {
      throw new IllegalStateException("Fichier indisponible");
    }
    muxer =
        new MediaMuxer(
            file.getFileDescriptor(),
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

    // Fits the source within 540 on the short side and 960 on the long side without upscaling. For
    // example, 1080x1920 gives min(0.5, 0.5) = 0.5 and 540x960, while 500x800 keeps scale 1.
    double scale = Math.min(
        1d,
        Math.min(
            540d / Math.min(sourceWidth, sourceHeight),
            960d / Math.max(sourceWidth, sourceHeight)));
    // Each side is rounded down to even, at least 2, because 4:2:0 chroma subsampling halves both
    // dimensions.
    width = Math.max(2, ((int) (sourceWidth * scale)) / 2 * 2);
    height = Math.max(2, ((int) (sourceHeight * scale)) / 2 * 2);
    MediaFormat format =
        MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    // Flexible YUV input lets feedVideo fill buffers through getInputImage.
    format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 2_500_000);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
    format.setInteger(
        MediaFormat.KEY_COLOR_STANDARD,
        MediaFormat.COLOR_STANDARD_BT601_NTSC);
    format.setInteger(
        MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
    // A one-second keyframe interval bounds the wait for a sync frame, and zero B-frames makes
    // samples leave the encoder in presentation order.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    format.setInteger(
        MediaFormat.KEY_MAX_B_FRAMES, 0);
    video = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    video.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    gameFrames = new GameFrames(gameSurface, width, height);
    // Audio is optional: if AAC setup fails, audio stays null and the clip is video-only.
    prepareAudio();
    // The origin is set just before the encoders start, so the first timestamps are near zero.
    epochUs = System.nanoTime() / 1000L;
    video.start();
    videoStarted = true;
    if (audio != null) {
      audio.start();
      audioStarted = true;
    }
  }

  private void prepareAudio() {
    try {
      MediaFormat format =
          MediaFormat.createAudioFormat(
              MediaFormat.MIMETYPE_AUDIO_AAC, rate, CHANNELS);
      format.setInteger(
          MediaFormat.KEY_AAC_PROFILE,
          MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      format.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
      // Caps bytes per audio input buffer, which bounds each chunk feedAudio copies.
      format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
      audio = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
      audio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    } catch (Exception ignored) {
      if (audio != null) {
        audio.release();
        audio = null;
      }
    }
  }

  /**
   * Each pass checks disk space every 2 s, applies any keyframe request, feeds a frame at about 24
   * fps, feeds up to 8 audio buffers, drains both encoders and sleeps 3 ms. It ends normally on
   * stop, after 180 s of unpaused time, or after 600 s since prepare; errors throw, and the caller
   * still calls finish.
   */
  void capture(AtomicBoolean stop) throws Exception {
    // prepare has just checked space, so the first check waits 2 s.
    long lastDiskCheck = SystemClock.elapsedRealtime() + 2000L;
    long nextVideoUs = System.nanoTime() / 1000L;
    long lastFrameUs = nextVideoUs;
    while (!stop.get()
        && timeline.activeDuration(System.nanoTime() / 1000L - epochUs)
            < 180_000_000L
        && System.nanoTime() / 1000L - epochUs < 600_000_000L) {
      long now = SystemClock.elapsedRealtime();
      if (now >= lastDiskCheck) {
        lastDiskCheck = now + 2000L;
        StatFs stat = new StatFs(
            Environment.getExternalStorageDirectory().getPath());
        if (stat.getAvailableBytes() < 64L << 20) {
          throw new IllegalStateException("Réserve disque atteinte");
        }
      }
      if (requestKeyframe) {
        requestKeyframe = false;
        Bundle param = new Bundle();
        param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        video.setParameters(param);
      }
      long timestamp = System.nanoTime() / 1000L;
      if (!paused && timestamp >= nextVideoUs) {
        // 41_666 µs is about 1/24 s. Scheduling from the current time means a late pass delays the
        // next frame instead of bursting to catch up.
        nextVideoUs = timestamp + 41_666;
        boolean delivered = feedVideo(false);
        if (delivered) {
          lastFrameUs = timestamp;
        } else if (timestamp - lastFrameUs > 2_000_000L) {
          throw new IllegalStateException("Aucune image du jeu");
        }
      }
      if (gameAudio.overflowed()) {
        throw new IllegalStateException("Enregistrement trop lent");
      }
      // Several audio buffers per pass let queued audio catch up despite the 3 ms sleep.
      for (int i = 0; i < 8; i++) {
        feedAudio(false);
      }
      drain(video, true);
      if (audio != null) {
        drain(audio, false);
      }
      Thread.sleep(3);
    }
  }

  void setPaused(boolean enabled) {
    paused = enabled;
    // Pause and resume are logged in microseconds since epochUs, the same base write maps against.
    long us = System.nanoTime() / 1000L - epochUs;
    if (enabled) {
      timeline.pause(us);
    } else if (timeline.resume(us)) {
      // Start the next encoded segment on a real keyframe.
      requestKeyframe = true;
    }
  }

  /**
   * Sends end-of-stream to each encoder and drains for at most 3 s; errors there are swallowed so
   * already muxed data can still be saved. It then needs a started muxer and at least one written
   * video sample, stops the muxer, closes the file and clears IS_PENDING. The URI is returned only
   * if exactly one row was updated.
   */
  String finish() throws Exception {
    try {
      boolean videoEnd = false;
      // With no audio encoder, only video end-of-stream is awaited.
      boolean audioEnd = audio == null;
      long deadline = SystemClock.elapsedRealtime() + 3000L;
      while (SystemClock.elapsedRealtime() < deadline
          && (!videoEos || (audio != null && !audioEos))) {
        if (!videoEnd) {
          // Stays false until an input buffer frees up, so end-of-stream is retried each pass.
          videoEnd = feedVideo(true);
        }
        if (!audioEnd) {
          audioEnd = feedAudio(true);
        }
        drain(video, true);
        if (audio != null) {
          drain(audio, false);
        }
        Thread.sleep(3);
      }
    } catch (Exception ignored) {
    }
    if (!muxing || videoSamples == 0) {
      throw new IllegalStateException("Vidéo incomplète");
    }
    muxer.stop();
    muxing = false;
    muxer.release();
    muxer = null;
    file.close();
    file = null;
    ContentValues publish = new ContentValues();
    publish.put(MediaStore.Video.Media.IS_PENDING, 0);
    int updated =
        context.getContentResolver().update(uri, publish, null, null);
    if (updated != 1) {
      throw new IllegalStateException("Publication impossible");
    }
    published = true;
    return uri.toString();
  }

  /**
   * Queues at most one input buffer. It returns true only after queueing end-of-stream, or when
   * there is no audio encoder, and finish uses that as its done flag.
   */
  private boolean feedAudio(boolean eos) {
    if (audio == null) {
      return true;
    }
    // Without queued audio only the end-of-stream call sends a buffer.
    GameAudioQueue.Packet game = gameAudio.peek();
    if (game == null && !eos) {
      return false;
    }
    int input = audio.dequeueInputBuffer(0);
    if (input < 0) {
      return false;
    }
    ByteBuffer buffer = audio.getInputBuffer(input);
    if (buffer == null) {
      throw new IllegalStateException("Tampon audio absent");
    }
    buffer.clear();
    // Whole frames only. With a 16384-byte buffer, a 20000-byte packet goes in as 16384 and then
    // 3616 bytes.
    int bytes = eos
        ? 0
        : Math.min(
            (buffer.capacity() / FRAME_BYTES) * FRAME_BYTES,
            game.pcm.length - game.offset);
    // The packet offset advances its time. At 48000 Hz an offset of 16384 bytes is 4096 frames,
    // which adds 4096 × 1_000_000 / 48000 = 85333 µs.
    long pts = eos
        ? Math.max(0, System.nanoTime() / 1000L - epochUs)
        : game.timeUs + (game.offset / FRAME_BYTES)
            * 1_000_000L / rate;
    if (bytes > 0) {
      buffer.put(game.pcm, game.offset, bytes);
      gameAudio.consumed(bytes);
    }
    audio.queueInputBuffer(
        input,
        0,
        bytes,
        pts,
        eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    audioFrames += bytes / FRAME_BYTES;
    return eos;
  }

  private boolean feedVideo(boolean eos) throws Exception {
    // Absolute monotonic microseconds; drain subtracts epochUs for video only.
    long pts = System.nanoTime() / 1000L;
    // A failed copy skips this tick without taking an input buffer.
    if (!eos && !gameFrames.copy()) {
      return false;
    }
    int input = video.dequeueInputBuffer(0);
    if (input < 0) {
      return false;
    }
    if (eos) {
      video.queueInputBuffer(
          input, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      return true;
    }
    gameFrames.write(video.getInputImage(input));
    // A 4:2:0 frame is width × height × 3 / 2 bytes, e.g. 540 × 960 gives 777600.
    video.queueInputBuffer(input, 0, width * height * 3 / 2, pts, 0);
    return true;
  }

  /**
   * Handles at most 64 outputs per call and returns early when the codec has nothing ready.
   */
  private void drain(MediaCodec codec, boolean isVideo) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    for (int i = 0; i < 64; i++) {
      int output = codec.dequeueOutputBuffer(info, 0);
      if (output == MediaCodec.INFO_TRY_AGAIN_LATER) {
        return;
      }
      // Each encoder reports its format before its first sample. Once video and any audio track
      // are added, the muxer starts and flushes staged samples in arrival order.
      if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        if (isVideo) {
          videoTrack = muxer.addTrack(codec.getOutputFormat());
        } else {
          audioTrack = muxer.addTrack(codec.getOutputFormat());
        }
        if (!muxing && videoTrack >= 0 && (audio == null || audioTrack >= 0)) {
          muxer.start();
          muxing = true;
          for (Sample sample : staged) {
            write(sample);
          }
          staged.clear();
          stagedBytes = 0;
        }
        continue;
      }
      if (output < 0) {
        continue;
      }
      try {
        // Codec config data is skipped because the muxer takes it from the track format.
        if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
          ByteBuffer encoded = codec.getOutputBuffer(output);
          if (encoded == null) {
            throw new IllegalStateException("Tampon vidéo absent");
          }
          encoded.position(info.offset);
          encoded.limit(info.offset + info.size);
          // Copied so the codec buffer can be released at once while the sample may wait in
          // staged.
          byte[] bytes = new byte[info.size];
          encoded.get(bytes);
          MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
          // Video times become relative to epochUs here; audio times already are, from pushAudio.
          long pts = isVideo
              ? Math.max(0, info.presentationTimeUs - epochUs)
              : info.presentationTimeUs;
          sampleInfo.set(
              0,
              bytes.length,
              pts,
              info.flags);
          Sample sample = new Sample(isVideo, bytes, sampleInfo);
          if (muxing) {
            write(sample);
          } else {
            stagedBytes += bytes.length;
            // 8 << 20 is 8 MiB of samples waiting for the muxer to start.
            if (stagedBytes > 8 << 20) {
              throw new IllegalStateException("Encodeur trop lent");
            }
            staged.add(sample);
          }
        }
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
          if (isVideo) {
            videoEos = true;
          } else {
            audioEos = true;
          }
        }
      } finally {
        // Released even when handling throws, so the codec does not run out of output buffers.
        codec.releaseOutputBuffer(output, false);
      }
    }
  }

  private void write(Sample sample) {
    // Video keyframes are reported to the timeline before mapping, so map already knows about this
    // one.
    if (sample.video && (sample.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
      timeline.keyframe(sample.info.presentationTimeUs);
    }
    long mapped = timeline.map(sample.info.presentationTimeUs);
    if (mapped < 0) {
      // Samples captured during pause are not part of the output timeline.
      return;
    }
    long last = sample.video ? lastVideoPts : lastAudioPts;
    // Keeps each track strictly increasing; e.g. last 1000 and mapped 990 writes 1001.
    sample.info.presentationTimeUs = Math.max(last + 1, mapped);
    muxer.writeSampleData(
        sample.video ? videoTrack : audioTrack,
        ByteBuffer.wrap(sample.data),
        sample.info);
    if (sample.video) {
      lastVideoPts = sample.info.presentationTimeUs;
      videoSamples++;
    } else {
      lastAudioPts = sample.info.presentationTimeUs;
    }
  }

  /**
   * Stops and releases everything prepare created, in reverse order of use. Errors from stopping,
   * closing the file and deleting are swallowed so the rest of the cleanup still runs.
   */
  @Override
  public void close() {
    if (gameFrames != null) {
      gameFrames.close();
    }
    release(video, videoStarted);
    release(audio, audioStarted);
    if (muxer != null) {
      if (muxing) {
        try {
          muxer.stop();
        } catch (RuntimeException ignored) {
        }
      }
      muxer.release();
    }
    if (file != null) {
      try {
        file.close();
      } catch (Exception ignored) {
      }
    }
    // An unpublished entry holds a partial or empty file, so it is removed.
    if (uri != null && !published) {
      try {
        context.getContentResolver().delete(uri, null, null);
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * stop is called only on a started codec; release always follows.
   */
  private static void release(MediaCodec codec, boolean started) {
    if (codec == null) {
      return;
    }
    if (started) {
      try {
        codec.stop();
      } catch (RuntimeException ignored) {
      }
    }
    codec.release();
  }

  /**
   * An encoded sample copied out of a codec buffer, with its own BufferInfo whose time write
   * overwrites.
   */
  private static final class Sample {
    final boolean video;
    final byte[] data;
    final MediaCodec.BufferInfo info;

    Sample(boolean video, byte[] data, MediaCodec.BufferInfo info) {
      this.video = video;
      this.data = data;
      this.info = info;
    }
  }
}
