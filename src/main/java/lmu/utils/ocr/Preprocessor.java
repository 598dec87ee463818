/*
 * Holds an ordered chain of image filters that run in sequence, with each output becoming the next
 * filter's input. The nested filters resize with bicubic interpolation, blur or sharpen by
 * convolving with a gaussian-derived kernel, and binarize by comparing each pixel's grey level
 * with a disc-averaged neighbourhood. Filters are appended with add and applied in insertion order
 * by filter. Every filter writes into a newly allocated image of the source's type.
 */
package lmu.utils.ocr;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects all the simpler functionalities for image manipulation. Most of them
 * operate on BufferedImage.
 */
public class Preprocessor {

/**
 * Scales an image by a constant factor.
 */
public static class Resize implements ImageFilter {
  double factor;

  public Resize(double factor) {
    this.factor = factor;
  }

  @Override
  public BufferedImage filter(BufferedImage src) {
    // Sizes are truncated toward zero, so a factor of 0.5 on a 101-pixel width gives 50.
    int newWidth = (int) (factor * src.getWidth());
    int newHeight = (int) (factor * src.getHeight());
    BufferedImage dest = new BufferedImage(newWidth, newHeight, src.getType());
    Graphics2D g = dest.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.drawImage(src, 0, 0, newWidth, newHeight, null);
    g.dispose();
    return dest;
  }
}

/**
 * Sharpens an image with an unsharp mask built from a gaussian kernel.
 */
public static class Unsharp implements ImageFilter {
  BufferedImageOp operation;

  /**
   * Builds the sharpening kernel: a scaled identity minus a scaled, normalized
   * gaussian.
   */
  public Unsharp(double s, double c) {
    // The kernel spans about two sigmas on each side; for example s = 1.5 gives size 7 and middle
    // 3. For s below 0.25, size is 1 and the kernel is the identity.
    int size = (int) (4 * s) + 1;
    if (size == 1) {
      float[] matrix = new float[] { 1 };
      operation = new ConvolveOp(new Kernel(size, size, matrix));
      return;
    }

    int middle = (int) (2 * s);

    float[] matrix = new float[size * size];
    for (int x = 0; x < size; ++x) {
      for (int y = 0; y < size; ++y) {
        int x2 = (x - middle);
        int y2 = (y - middle);
        // The constant prefactor cancels once the weights are normalized below, so only the
        // exponential shape matters.
        matrix[x + y * size] = (float) (1 / (2 * Math.PI * s * s) * Math
            .exp(-(x2 * x2 + y2 * y2) / (2 * s * s)));
      }
    }

    float sum = 0;
    for (int i = 0; i < matrix.length; ++i)
      sum += matrix[i];

    double fact = 1.0 / sum;
    for (int i = 0; i < matrix.length; ++i)
      matrix[i] *= -fact * (1 - c) / (2 * c - 1);
    matrix[middle * size + middle] += c / (2 * c - 1);

    // With EDGE_NO_OP, pixels within half a kernel of the border are copied unchanged instead of
    // being convolved.
    operation = new ConvolveOp(new Kernel(size, size, matrix),
        ConvolveOp.EDGE_NO_OP, null);
  }

  @Override
  public BufferedImage filter(BufferedImage src) {
    BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
        src.getType());
    operation.filter(src, dest);
    return dest;
  }

}

/**
 * Blurs an image with a normalized gaussian kernel.
 */
public static class Gauss implements ImageFilter {
  BufferedImageOp operation;

  public Gauss(double s) {
    int size = (int) (4 * s) + 1;
    if (size == 1) {
      float[] matrix = new float[] { 1 };
      operation = new ConvolveOp(new Kernel(size, size, matrix));
      return;
    }

    int middle = (int) (2 * s);

    float[] matrix = new float[size * size];
    for (int x = 0; x < size; ++x) {
      for (int y = 0; y < size; ++y) {
        int x2 = (x - middle);
        int y2 = (y - middle);
        matrix[x + y * size] = (float) (1 / (2 * Math.PI * s * s) * Math
            .exp(-(x2 * x2 + y2 * y2) / (2 * s * s)));
      }
    }

    float sum = 0;
    for (int i = 0; i < matrix.length; ++i)
      sum += matrix[i];

    double fact = 1.0 / sum;
    // Normalizing to a total weight of 1 keeps the average brightness unchanged.
    for (int i = 0; i < matrix.length; ++i)
      matrix[i] *= fact;

    operation = new ConvolveOp(new Kernel(size, size, matrix),
        ConvolveOp.EDGE_NO_OP, null);
  }

  @Override
  public BufferedImage filter(BufferedImage src) {
    BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(),
        src.getType());
    operation.filter(src, dest);
    return dest;
  }

}

/**
 * Binarizes an image by comparing each pixel with its blurred neighbourhood.
 */
public static class AdaptiveThreshold implements ImageFilter {
  int size;
  int c;
  BufferedImageOp blur;
  float[] matrix;

  public AdaptiveThreshold(int size, int c) {
    this.size = size;
    // From here on the parameter holds the full kernel width, while the field keeps the radius; a
    // radius of 3 gives a 7x7 kernel.
    size = size * 2 + 1;
    this.c = c;
    matrix = new float[size * size];
    for (int x = 0; x < size; ++x) {
      for (int y = 0; y < size; ++y) {
        int x2 = (x - size / 2);
        int y2 = (y - size / 2);
        // Only cells strictly inside the radius count, so the kernel is a flat disc. After
        // normalization, the blur gives the mean of that disc.
        if (x2 * x2 + y2 * y2 < (size / 2) * (size / 2))
          matrix[x * size + y] = 1;
        else
          matrix[x * size + y] = 0;
      }
    }

    float sum = 0;
    for (int i = 0; i < matrix.length; ++i)
      sum += matrix[i];

    double fact = 1.0 / sum;
    for (int i = 0; i < matrix.length; ++i)
      matrix[i] *= fact;

    blur = new ConvolveOp(new Kernel(size, size, matrix), ConvolveOp.EDGE_NO_OP,
        null);
  }

  /**
   * Averages the three 8-bit channels equally and ignores alpha, so the result lies in 0 to 255.
   */
  int rgb2grey(int rgb) {
    int red = (rgb & 0x00FF0000) >> 16;
    int green = (rgb & 0x0000FF00) >> 8;
    int blue = (rgb & 0x000000FF) >> 0;
    return (red + green + blue) / 3;
  }

  @Override
  public BufferedImage filter(BufferedImage src) {
    int width = src.getWidth();
    int height = src.getHeight();
    BufferedImage dest = new BufferedImage(width, height, src.getType());

    // Blur the image
    BufferedImage unsharp = blur.filter(src, null);

    // Compare the grey values of the original with the blurred version
    int[] data = new int[width * height];
    src.getRGB(0, 0, width, height, data, 0, width);

    int[] unsharpData = new int[width * height];
    unsharp.getRGB(0, 0, width, height, unsharpData, 0, width);

    for (int i = 0; i < data.length; ++i) {

      // then do thresholding for each pixel
      int grey = rgb2grey(data[i]);
      int unsharpGrey = rgb2grey(unsharpData[i]);
      // With a local mean of 120 and c = 10, a grey value of 111 becomes white and 110 becomes
      // black.
      if (grey > unsharpGrey - c)
        grey = 255;
      else
        grey = 0;
      // Packs the result as opaque grey in ARGB form, so setRGB converts it to the destination's
      // type.
      data[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
    }

    dest.setRGB(0, 0, width, height, data, 0, width);
    return dest;
  }
}

public interface ImageFilter {
  BufferedImage filter(BufferedImage src);
}

List<ImageFilter> filters = new LinkedList<ImageFilter>();

public void add(ImageFilter filter) {
  filters.add(filter);
}

public BufferedImage filter(BufferedImage src) {
  // An empty chain still returns a separate copy drawn onto a new image rather than the input
  // itself.
  if (filters.size() == 0) {
    BufferedImage res = new BufferedImage(src.getWidth(), src.getHeight(),
        src.getType());
    Graphics2D g = res.createGraphics();
    g.drawImage(src, 0, 0, null);
    g.dispose();
    return res;
  } else {
    // Each filter's output becomes the next filter's input.
    for (ImageFilter filter : filters)
      src = filter.filter(src);
    return src;
  }
}
}
