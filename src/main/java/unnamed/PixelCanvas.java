/*
 * Holds a width-by-height buffer of ARGB pixels in row-major order, indexed as x + y*width. It
 * draws into that buffer under a clip rectangle whose left and top bounds are inclusive and whose
 * right and bottom bounds are exclusive. Blending keeps red and blue together in one int and green
 * in another, so each part is scaled with a single multiply. unpackColor and unpackBlend split a
 * colour into those parts for blendAlpha and blendAdditive. pushClip and popClip save and restore
 * the clip rectangle as four entries on clipStack, and swapBuffers exchanges pixels with an
 * optional backBuffer.
 */
package unnamed;

public final class PixelCanvas {
    final int[][] cells;
    int clipBottom;
    int clipLeft;
    int clipRight;
    private final IntList clipStack = new IntList();
    int clipTop;
    private final Connection source;
    public int[] pixels;
    public final int pixelCount;
    public final int height;
    public final int width;

    final int[] scratch = new int[3];
    public int[] backBuffer = null;
    public final IntList stateStack = new IntList(0, (byte) 0);
    public final IntList transformStack = new IntList(0, (byte) 0);
    public final IntList alphaStack = new IntList(0, (byte) 0);

    public PixelCanvas(int width, int height, int[][] cells, Connection source) {
        this(width, height, cells, source, null);
    }

    public PixelCanvas(int width, int height, int[][] cells, Connection source, PixelCanvas previous) {
        this.width = width;
        this.height = height;
        this.cells = cells;
        pixelCount = height * width;
        // When the previous canvas's arrays are big enough they are reused, not copied, so both
        // canvases then write the same memory.
        pixels = previous != null && previous.pixels.length >= pixelCount
                ? previous.pixels : new int[height * width];
        this.source = source;

        if (previous != null && previous.backBuffer != null && previous.backBuffer.length >= pixelCount) {
            backBuffer = previous.backBuffer;
        }

        resetClip();
    }

    /**
     * right and bottom are extents added to left and top. On a full 100x100 clip,
     * intersectClip(10, 20, 30, 40) gives left 10, right 40, top 20 and bottom 60.
     */
    public final void intersectClip(int left, int top, int right, int bottom) {
        clipLeft = Math.max(clipLeft, left);
        clipRight = Math.min(clipRight, left + right);
        clipTop = Math.max(clipTop, top);
        clipBottom = Math.min(clipBottom, top + bottom);
    }

    /**
     * opacity runs from 0 to 255 and is raised to 1..256 so the two weights sum to 256 and the
     * shift by 8 divides exactly. At 255 the result equals src and dst; at 0 it keeps 255/256 of
     * pixel. src holds red and blue and dst holds green, both already masked, and alpha is forced
     * opaque.
     */
    static int blendAlpha(int opacity, int src, int dst, int pixel) {
        opacity++;
        int opacity2 = 256 - opacity;

        int green = (opacity * dst + opacity2 * (pixel & 0xff00) >> 8) & 0xff00;
        int redBlue = (opacity * src + opacity2 * (pixel & 0xff00ff) >> 8) & 0xff00ff;
        return 0xff000000 | green | redBlue;
    }

    /**
     * pixel is scaled by opacity and added to src and dst, which unpackBlend has already scaled.
     * The masked sums stay below 24 bits, so subtracting 0x1000000 wraps the top byte to 0xFF.
     */
    static int blendAdditive(int opacity, int src, int dst, int pixel) {
        int green = (opacity * (pixel & 0xff00) >> 8);
        int blue = (opacity * (pixel & 0xff00ff) >> 8);
        return (dst + green & 0xff00) + (src + blue & 0xff00ff) - 0x1000000;
    }

    /**
     * Puts the alpha in dest[0] and the red/blue and green parts, masked in place, in dest[1] and
     * dest[2]; this is the layout blendAlpha takes.
     */
    static void unpackColor(int[] dest, int color) {
        dest[0] = color >>> 24;
        dest[1] = color & 0xff00ff;
        dest[2] = color & 0xff00;
    }

    /**
     * dest[0] becomes 255 minus the alpha, which is the weight left for the existing pixel, and
     * the channels are pre-scaled by alpha+1. Alpha 0xFF gives weight 0 and unchanged channels;
     * alpha 0 gives weight 255.
     */
    static void unpackBlend(int[] dest, int color) {
        int opacity = (color >>> 24) + 1;
        dest[0] = 256 - opacity;
        dest[1] = ((color & 0xff00ff) * opacity) >> 8;
        dest[2] = ((color & 0xff00) * opacity) >> 8;
    }

    // Advances the run-length decoder state in output by count entries
    static void skipRunLength(int count, byte[] data, int offset, int[] output) {
        int remaining = output[1];

        int pos = output[0] + offset;

        int val = output[2] >> 2;
        while (count > 0) {
            if (remaining == 0) {
                if ((val = data[pos++] & 0xff) < 64) {
                    count--;
                    continue;
                }
                remaining = data[pos++] & 0xff;
                val &= 0x3f;
            } else {
                // If the current run can absorb the rest of the skip, the skip ends mid-run and
                // the remainder is kept in output[1].
                if (remaining >= count) {
                    remaining -= count;
                    count = 0;
                    continue;
                }
                count -= remaining;
                remaining = 0;
            }
        }

        output[1] = remaining;
        output[0] = pos - offset;
        output[2] = val << 2;
    }

    /**
     * Writes colour consecutive pixels starting at column y of row x, using startX as the ARGB
     * value, with no clip test. Alpha 0xFF overwrites, alpha 0 draws nothing, and any other alpha
     * blends through unpackBlend.
     */
    final void fillSpan(int y, int x, int colour, int startX) {
        int index = y + (width * x);
        int fill = startX & ~0xFFFFFF;
        if (fill == 0xFF000000) {
            int index2 = index;
            for (int i = colour; --i >= 0; ) {
                pixels[index2++] = startX;
            }
        } else if (fill != 0) {
            unpackBlend(scratch, startX);

            int opacity = this.scratch[0];
            int src = this.scratch[1];
            int dst = this.scratch[2];

            while (--colour >= 0) {
                int existing = pixels[index];
                pixels[index++] = (dst + (opacity * (existing & 0xff00) >> 8) & 0xff00)
                        + (src + (opacity * (existing & 0xff00ff) >> 8) & 0xff00ff) - 0x1000000;
            }
        }
    }

    /**
     * Copies a clipX-by-clipY block from pixels, starting at offset, to offX, offY, trimmed to the
     * clip rectangle. When alpha is set, each source pixel's alpha decides how it is merged.
     */
    public final void drawPixels(int offX, int offY, int[] pixels, int offset, int clipX, int clipY, boolean alpha) {
        int left = Math.min(offX + clipX, clipRight);
        int top = Math.min(offY + clipY, clipBottom);

        int dx = 0;
        if (offX < clipLeft) {
            dx += clipLeft - offX;
            offX = clipLeft;
        }

        int dy = 0;
        if (offY < clipTop) {
            dy += clipTop - offY;
            offY = clipTop;
        }

        // Clipping on the left or top skips the same number of source columns and rows, so the
        // visible part stays aligned.
        int srcOffset = offset + dx + dy * clipX;
        int dstOffset = offX + (offY * width);
        // These locals shadow the fields, so row strides use this.width.
        int width = left - offX;
        int height = top - offY;
        int dstGap = this.width - width;
        int srcGap = clipX - width;
        if (width <= 0 || height <= 0) {
            return;
        }

        int[] pixelBuffer = this.pixels;
        int[] hsl = scratch;

        if (alpha) {
            int h = height;
            while (--h >= 0) {
                int w = width;
                while (--w >= 0) {
                    int pixel = pixels[srcOffset++];
                    // Pixels with alpha of 0xFC or more are copied as opaque, alpha 0 is skipped,
                    // and anything else is blended.
                    if ((pixel & 0xfc000000) == 0xfc000000) {
                        pixelBuffer[dstOffset] = pixel;
                    } else if ((pixel & 0xff000000) != 0) {
                        unpackColor(hsl, pixel);
                        int opacity = hsl[0];
                        int src = hsl[1];
                        int dst = hsl[2];
                        pixel = pixelBuffer[dstOffset];
                        pixelBuffer[dstOffset] = blendAlpha(opacity, src, dst, pixel);
                    }
                    dstOffset++;
                }

                dstOffset += dstGap;
                srcOffset += srcGap;
            }
        } else {
            int h = height;
            // arraycopy does not advance the offsets, so each gap grows by the copied width to
            // reach the next row. For example, copying 30 columns onto a 100-wide canvas from a
            // 50-wide source steps 100 and 50.
            dstGap += width;
            srcGap += width;

            while (--h >= 0) {
                System.arraycopy(pixels, srcOffset, pixelBuffer, dstOffset, width);
                dstOffset += dstGap;
                srcOffset += srcGap;
            }
        }
    }

    /**
     * Blends colour into column x for endY rows starting at startY, clipped; endY is a length, not
     * an end row.
     */
    final void blendColumn(int x, int startY, int endY, int colour) {
        if (x < clipLeft || x >= clipRight) {
            return;
        }

        int top = Math.min(startY + endY, clipBottom);
        int bottom = Math.max(clipTop, startY);
        int h = top - bottom;
        int dstOffset = x + (bottom * this.width);

        unpackBlend(this.scratch, colour);

        int[] pixelBuffer = this.pixels;
        while (--h >= 0) {
            // After unpackBlend, scratch[0] of 0 means alpha 0xFF, so colour is written as is; 255
            // means alpha 0, so the pixel is left alone.
            if (this.scratch[0] == 0) {
                pixelBuffer[dstOffset] = colour;
            } else if (this.scratch[0] != 255) {
                pixelBuffer[dstOffset] = blendAdditive(this.scratch[0], this.scratch[1], this.scratch[2], pixelBuffer[dstOffset]);
            }
            dstOffset += this.width;
        }
    }

    public final void dimPixels() {
        int[] pixels = this.pixels;
        int i = this.pixelCount;

        while (--i >= 0) {
            int pixel = pixels[i];
            // The shift halves every channel, and the mask drops bits shifted in from the channel
            // above, so 0xFF804020 becomes 0xFF402010.
            pixels[i] = pixel >> 1 & 0x7f7f7f | 0xff000000;
        }
    }

    public final void swapBuffers() {
        if (backBuffer != null) {
            int[] temp = pixels;
            pixels = backBuffer;
            backBuffer = temp;
        }
    }

    /**
     * Moves a sw-by-sh block down by sy rows. It copies from the bottom row upwards so overlapping
     * source rows are read before they are overwritten.
     */
    public final void scrollDown(int x, int y, int sw, int sh, int sy) {
        int dst = x + (y + sh + sy - 1) * width;
        int src = x + (y + sh - 1) * width;

        int row = sh;
        while (--row >= 0) {
            System.arraycopy(pixels, src, pixels, dst, sw);
            dst -= width;
            src -= width;
        }
    }

    /**
     * Moves the block up by sy rows, copying the top row first for the same reason.
     */
    public final void scrollUp(int x, int y, int sw, int sh, int sy) {
        int dst = x + (y - sy) * width;
        int src = x + y * width;

        int row = sh;
        while (--row >= 0) {
            System.arraycopy(pixels, src, pixels, dst, sw);
            dst += width;
            src += width;
        }
    }

    public final void resetClip() {
        clipBottom = height;
        clipLeft = 0;
        clipRight = width;
        clipTop = 0;
        clipStack.clear();
    }

    /**
     * Restores the rectangle saved by the matching pushClip, removing its four entries in reverse
     * order. With fewer than four entries the clip is left as is and an error is logged through
     * source.
     */
    final void popClip() {
        if (clipStack.size() >= 4) {
            clipBottom = clipStack.removeAt(clipStack.size() - 1);
            clipTop = clipStack.removeAt(clipStack.size() - 1);
            clipRight = clipStack.removeAt(clipStack.size() - 1);
            clipLeft = clipStack.removeAt(clipStack.size() - 1);
        } else {
            source.logError((short) 2, (short) 0x39);
        }
    }

    final void pushClip() {
        clipStack.add(clipLeft);
        clipStack.add(clipRight);
        clipStack.add(clipTop);
        clipStack.add(clipBottom);
    }
}
