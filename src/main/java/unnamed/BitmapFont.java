/*
 * Loads, measures and draws a bitmap font whose glyphs are stored run-length encoded. read decodes
 * a header and then one byte array per character, kept in glyphs keyed by character. Each array
 * starts with the glyph's width and continues with run bytes, whose meaning depends on rleLowLimit
 * and rleHighLimit. charWidth and stringWidth use the stored widths, falling back to the widest
 * glyph seen. drawGlyph decodes the same runs pixel by pixel and blends each intensity into a
 * PixelCanvas inside its clip rectangle.
 */
package unnamed;

public final class BitmapFont {
    public short height;
    public int version;
    GlyphMap glyphs = new GlyphMap();
    /**
     * Largest width byte read so far across all glyphs; charWidth returns it for characters that
     * have no glyph.
     */
    private byte fallbackAdvance = 0;
    /**
     * A run byte below rleLowLimit encodes run+1 blank pixels and one above rleHighLimit encodes
     * 256-run full-intensity pixels; any byte between the two is a single pixel of that intensity.
     */
    private int rleLowLimit;
    private int rleHighLimit;

    public BitmapFont() {

    }

    /**
     * Reads the header fields in stream order: int version, short height, then the two unsigned
     * run thresholds.
     */
    private BitmapFont(Connection connection) {
        version = connection.readInt();
        height = connection.readShort();
        rleLowLimit = connection.readUnsignedByte();
        rleHighLimit = connection.readUnsignedByte();
    }

    /**
     * Returns the passed font when its header matches, so new glyphs go into its existing map;
     * otherwise it returns a fresh font. The stream must be positioned at a header, followed by a
     * string of characters and then the glyph data for each.
     */
    public static BitmapFont read(BitmapFont font, Connection connection) {
        BitmapFont font2 = new BitmapFont(connection);
        BitmapFont font3 = font;
        // Reuse the existing font when its header matches the one just read
        if (font3 != null && font2.version == font3.version && font2.height == font3.height
                && font2.rleLowLimit == font3.rleLowLimit && font2.rleHighLimit == font3.rleHighLimit) {
            font2 = font;
        }
        Connection connection1 = connection;
        BitmapFont font1 = font2;
        String chars = connection1.readString();
        int count = chars.length();
        short prev = 0;
        for (int i = 0; i < count; i++) {
            // The first glyph byte is its width in pixels, so the glyph covers height times that
            // many pixels.
            byte bearing = connection1.readByte();
            byte rows = bearing;
            int total = font1.height * rows;
            int filled = 0;
            short start = prev;

            if (bearing > font1.fallbackAdvance)
                font1.fallbackAdvance = bearing;

            // Run bytes are read here only to find where the glyph ends. For example, with
            // rleLowLimit 10 and rleHighLimit 240, the bytes 3, 250 and 100 cover 4, 6 and 1
            // pixels.
            while (filled < total) {
                int run = connection1.readByte() & 0xFF;

                if (run < font1.rleLowLimit)
                    filled += run + 1;
                else if (run > font1.rleHighLimit)
                    filled += 256 - run;
                else
                    filled++;

                prev++;
            }

            // prev - start is the number of run bytes, and the extra one is the width byte. The
            // stream is rewound to the width byte and the whole glyph, width first, is copied into
            // rleData.
            byte[] rleData = new byte[prev - start + 1];
            connection1.setPosition(connection1.getPosition() - (prev - start + 1));
            connection1.readFully(rleData);
            font1.glyphs.put(chars.charAt(i), rleData);
        }
        return font2;
    }

    public final int charWidth(char c) {
        byte[] glyph = getGlyph(c);

        if (glyph == null)
            return this.fallbackAdvance;
        else
            return glyph[0];
    }

    public final int stringWidth(String s) {
        if (s == null || s.length() == 0)
            return 0;

        int length = s.length();
        int width = 0;

        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);

            // A backslash starts an escape. Backslash-slash measures as one backslash,
            // backslash-colon also skips the character after the colon, and any other pair adds
            // nothing. A trailing backslash is ignored.
            if (c == 92) {
                if (i + 1 >= length) {
                    continue;
                }

                i++;
                c = s.charAt(i);
                if (c != 47) {
                    if (c == 58) {
                        i++;
                    }
                    continue;
                }
                c = 92;
            }
            width += charWidth(c);
        }

        return width;
    }

    /**
     * At intensity 255 this returns defaultPixel as is. Otherwise it builds a background from
     * color: color[0] of 0 uses alpha, 255 keeps pixel, and any other value blends additively with
     * pixel. Unless intensity is 0, it then alpha-blends hsl's channels over that background,
     * weighted by intensity.
     */
    private static int blendPixel(int defaultPixel, int[] hsl, int alpha, int[] color, int pixel, int intensity) {
        if (intensity != 255) {
            if (color[0] == 0) {
                defaultPixel = alpha;
            } else if (color[0] == 255) {
                defaultPixel = pixel;
            } else {
                int intensity2 = color[0];
                int r = color[1];
                int g = color[2];
                defaultPixel = PixelCanvas.blendAdditive(intensity2, r, g, pixel);
            }

            if (intensity != 0) {
                defaultPixel = PixelCanvas.blendAlpha(intensity, hsl[1], hsl[2], defaultPixel);
            }
        }

        return defaultPixel;
    }

    /**
     * Draws the glyph with its top-left corner at initX, initY, or its top-right corner when
     * invert is set, and returns the signed advance. Intensities are decoded with the same
     * thresholds that read uses.
     */
    final int drawGlyph(PixelCanvas canvas, int initX, int initY, byte[] glyph, int alpha, int[] hsl, int color,
                        int[] backgroundColor, boolean invert) {
        byte initWidth = glyph[0];
        // Added after each glyph row to move drawX from the end of that row to the start of the
        // next.
        int pixelOffset = canvas.width - initWidth;
        int fullAlpha = 0xFF000000 | alpha;
        if (invert) {
            initX -= initWidth;
        }
        int drawX = initX + (initY * canvas.width);
        int x = initX;
        int y = initY;
        int maxX = initX + initWidth;
        // Holds the pixels still to decode minus one, so the loop stops once all width*height
        // pixels are used.
        int l1 = initWidth * height - 1;
        int src = 1;
        int k2 = height;

        int[] pixels = canvas.pixels;
        // When the whole glyph box lies inside the clip rectangle, the per-pixel clip tests are
        // skipped.
        boolean canDrawFullyUnclipped = y >= canvas.clipTop && x >= canvas.clipLeft && y + k2 <= canvas.clipBottom
                && x + initWidth <= canvas.clipRight;
        int clipBottom = canvas.clipBottom;
        int clipLeft = canvas.clipLeft;
        int clipRight = canvas.clipRight;
        int clipTop = canvas.clipTop;

        int low = rleLowLimit;
        int high = rleHighLimit;

        while (l1 >= 0) {
            int intensityByte = glyph[src] & 0xFF;
            int repeatCount = 1;
            if (intensityByte < low) {
                repeatCount = intensityByte + 1;
                intensityByte = 0;
            } else if (intensityByte > high) {
                repeatCount = 256 - intensityByte;
                intensityByte = 255;
            }
            l1 -= repeatCount;

            // Blending would leave the pixel unchanged, so skip the write
            boolean skip = intensityByte == 0 && backgroundColor[0] == 255;
            if (canDrawFullyUnclipped) {
                while (repeatCount > 0) {
                    if (!skip) {
                        pixels[drawX] = blendPixel(fullAlpha, hsl, color, backgroundColor, pixels[drawX], intensityByte);
                    }
                    drawX++;
                    if (++x == maxX) {
                        x = initX;
                        y++;
                        drawX += pixelOffset;
                    }
                    repeatCount--;
                }
            } else {
                while (repeatCount > 0) {
                    // Rows only increase, so once a row reaches clipBottom no later pixel of this
                    // run can be visible.
                    if (y >= clipBottom) {
                        break;
                    }
                    if (!skip && x < clipRight && y >= clipTop && x >= clipLeft) {
                        pixels[drawX] = blendPixel(fullAlpha, hsl, color, backgroundColor, pixels[drawX], intensityByte);
                    }
                    drawX++;
                    if (++x == maxX) {
                        x = initX;
                        y++;
                        drawX += pixelOffset;
                    }
                    repeatCount--;
                }
            }
            src++;
        }
        // The sign of the advance matches the side the glyph was placed on.
        if (invert) {
            return -initWidth;
        } else {
            return initWidth;
        }
    }

    final byte[] getGlyph(char c) {
        return (byte[]) this.glyphs.get(c);
    }
}
