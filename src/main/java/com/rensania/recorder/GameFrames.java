package com.rensania.recorder;

import android.graphics.Bitmap;
import android.media.Image;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies the game surface's picture, scaled to the clip size, and writes it into the encoder's
 * YUV 4:2:0 input image as BT.601 limited range.
 */
final class GameFrames {
  /**
   * A copy that takes longer than this counts as no new frame.
   */
  private static final long COPY_TIMEOUT_MS = 250;
  private final Surface gameSurface;
  private final int width;
  private final int height;
  private final Bitmap bitmap;
  private final int[] pixels;
  private final HandlerThread thread = new HandlerThread("RampRecorderFrames");
  private final Handler handler;

  GameFrames(Surface gameSurface, int width, int height) {
    this.gameSurface = gameSurface;
    this.width = width;
    this.height = height;
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    pixels = new int[width * height];
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  /**
   * Returns whether a new frame was copied.
   */
  boolean copy() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AtomicInteger result = new AtomicInteger(PixelCopy.ERROR_UNKNOWN);
    PixelCopy.request(
        gameSurface,
        bitmap,
        status -> {
          result.set(status);
          done.countDown();
        },
        handler);
    return done.await(COPY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        && result.get() == PixelCopy.SUCCESS;
  }

  /**
   * Each plane is addressed through its own row and pixel stride, so planar and interleaved
   * chroma both work. Chroma takes the average of each 2×2 block.
   */
  void write(Image image) {
    if (image == null) {
      throw new IllegalStateException("Image d'entrée absente");
    }
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    Image.Plane[] planes = image.getPlanes();
    ByteBuffer luma = planes[0].getBuffer();
    int lumaRow = planes[0].getRowStride();
    int lumaPixel = planes[0].getPixelStride();
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int color = pixels[y * width + x];
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        luma.put(y * lumaRow + x * lumaPixel,
            (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
      }
    }
    ByteBuffer u = planes[1].getBuffer();
    ByteBuffer v = planes[2].getBuffer();
    for (int y = 0; y < height / 2; y++) {
      for (int x = 0; x < width / 2; x++) {
        int r = 0;
        int g = 0;
        int b = 0;
        for (int i = 0; i < 4; i++) {
          int color = pixels[(2 * y + i / 2) * width + 2 * x + i % 2];
          r += (color >> 16) & 0xff;
          g += (color >> 8) & 0xff;
          b += color & 0xff;
        }
        r /= 4;
        g /= 4;
        b /= 4;
        u.put(y * planes[1].getRowStride() + x * planes[1].getPixelStride(),
            (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
        v.put(y * planes[2].getRowStride() + x * planes[2].getPixelStride(),
            (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
      }
    }
  }

  void close() {
    thread.quitSafely();
    bitmap.recycle();
  }
}
