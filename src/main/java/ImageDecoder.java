/*
 * Builds an Image from two streams. The palette stream holds a colour count followed by RGB
 * triples. The pixel stream holds width, height and run-length-encoded palette indices. Index 0 is
 * fully transparent, and stored colours occupy indices from 1 upward, fully opaque. Any read error
 * or overflow returns null.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageDecoder {
  private static final int[] palette = new int[256];
  /**
   * Shared for all decodes; an image with more than 3000 pixels overflows it, and the decode
   * returns null.
   */
  private static final int[] pixelBuffer = new int[3000];
  private static int runRemaining;
  private static int runValue;

  public static final Image decodeImage(DataInputStream paletteStream, DataInputStream pixelStream)
  {
    Image resultImage = null;
    short imageWidth;
    short imageHeight;
    int paletteSize;

    // Clearing the run state stops a run left over from an earlier image from leaking into this
    // one.
    runRemaining = 0;
    runValue = 0;
    try {
      imageWidth = pixelStream.readShort();
      imageHeight = pixelStream.readShort();
      paletteSize = paletteStream.readUnsignedByte();
      palette[0] = 0;

      for (int k = 0; k < paletteSize; k++) {
        int red = paletteStream.readUnsignedByte();
        int green = paletteStream.readUnsignedByte();
        int blue = paletteStream.readUnsignedByte();

        palette[k + 1] = (0xFF000000 | (red << 16) | (green << 8) | blue);
      }

      int i = 0;

      for (int row = 0; row < imageHeight; row++) {
        for (int col = 0; col < imageWidth; col++) {
          pixelBuffer[(i++)] = palette[readPixelIndex(pixelStream)];
        }
      }

      resultImage = Image.createRGBImage(pixelBuffer, imageWidth, imageHeight, true);
    } catch (Exception e) {
      resultImage = null;
    }

    return resultImage;
  }

  // Run-length decoding: 255 is followed by a repeat count and the value to repeat.
  private static final int readPixelIndex(DataInputStream stream) throws IOException
  {
    int pixelIndex;

    if (runRemaining > 0) {
      runRemaining -= 1;
      return runValue;
    }

    switch (pixelIndex = stream.readUnsignedByte()) {
    case 255:
      // Example: bytes 255, 4, 7 yield index 7 four times. A count of 0 still yields the value
      // once.
      runRemaining = stream.readUnsignedByte();
      runValue = stream.readUnsignedByte();
      runRemaining -= 1;
      return runValue;
    }

    return pixelIndex;
  }
}
