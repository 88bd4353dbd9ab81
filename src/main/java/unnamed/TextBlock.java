/*
 * A text widget that reads its colours, font, alignment and text from a Connection, wraps the text
 * to the widget width and draws it glyph by glyph onto a PixelCanvas. The text may hold backslash
 * tags that switch between the widget's font and the next font id, change the palette colour or
 * blend, or escape a literal backslash. wrapLines measures the text while skipping tags, and
 * drawLines applies them while drawing. drawSprite picks the colour and calls drawText, which
 * clips to the widget, draws frames and content, then calls drawLines, which first has wrapLines
 * fill the canvas's scratch IntLists with each line's start, length and width. When readState
 * supplies several strings, setState rotates through them over time.
 */
package unnamed;

public class TextBlock extends Widget {

    /**
     * Each scratch array has three slots, which PixelCanvas.unpackColor and unpackBlend fill.
     */
    private static final int COLOR_STACK_SIZE = 3;
    /**
     * Bit offsets passed to getPacked and setPacked, which keep all four attributes in the single
     * options int.
     */
    private static final int ATTR_HORIZONTAL_ALIGN = 0;
    private static final int ATTR_VERTICAL_ALIGN = 8;
    private static final int ATTR_TEXT_COLOR = 16;
    private static final int ATTR_FOCUSED_TEXT_COLOR = 24;
    /**
     * Static, so every TextBlock shares it; drawLines keeps the unpacked current blend here.
     */
    private static final int[] colorStack = new int[COLOR_STACK_SIZE];
    /**
     * Static scratch shared by every TextBlock; drawLines keeps the unpacked current text colour
     * here.
     */
    private static final int[] sizeStack = new int[COLOR_STACK_SIZE];
    public short hotKey = 0;
    /**
     * Only readState sets this, when flag 8 is present; setState rotates it and keeps text equal
     * to its first entry.
     */
    public String lines[] = null;
    int fontId = 1;
    /**
     * Time of the last rotation, compared against the time passed to setState.
     */
    private int lastRotateTime = 0;
    private int options = 0;
    private String text = "";

    /**
     * Horizontal 2 centres lines in getTextX; vertical 4 matches no case in alignedY, so text is
     * top-aligned.
     */
    public TextBlock() {
        this.setHorizontalAlign((short) 2);
        this.setVerticalAlign((short) 4);
    }

    /**
     * options stays 0, so lines are left-aligned with a 2-pixel inset, top-aligned, and both
     * colours are 0.
     */
    public TextBlock(String text, int font, int x, int y, int z) {
        super(x, y, z);
        this.fontId = font;
        this.text = text;
    }

    /**
     * Field order must match the sender: after the base widget state come text colour, font id,
     * horizontal and vertical alignment, a 16-bit hot key, then a flag byte. Flag 8 means a signed
     * count byte followed by that many strings, the first of them shown; a count of zero or less
     * clears lines and text. Flag 2 adds a focused colour byte; otherwise the focused colour
     * becomes 0, which drawSprite treats as unset.
     */
    public void readState(Connection ioStream) {
        super.readState(ioStream);
        this.setTextColor(ioStream.readUnsignedByte());
        this.fontId = ioStream.readUnsignedByte();
        this.setHorizontalAlign(ioStream.readByte());
        this.setVerticalAlign(ioStream.readByte());
        this.hotKey = ioStream.readShort();
        int flags = ioStream.readByte();
        if ((flags & 8) == 8) {
            int count = ioStream.readByte();
            if (count > 0) {
                this.lines = new String[count];
                for (int i = 0; i < this.lines.length; i++) {
                    this.lines[i] = ioStream.readString();
                }
                this.text = this.lines[0];
            } else {
                this.lines = null;
                this.text = "";
            }
        } else {
            this.text = ioStream.readString();
        }
        if ((flags & 2) == 2) {
            this.setFocusedTextColor(ioStream.readUnsignedByte());
        } else {
            this.setFocusedTextColor(0);
        }
    }

    public final short getFocusedTextColor() {
        return getPacked(this.options, ATTR_FOCUSED_TEXT_COLOR);
    }

    public final int getFontId() {
        return this.fontId;
    }

    public final String getText() {
        return this.text;
    }

    public final short getTextColor() {
        return getPacked(this.options, ATTR_TEXT_COLOR);
    }

    private void setFocusedTextColor(int value) {
        this.options = setPacked(this.options, value, ATTR_FOCUSED_TEXT_COLOR);
    }

    public final void setHorizontalAlign(short value) {
        this.options = setPacked(this.options, value, ATTR_HORIZONTAL_ALIGN);
    }

    public final void setTextColor(int value) {
        this.options = setPacked(this.options, value, ATTR_TEXT_COLOR);
    }

    private void setVerticalAlign(short value) {
        this.options =
                setPacked(this.options, value, ATTR_VERTICAL_ALIGN);
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Splits text into lines and fills the three lists with each line's start index, char count
     * and pixel width. Lines break at '\n' and, unless preserveLineBreaks is set, where the width
     * would pass the widget width minus 4, which is the same 2-pixel inset on each side that
     * drawText clips to. Tags add no width, but '\\2' and '\\1' change the font used for
     * measuring.
     */
    protected final void wrapLines(
            BitmapFont font, BitmapFont boldFont,
            IntList lineLengths, IntList lineStarts, IntList lineWidths,
            boolean preserveLineBreaks,
            boolean trimTrailingWhitespace) {
        int availableWidth;
        if (preserveLineBreaks) {
            // With unbounded width only '\n' ends a line.
            availableWidth = Integer.MAX_VALUE;
        } else {
            availableWidth = (this.size >> 16) - 4;
        }
        int maxWidth = availableWidth;
        BitmapFont normal = font;
        BitmapFont bold = boldFont;
        IntList outWidths = lineWidths;
        IntList outLengths = lineLengths;
        IntList outStarts = lineStarts;
        String str = this.text;
        outStarts.clear();
        outLengths.clear();
        outWidths.clear();
        BitmapFont currentFont = normal;
        if (str != null) {
            int len = str.length();
            int lineWidth = 0;
            int lineStart = 0;
            // The most recent break candidate on the current line: its index, the line width
            // through it, the width to drop when breaking there, and whether the delimiter stays
            // at the end of the broken line (1) or is dropped (0).
            int lastWordDelim = -1;
            int wordDelimWidth = 0;
            int delimCharWidth = 0;
            int wordDelimEnd = 0;
            int ci = 0;
            while (ci < len) {
                char ch = str.charAt(ci);
                boolean hasTag = false;
                // a backslash starts a tag, a backslash and a slash are a plain backslash
                if (ch == '\\') {
                    // A backslash as the last char has no tag after it and is measured as a plain
                    // char.
                    if (ci + 1 < len) {
                        ci++;
                        ch = str.charAt(ci);
                        hasTag = (ch != '/');
                        if (!hasTag) {
                            ch = '\\';
                        }
                    }
                }
                // Tags take no width, and any tag char other than '2', '1' and ':' is simply
                // skipped.
                if (hasTag) {
                    if (ch == '2') {
                        currentFont = bold;
                    } else if (ch == '1') {
                        currentFont = normal;
                    } else if (ch == ':') {
                        ci++;   // the colour letter of the tag
                    }
                } else if (ch == '\n') {
                    // The line ends before the newline, which is counted in neither line, and the
                    // next line starts after it.
                    outStarts.add(lineStart);
                    outWidths.add(lineWidth);
                    outLengths.add(ci - lineStart);
                    lineWidth = 0;
                    lineStart = ci + 1;
                    lastWordDelim = -1;
                } else {
                    int charWidth = currentFont.charWidth(ch);
                    // A char wider than the available width cannot fit on any line, so the lists
                    // are refilled with a single line covering the whole text and its full string
                    // width.
                    if (charWidth > maxWidth) {
                        outStarts.clear();
                        outLengths.clear();
                        outWidths.clear();
                        outStarts.add(0);
                        outLengths.add(str.length());
                        outWidths.add(currentFont.stringWidth(str));
                        return;
                    }
                    lineWidth += charWidth;
                    boolean isWordDelim;
                    boolean wrapBeforeDelim = (isWordDelim = false);
                    boolean trimDelimWidth = false;
                    // Space and tab are always candidates; ',', '.', ':' and '-' are candidates
                    // unless a digit sits on both sides, so "3.5" and "10-20" stay together; '/'
                    // and ';' always are.
                    switch (ch) {
                        case ' ':
                        case '\t':
                            isWordDelim = true;
                            if (trimTrailingWhitespace) {
                                trimDelimWidth = true;
                            }
                            break;
                        // These three fall through to the digit check of '-'. When the punctuation
                        // itself overflows, wrapBeforeDelim keeps it from being the break point:
                        // the line breaks at an earlier point and the punctuation becomes a
                        // candidate only afterwards.
                        case ',':
                        case '.':
                        case ':':
                            if (lineWidth > maxWidth && ci > 0) {
                                wrapBeforeDelim = true;
                            }
                        case '-':
                            if (ci + 1 < len) {
                                char next = str.charAt(ci + 1);
                                char prev = ' ';
                                if (ci > 0) {
                                    prev = str.charAt(ci - 1);
                                }
                                // 48 to 57 are '0' to '9'. At the first char prev defaults to a
                                // space, a non-digit; at the last char these are never candidates
                                // because of the check above.
                                if (next < 48 || next > 57 || prev < 48
                                        || prev > 57) {
                                    isWordDelim = true;
                                }
                            }
                            break;
                        case '/':
                        case ';':
                            isWordDelim = true;
                            break;
                        default:
                            break;
                    }
                    // Trimming applies only to space and tab: a line broken there leaves the
                    // whitespace out of both its width and length, while other delimiters stay as
                    // the line's last char.
                    if (isWordDelim) {
                        if (!wrapBeforeDelim) {
                            lastWordDelim = ci;
                            wordDelimWidth = lineWidth;
                            if (trimDelimWidth) {
                                wordDelimEnd = 0;
                                delimCharWidth = currentFont.charWidth(ch);
                            } else {
                                wordDelimEnd = 1;
                                delimCharWidth = 0;
                            }
                        }
                    }
                    // ci > 0 means no break is made before the first char of the text.
                    if (lineWidth > maxWidth && ci > 0) {
                        // The overflowing char is itself a candidate, so the line ends just before
                        // it. A trimmed space is skipped, while any other delimiter is read again
                        // as the first char of the next line because ci steps back by one.
                        if (isWordDelim && !wrapBeforeDelim) {
                            outStarts.add(lineStart);
                            outWidths.add(lineWidth
                                    - currentFont.charWidth(ch));
                            outLengths.add(ci - lineStart);
                            lineWidth = 0;
                            lineStart = ci + 1 - wordDelimEnd;
                            ci -= wordDelimEnd;
                            lastWordDelim = -1;
                        } else if (lastWordDelim == -1) {
                            // With no candidate on the line, the break falls mid-word before the
                            // current char, and stepping back makes that char get measured again
                            // on the next line.
                            outStarts.add(lineStart);
                            outWidths.add(lineWidth
                                    - currentFont.charWidth(ch));
                            outLengths.add(ci - lineStart);
                            lineWidth = 0;
                            lineStart = ci;
                            ci--;
                        } else {
                            // Breaks after the last candidate. Example with trimming: in "ab cd"
                            // where 'd' overflows, the space at index 2 is the candidate, so the
                            // line gets start 0, length 2 and the width of "ab", and the next line
                            // starts at 3 carrying the width of "cd" so far.
                            outStarts.add(lineStart);
                            outWidths.add(wordDelimWidth - delimCharWidth);
                            outLengths.add(lastWordDelim - lineStart
                                    + wordDelimEnd);
                            lineWidth -= wordDelimWidth;
                            lineStart = lastWordDelim + 1;
                            lastWordDelim = -1;
                        }
                    }
                    if (isWordDelim && wrapBeforeDelim) {
                        lastWordDelim = ci;
                        wordDelimWidth = lineWidth;
                        if (trimDelimWidth) {
                            wordDelimEnd = 0;
                            delimCharWidth = currentFont.charWidth(ch);
                        } else {
                            wordDelimEnd = 1;
                            delimCharWidth = 0;
                        }
                    }
                }
                ci++;
            }
            // Adds the unfinished last line, but not when its width is 0, such as after a trailing
            // '\n'.
            if (lineWidth > 0) {
                outStarts.add(lineStart);
                outWidths.add(lineWidth);
                outLengths.add(len - lineStart);
            }
        }
    }

    /**
     * Align 1 right-aligns with a 2-pixel margin, 2 centres, and any other value gives the 2-pixel
     * left inset. Example: widget width 100 and line width 40 give 58, 30 or 2.
     */
    protected int getTextX(int lineWidth) {
        int offset;
        switch (getPacked(this.options, ATTR_HORIZONTAL_ALIGN)) {
            case 1:
                offset = (this.size >> 16) - lineWidth - 2;
                break;
            case 2:
                offset = ((this.size >> 16) - lineWidth) / 2;
                break;
            default:
                offset = 2;
                break;
        }
        return offset;
    }

    protected boolean isRightToLeft() {
        return hasRightToLeftFlag();
    }

    /**
     * Once more than 800 time units have passed since the last rotation, moves lines one step
     * left, shows the new first entry and notifies the parent. Example: ["a","b","c"] becomes
     * ["b","c","a"] and text becomes "b".
     */
    void setState(int time) {
        if (this.lines != null && time - this.lastRotateTime > 800) {
            this.lastRotateTime = time;
            String first = this.lines[0];
            System.arraycopy(this.lines, 1, this.lines, 0, this.lines.length - 1);
            this.lines[this.lines.length - 1] = first;
            this.text = this.lines[0];
            this.notifyParent();
        }
    }

    final int measureText(String text) {
        Connection ioStream = this.getRegistry();
        return ioStream.getFont(this.fontId).stringWidth(text);
    }

    /**
     * Returns the line count from drawLines, or 1 when the text is empty, no font is found, or an
     * exception stops drawing before the count is returned.
     */
    final int drawText(
            PixelCanvas canvas, int x, int y, int[] palette, int gamma,
            int contrast, int bias, boolean preserveLineBreaks,
            boolean trimTrailingWhitespace) {
        Connection ioStream = this.getRegistry();
        int lines = 1;
        try {
            // The widget box takes its width from the high 16 bits of size and its height from the
            // low 16.
            canvas.intersectClip(this.x + x, this.y + y,
                    this.size >> 16, (short) this.size);
            this.drawFrames(canvas, x, y, palette);
            this.drawContent(canvas, x, y);
            if (this.text != null && !this.text.equals("")) {
                BitmapFont font = ioStream.getFont(this.fontId);
                if (font != null) {
                    canvas.pushClip();
                    // The text gets its own clip, inset 2 pixels on each side to match the width
                    // wrapLines uses, and popClip restores the previous clip afterwards.
                    canvas.intersectClip(this.x + x + 2, this.y + y,
                            (this.size >> 16) - 4, (short) this.size);
                    lines = this.drawLines(canvas, x, y, font, gamma, contrast,
                            palette, bias, preserveLineBreaks,
                            trimTrailingWhitespace);
                    canvas.popClip();
                }
            }
        } catch (Exception exception) {
            // Exceptions are logged to the error sink instead of reaching the caller.
            this.getErrorSink().logException((short) 61, null, exception);
        }
        return lines;
    }

    /**
     * Returns the top of a text block of height h: align 5 centres it in the widget height, 3 puts
     * it at the bottom, and others at the top. Example: widget height 30 and h 20 add 5 when
     * centred and 10 at the bottom.
     */
    final int alignedY(int y, int h) {
        switch (getPacked(this.options, ATTR_VERTICAL_ALIGN)) {
            case 5:
                y = this.y + y + ((short) this.size - h) / 2;
                break;
            case 3:
                y = this.y + y + ((short) this.size - h);
                break;
            default:
                y = this.y + y;
        }
        return y;
    }

    /**
     * Uses the focused colour only when the widget looks focused and that colour is nonzero. The
     * chosen value is a palette index whose entry becomes the base colour, drawn with blend 0, no
     * vertical bias, wrapping and whitespace trimming.
     */
    void drawSprite(PixelCanvas canvas, int x, int y, int[] palette) {
        int idx = 0;
        if (!this.looksFocused() || this.getFocusedTextColor() == 0) {
            idx = this.getTextColor();
        } else {
            idx = this.getFocusedTextColor();
        }
        int idx2 = palette[idx];
        this.drawText(canvas, x, y, palette, idx2, 0, 0, false, true);
    }

    /**
     * Wraps the text, vertically aligns the block using the normal font's height, and draws each
     * line glyph by glyph while applying tags. The bold font is the next font id, falling back to
     * font when none is found. Colour starts at gamma and blend at contrast, and tag changes to
     * font, colour and blend carry over into later lines.
     */
    private int drawLines(
            PixelCanvas canvas, int x, int y, BitmapFont font,
            int gamma, int contrast, int[] palette, int bias,
            boolean preserveLineBreaks, boolean trimTrailingWhitespace) {

        Connection ioStream = this.getRegistry();
        BitmapFont boldFont = ioStream.getFont(this.fontId + 1);
        if (boldFont == null) {
            boldFont = font;
        }
        int fontId = this.fontId;
        boolean highlighted = this.isRightToLeft();
        BitmapFont currentFont = null;
        // The canvas's three IntLists serve as scratch storage; wrapLines clears and refills them
        // on every call.
        IntList lineLengths = canvas.stateStack;
        IntList lineStarts = canvas.transformStack;
        IntList lineWidths = canvas.alphaStack;
        this.wrapLines(font, boldFont, lineLengths, lineStarts, lineWidths,
                preserveLineBreaks, trimTrailingWhitespace);
        short lineHeight = font.height;
        int currentColor;
        currentFont = font;
        currentColor = gamma;
        PixelCanvas.unpackColor(this.sizeStack, gamma);
        int currentBlend = contrast;
        PixelCanvas.unpackBlend(this.colorStack, contrast);
        int lines = lineLengths.size();
        int offsetY = y;
        offsetY += bias;
        offsetY = this.alignedY(offsetY, lines * lineHeight);
        // A line starting at or below the clip bottom ends the loop; a zero-length line draws
        // nothing but still moves down by lineHeight.
        for (int ci = 0; ci < lines; ci++) {
            int pos = 0;
            if (offsetY >= canvas.clipBottom) {
                break;
            }
            int length = lineLengths.get(ci);
            int lineWidth = lineWidths.get(ci);
            if (length > 0) {
                try {
                    int offsetX = this.x + x;
                    offsetX += this.getTextX(lineWidth);
                    // When isRightToLeft is true, drawing starts at the right end of the line.
                    if (highlighted) {
                        offsetX += lineWidth;
                    }
                    pos = lineStarts.get(ci);
                    int end = pos + length;
                    // Stops one char early so a backslash always finds its tag char inside the
                    // line; the last char is drawn below without tag handling.
                    while (pos < end - 1) {
                        char ch = this.text.charAt(pos++);
                        // a backslash followed by a tag switches the font or a palette colour
                        if (ch == '\\') {
                            char tag = this.text.charAt(pos);
                            // '\\/' skips the slash and draws the backslash itself.
                            if (tag == '/') {
                                pos++;
                            } else if (tag == '2') {
                                fontId = this.fontId + 1;
                                currentFont = boldFont;
                                pos++;
                                continue;
                            } else if (tag == '1') {
                                fontId = this.fontId;
                                currentFont = font;
                                pos++;
                                continue;
                            } else if (tag == ':') {
                                if (pos < end - 1) {
                                    // The letter indexes the palette from 'A' as 0, so 'C' selects
                                    // palette[2]; a letter beyond the palette leaves the blend
                                    // unchanged but is still consumed.
                                    int index = this.text.charAt(++pos) - 65;
                                    if (index < palette.length) {
                                        currentBlend = palette[index];
                                        PixelCanvas.unpackBlend(
                                                this.colorStack, currentBlend);
                                    }
                                    pos++;
                                    continue;
                                }
                            } else if (tag == 'A') {
                                // 'A' restores the base colour; a later letter picks a palette
                                // colour the same way ':' picks a blend.
                                currentColor = gamma;
                                PixelCanvas.unpackColor(this.sizeStack,
                                        gamma);
                                pos++;
                                continue;
                            } else if (tag > 65) {
                                int index = tag - 65;
                                if (index < palette.length) {
                                    currentColor = palette[index];
                                    PixelCanvas.unpackColor(this.sizeStack,
                                            currentColor);
                                }
                                pos++;
                                continue;
                            } else if (tag == ';') {
                                // ';' clears the blend back to 0.
                                currentBlend = 0;
                                PixelCanvas.unpackBlend(this.colorStack, 0);
                                pos++;
                                continue;
                            }
                        }
                        // Glyphs are drawn only when the line reaches down to the clip top, and
                        // skipped glyphs do not move offsetX.
                        if ((offsetY
                                + currentFont.height) >= canvas.clipTop) {
                            byte[] data = ioStream.getGlyphBytes(fontId, ch);
                            if (data != null) {
                                // The value drawGlyph returns is added to offsetX as the pen
                                // advance for the next glyph.
                                offsetX += currentFont.drawGlyph(canvas,
                                        offsetX, offsetY, data,
                                        currentColor,
                                        this.sizeStack, currentBlend,
                                        this.colorStack, highlighted);
                            }
                        }
                    }
                    // Draws the final char, or whatever remains after a tag at the line end, as
                    // plain glyphs.
                    for (; pos < end; pos++) {
                        byte[] data = ioStream.getGlyphBytes(fontId,
                                this.text.charAt(pos));
                        if (data != null) {
                            offsetX += currentFont.drawGlyph(canvas, offsetX,
                                    offsetY, data, currentColor,
                                    this.sizeStack, currentBlend,
                                    this.colorStack, highlighted);
                        }
                    }
                } catch (Exception exception) {
                    // An exception abandons only the current line; it is logged and the following
                    // lines are still drawn.
                    this.getErrorSink().logException((short) 94, null, exception);
                }
            }
            offsetY += lineHeight;
        }
        return lines;
    }

}
