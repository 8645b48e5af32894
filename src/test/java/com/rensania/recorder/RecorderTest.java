/*
 * Exercises the recorder end to end and its parts alone: a full recording published through
 * MediaStore, the capture state's generations and request expiry, the pause timeline's gap
 * arithmetic, the audio queue's partial consumption and overflow flag, and the RGB to YUV
 * conversion. The helpers poll the plugin's JSON state every 20 ms, up to 500 times, and fail
 * showing the whole JSON when the wanted state is not reached.
 */
package com.rensania.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.rensania.host.DeviceCodec.YuvImage;
import com.rensania.host.GameHost;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
  private static JSONObject state(RampRecorder recorder) throws Exception {
    return new JSONObject(recorder.getRecordingState());
  }

  private static JSONObject await(RampRecorder recorder, String wanted) throws Exception {
    for (int i = 0; i < 500 && !state(recorder).getString("state").equals(wanted); i++) Thread.sleep(20);
    JSONObject json = state(recorder);
    assertEquals(json.toString(), wanted, json.getString("state"));
    return json;
  }

  @Test
  public void recordsTheGameIntoAPublishedClip() throws Exception {
    GameHost.start();
    RampRecorder recorder = GameHost.plugin("RampRecorder");
    // A second start while the first generation is live returns -1.
    assertTrue(recorder.startRecording(48000, "manche") > 0);
    assertEquals(-1, recorder.startRecording(48000, "encore"));
    assertTrue(await(recorder, "recording").getBoolean("audio"));
    // 4800 * 4 bytes of 16-bit stereo is 4800 frames, a tenth of a second at 48000 Hz.
    recorder.pushAudio(new byte[4800 * 4], 48000);
    Thread.sleep(400);
    recorder.pauseRecording(true);
    assertEquals("paused", state(recorder).getString("state"));
    recorder.pauseRecording(false);
    Thread.sleep(200);
    recorder.stopRecording();
    JSONObject done = await(recorder, "idle");
    assertEquals(1, done.getLong("saved_sequence"));
    Uri uri = Uri.parse(recorder.getSavedUri());
    // IS_PENDING 0 means the clip was published, not left pending.
    assertTrue(uri.toString().startsWith("content://media/"));
    try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver()
        .query(uri, new String[] {MediaStore.Video.Media.IS_PENDING}, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(0, row.getInt(0));
    }
    try (ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver()
        .openFileDescriptor(uri, "r")) {
      assertTrue(file.getStatSize() > 0);
    }
  }

  @Test
  public void captureStateExpiresRequestsAndIgnoresStaleGenerations() throws Exception {
    int first = CaptureState.begin();
    assertEquals(-1, CaptureState.begin());
    // Just past 45 seconds on the main looper, the unstarted request has expired: the state is
    // idle, and the old generation is no longer pending and cannot report a failure.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(45001));
    assertEquals("idle", new JSONObject(CaptureState.json()).getString("state"));
    assertFalse(CaptureState.pending(first));
    CaptureState.failed(first, "late");
    assertEquals("idle", new JSONObject(CaptureState.json()).getString("state"));
    int second = CaptureState.begin();
    // Only the first cancel finds a request, and the cancelled generation can no longer move to
    // recording.
    assertTrue(CaptureState.cancelRequest());
    assertFalse(CaptureState.cancelRequest());
    assertFalse(CaptureState.recording(second, true));
    assertEquals("idle", new JSONObject(CaptureState.json()).getString("state"));
  }

  @Test
  public void pauseTimelineDropsGapsUntilTheResumedKeyframe() {
    PauseTimeline timeline = new PauseTimeline();
    timeline.pause(1_000);
    assertEquals(900, timeline.map(900));
    assertEquals(-1, timeline.map(1_500));
    assertTrue(timeline.resume(3_000));
    assertFalse(timeline.resume(3_100));
    // This keyframe falls before the resume at 3000, so it does not close the gap.
    timeline.keyframe(2_900);
    assertEquals(-1, timeline.map(3_500));
    // Closes the gap as {1000, 4000}: 3000 us are cut although only 2000 were paused, and 4500
    // maps to 4500 - 3000 = 1500.
    timeline.keyframe(4_000);
    assertEquals(1_000, timeline.map(4_000));
    assertEquals(1_500, timeline.map(4_500));
    assertEquals(-1, timeline.map(2_000));
    // 10000 less the 2000 paused; after pausing again at 11000, the open pause takes 1000 more,
    // giving 9000.
    assertEquals(8_000, timeline.activeDuration(10_000));
    timeline.pause(11_000);
    assertEquals(9_000, timeline.activeDuration(12_000));
  }

  @Test
  public void gameAudioQueueConsumesPartlyAndOverflows() {
    GameAudioQueue queue = new GameAudioQueue();
    byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
    queue.offer(pcm, 8000, 10);
    // The queue keeps its own copy, so this write does not show in it.
    pcm[0] = 9;
    queue.offer(new byte[4], 8000, 20);
    GameAudioQueue.Packet first = queue.peek();
    assertEquals(1, first.pcm[0]);
    queue.consumed(4);
    assertSame(first, queue.peek());
    assertEquals(4, first.offset);
    queue.consumed(4);
    assertNotSame(first, queue.peek());
    assertEquals(20, queue.peek().timeUs);
    // At 8000 Hz the bound is 2 * 8000 * 4 = 64000 bytes; the 4 left plus 63996 reach it exactly,
    // which is not over.
    queue.offer(new byte[2 * 8000 * 4 - 4], 8000, 30);
    assertFalse(queue.overflowed());
    queue.offer(new byte[4], 8000, 40);
    assertTrue(queue.overflowed());
    // Consuming back down to the bound does not clear the flag.
    queue.consumed(4);
    assertTrue(queue.overflowed());
  }

  @Test
  public void gameFramesWriteBt601LimitedPlanarAndInterleaved() {
    // A 4×2 frame, red with its right 2×2 block blue, gives one chroma sample per block; write
    // reads only the bitmap, so no surface is needed.
    GameFrames frames = new GameFrames(null, 4, 2);
    Bitmap bitmap = ReflectionHelpers.getField(frames, "bitmap");
    bitmap.eraseColor(Color.RED);
    bitmap.setPixel(2, 0, Color.BLUE);
    bitmap.setPixel(3, 0, Color.BLUE);
    bitmap.setPixel(2, 1, Color.BLUE);
    bitmap.setPixel(3, 1, Color.BLUE);
    // Planar, with a padded luma row.
    ByteBuffer y = ByteBuffer.allocate(12);
    ByteBuffer u = ByteBuffer.allocate(2);
    ByteBuffer v = ByteBuffer.allocate(2);
    frames.write(new YuvImage(4, 2, new YuvImage.Plane(y, 6, 1), new YuvImage.Plane(u, 2, 1),
        new YuvImage.Plane(v, 2, 1)));
    // Red: (66*255 + 128) >> 8 = 66, plus 16 gives 82; blue: (25*255 + 128) >> 8 = 25, plus 16
    // gives 41. Index 7 is row 1, column 1 through the row stride of 6, and index 5 is padding
    // left untouched.
    assertEquals(82, y.get(0) & 0xff);
    assertEquals(41, y.get(3) & 0xff);
    assertEquals(82, y.get(7) & 0xff);
    assertEquals(0, y.get(5));
    // Red block: U = (-9690 + 128) >> 8 = -38, plus 128 gives 90, and V = 112 + 128 = 240; the
    // blue block gives U 240 and V -18 + 128 = 110.
    assertEquals(90, u.get(0) & 0xff);
    assertEquals(240, v.get(0) & 0xff);
    assertEquals(240, u.get(1) & 0xff);
    assertEquals(110, v.get(1) & 0xff);
    // Interleaved chroma: V follows each U.
    ByteBuffer chroma = ByteBuffer.allocate(4);
    // The V plane is a slice of the same buffer starting one byte in; with pixel stride 2 both
    // planes write at offsets 0 and 2, which land at bytes 0, 2 and 1, 3.
    frames.write(new YuvImage(4, 2, new YuvImage.Plane(ByteBuffer.allocate(8), 4, 1),
        new YuvImage.Plane(chroma, 4, 2),
        new YuvImage.Plane(chroma.duplicate().position(1).slice(), 4, 2)));
    assertEquals(90, chroma.get(0) & 0xff);
    assertEquals(240, chroma.get(1) & 0xff);
    assertEquals(240, chroma.get(2) & 0xff);
    assertEquals(110, chroma.get(3) & 0xff);
    frames.close();
  }
}
