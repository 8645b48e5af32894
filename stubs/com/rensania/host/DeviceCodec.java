/*
 * Encoders built from ENCODER copy their input to their output unchanged and flag every non-empty
 * output a keyframe, and input images are always planar with pixel stride 1, whereas a device
 * encoder compresses, flags keyframes only at its interval and may give a semi-planar input image.
 */
package com.rensania.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the device's encoders (a device part Robolectric lacks): each keeps its input as
 * its output, marks every output a keyframe, and gives input images over the input buffer as
 * planar YUV 4:2:0.
 */
@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {
  static final CodecConfig ENCODER = new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));

  @Implementation
  protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    int index = super.native_dequeueOutputBuffer(info, timeoutUs);
    if (index >= 0 && info.size > 0) info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
    return index;
  }

  @Implementation
  protected Image getImage(boolean input, int index) {
    MediaFormat format = getInputFormat();
    int width = format.getInteger(MediaFormat.KEY_WIDTH);
    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
    ByteBuffer buffer = getBuffer(input, index);
    int luma = width * height;
    return new YuvImage(width, height,
        new YuvImage.Plane(slice(buffer, 0, luma), width, 1),
        new YuvImage.Plane(slice(buffer, luma, luma / 4), width / 2, 1),
        new YuvImage.Plane(slice(buffer, luma + luma / 4, luma / 4), width / 2, 1));
  }

  private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
    return buffer.duplicate().position(offset).limit(offset + length).slice();
  }

  /** An image over YUV 4:2:0 planes. */
  public static final class YuvImage extends Image {
    private final int width;
    private final int height;
    private final Plane[] planes;

    public YuvImage(int width, int height, Plane... planes) {
      this.width = width;
      this.height = height;
      this.planes = planes;
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}

    /** One plane: its bytes, row stride and pixel stride. */
    public static final class Plane extends Image.Plane {
      private final ByteBuffer buffer;
      private final int rowStride;
      private final int pixelStride;

      public Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        this.buffer = buffer;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
      }

      @Override public int getRowStride() { return rowStride; }
      @Override public int getPixelStride() { return pixelStride; }
      @Override public ByteBuffer getBuffer() { return buffer; }
    }
  }
}
