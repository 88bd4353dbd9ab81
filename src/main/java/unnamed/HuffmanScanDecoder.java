/*
 * Decodes the Huffman-coded data of a JPEG scan into per-block coefficient arrays. startScan must
 * run first. It builds the decode tables the scan's components use, maps each block slot of an MCU
 * to its tables and to whether its DC and AC values are kept, and resets the bit reader and
 * restart counter. Each decodeBlocks call handles any pending restart and then decodes one MCU.
 * The bit reader is held in static fields fed from the decoder's input bytes, so every instance
 * shares it.
 */
package unnamed;

final class HuffmanScanDecoder {
    /**
     * Together with powersOfTwo this sign-extends an s-bit value: a raw value below 2^(s−1) is
     * negative and gets 1 − 2^s added; e.g. s = 3 turns raw 2 into 2 − 7 = −5 and leaves raw 5 as
     * 5.
     */
    private static int[] extendOffsets;
    private static int[] powersOfTwo;
    /**
     * The unread bits are the low bitCount bits of bitBuffer, read most significant first; higher
     * bits are stale. Because these fields are static, only one scan can be decoded at a time
     * across all instances.
     */
    private static int bitCount;
    private static int bitBuffer;
    /**
     * Scratch for buildHuffmanTable: huffSizes lists each symbol's code length and ends with 0, so
     * 257 slots hold up to 256 symbols; huffCodes holds each symbol's canonical code.
     */
    private int[] huffCodes;
    private byte[] huffSizes;
    private int[] dcPredictions;
    /**
     * Indexed by block slot within the MCU (up to 10), while acTables and dcTables are indexed by
     * table number 0–3 and reused across scans.
     */
    private final HuffmanTable[] componentAcTables;
    private final HuffmanTable[] acTables;
    private final boolean[] acNeeded;
    private final HuffmanTable[] componentDcTables;
    private final HuffmanTable[] dcTables;
    private final boolean[] dcNeeded;
    /**
     * Row 0 flags built DC tables and row 1 built AC tables; row 2 is never written, so startScan
     * copies it to clear both rows.
     */
    private final boolean[][] tablesBuilt;
    /**
     * MCUs left before the next restart marker is due; it is checked before an MCU and lowered
     * after it.
     */
    private int restartsLeft;

    /**
     * Writes block slot b's coefficients into blocks[b] in natural order through the zigzag table.
     * Only coefficients present in the stream are written, so blocks keep any old values unless
     * zeroed beforehand.
     */
    final void decodeBlocks(final JpegDecoder state, final short[][] blocks) {
        final JpegDecoder current = state;
        final HuffmanScanDecoder decoder = this;
        // With restartInterval n, restartsLeft reaches 0 after n calls, so the restart runs before
        // MCU n + 1; e.g. n = 2 restarts before the 3rd, 5th and later odd MCUs.
        if (current.restartInterval != 0 && decoder.restartsLeft == 0) {
            final JpegDecoder restartState = current;
            // drop the remaining buffered bits and resynchronise on the next RSTn marker
            restartState.markerParser.skippedBytes += HuffmanScanDecoder.bitCount / 8;
            HuffmanScanDecoder.bitCount = 0;
            final JpegMarkerReader counters = restartState.markerParser;
            final JpegDecoder markerState = restartState;
            final JpegMarkerReader parser = counters;
            // If the reader has not yet stopped at a marker, skipToMarker locates one.
            if (markerState.currentMarker == 0) {
                parser.skipToMarker(markerState);
            }
            // Only the expected RSTn is consumed, which lets fillBitBuffer read again; any other
            // marker stays in currentMarker and blocks reading. The expected number advances mod 8
            // in both cases.
            if (markerState.currentMarker == 208 + parser.nextRestartNumber) {
                markerState.currentMarker = 0;
            }
            parser.nextRestartNumber = (parser.nextRestartNumber + 1 & 0x7);
            // Each restart interval is coded on its own, so DC predictions start again from zero.
            for (int component = 0; component < current.scanComponentCount; ++component) {
                decoder.dcPredictions[component] = 0;
            }
            decoder.restartsLeft = current.restartInterval;
        }
        final int scanMcuCount = current.mcuBlockCount;
        final int[] zigzag = JpegTables.zigzag;
        for (int block = 0; block < scanMcuCount; ++block) {
            final short[] coefficients = blocks[block];
            final HuffmanTable dcTable = decoder.componentDcTables[block];
            final HuffmanTable acTable = decoder.componentAcTables[block];
            final int dcSize;
            decodeDc: {
                // The 8-bit lookup needs 8 buffered bits; if a refill stops at a marker first, the
                // code is decoded bit by bit.
                if (HuffmanScanDecoder.bitCount < 8) {
                    fillBitBuffer(current);
                    if (HuffmanScanDecoder.bitCount < 8) {
                        dcSize = decodeHuffmanBit(current, dcTable);
                        break decodeDc;
                    }
                }
                // Peeks at the next 8 bits without consuming them; a nonzero lookupTable entry is
                // the code's length, and only that many bits are consumed.
                final int peek = HuffmanScanDecoder.bitBuffer >> HuffmanScanDecoder.bitCount - 8 & 0xFF;
                int codeLength;
                if ((codeLength = dcTable.lookupTable[peek]) != 0) {
                    HuffmanScanDecoder.bitCount -= codeLength;
                    dcSize = dcTable.valueTable[peek];
                }
                else {
                    // No code of 8 bits or fewer matches, so decoding restarts from 9 bits.
                    dcSize = decodeHuffmanValue(current, dcTable);
                }
            }
            int dcDiff;
            // dcSize is the bit length of the DC difference; 0 means a difference of 0 with no
            // extra bits.
            if (dcSize != 0) {
                dcDiff = receiveBits(current, dcSize);
                if (dcDiff < HuffmanScanDecoder.powersOfTwo[dcSize]) {
                    dcDiff += HuffmanScanDecoder.extendOffsets[dcSize];
                }
            }
            else {
                dcDiff = dcSize;
            }
            // The DC value is the running sum of differences per scan component and is only kept
            // for enabled components.
            if (decoder.dcNeeded[block]) {
                final int component = current.mcuComponentMap[block];
                final int dcValue = dcDiff + decoder.dcPredictions[component];
                decoder.dcPredictions[component] = dcValue;
                coefficients[0] = (short)dcValue;
            }
            if (decoder.acNeeded[block]) {
                for (int i = 1; i < 64; ++i) {
                    int symbol;
                    decodeAc: {
                        if (HuffmanScanDecoder.bitCount < 8) {
                            fillBitBuffer(current);
                            if (HuffmanScanDecoder.bitCount < 8) {
                                symbol = decodeHuffmanBit(current, acTable);
                                break decodeAc;
                            }
                        }
                        final int peek = HuffmanScanDecoder.bitBuffer >> HuffmanScanDecoder.bitCount - 8 & 0xFF;
                        int codeLength;
                        if ((codeLength = acTable.lookupTable[peek]) != 0) {
                            HuffmanScanDecoder.bitCount -= codeLength;
                            symbol = acTable.valueTable[peek];
                        }
                        else {
                            symbol = decodeHuffmanValue(current, acTable);
                        }
                    }
                    // The high nibble counts zero coefficients to skip and the low nibble is the
                    // bit length of the next nonzero one. Size 0 with run 15 skips 16 positions
                    // (15 here plus the loop's increment), and size 0 with any other run ends the
                    // block.
                    final int run = symbol >> 4;
                    final int size;
                    if ((size = symbol & 0xF) == 0) {
                        if (run != 15) {
                            break;
                        }
                        i += 15;
                    }
                    else {
                        // E.g. at i = 1, symbol 0x23 moves i to 3, reads 3 bits, sign-extends them
                        // and stores the value at zigzag[3].
                        i += run;
                        int value = receiveBits(current, size);
                        if (value < HuffmanScanDecoder.powersOfTwo[size]) {
                            value += HuffmanScanDecoder.extendOffsets[size];
                        }
                        coefficients[zigzag[i]] = (short)value;
                    }
                }
            }
            else {
                // AC coefficients are not needed: decode and discard them
                for (int k = 1; k < 64; ++k) {
                    int symbol;
                    skipAc: {
                        if (HuffmanScanDecoder.bitCount < 8) {
                            fillBitBuffer(current);
                            if (HuffmanScanDecoder.bitCount < 8) {
                                symbol = decodeHuffmanBit(current, acTable);
                                break skipAc;
                            }
                        }
                        final int peek = HuffmanScanDecoder.bitBuffer >> HuffmanScanDecoder.bitCount - 8 & 0xFF;
                        int codeLength;
                        if ((codeLength = acTable.lookupTable[peek]) != 0) {
                            HuffmanScanDecoder.bitCount -= codeLength;
                            symbol = acTable.valueTable[peek];
                        }
                        else {
                            symbol = decodeHuffmanValue(current, acTable);
                        }
                    }
                    final int run = symbol >> 4;
                    final int size;
                    if ((size = symbol & 0xF) == 0) {
                        if (run != 15) {
                            break;
                        }
                        k += 15;
                    }
                    else {
                        k += run;
                        // Skipped values only need their bits consumed, so no sign extension is
                        // done.
                        final int skipBits = size;
                        final JpegDecoder skipState = current;
                        if (HuffmanScanDecoder.bitCount < skipBits) {
                            fillBitBuffer(skipState);
                            if (skipBits > HuffmanScanDecoder.bitCount) {
                                throw new IllegalStateException("insufficient data");
                            }
                        }
                        HuffmanScanDecoder.bitCount -= skipBits;
                    }
                }
            }
        }
        // Each call uses up one restart count, so each call must cover exactly one MCU.
        --decoder.restartsLeft;
    }
    
    final void startScan(final JpegDecoder state) {
        System.arraycopy(this.tablesBuilt[2], 0, this.tablesBuilt[0], 0, 4);
        System.arraycopy(this.tablesBuilt[2], 0, this.tablesBuilt[1], 0, 4);
        for (int scanComponentCount = state.scanComponentCount, i = 0; i < scanComponentCount; ++i) {
            final int dcTableIndex = state.scanComponents[i].dcTableIndex;
            buildHuffmanTable(state, true, dcTableIndex);
            buildHuffmanTable(state, false, state.scanComponents[i].acTableIndex);
            this.dcPredictions[i] = 0;
        }
        // Disabled components are still decoded to keep the bit stream in step, but nothing is
        // stored; a dctSize of 1 keeps only the DC value.
        for (int block = state.mcuBlockCount - 1; block >= 0; --block) {
            final BlockInfo jpegComponent = state.scanComponents[state.mcuComponentMap[block]];
            this.componentDcTables[block] = this.dcTables[jpegComponent.dcTableIndex];
            this.componentAcTables[block] = this.acTables[jpegComponent.acTableIndex];
            if (jpegComponent.enabled) {
                this.dcNeeded[block] = true;
                this.acNeeded[block] = (jpegComponent.dctSize > 1);
            }
            else {
                this.acNeeded[block] = (this.dcNeeded[block] = false);
            }
        }
        // Bits buffered from earlier data are dropped, so reading starts again at inputPos.
        bitCount = 0;
        bitBuffer = 0;
        this.restartsLeft = state.restartInterval;
    }
    
    /**
     * Adds whole bytes until at least 25 bits are buffered, which caps the count at 32 so they fit
     * in an int. Once a marker is in currentMarker nothing is read, so callers check bitCount
     * afterward.
     */
    private static void fillBitBuffer(final JpegDecoder state) {
        if (state.currentMarker == 0) {
            while (HuffmanScanDecoder.bitCount < 25) {
                int value;
                if ((value = (0xFF & state.inputData[state.inputPos++])) == 255) {
                    int next;
                    // Repeated 0xFF fill bytes before a marker code are skipped.
                    while ((next = (0xFF & state.inputData[state.inputPos++])) == 255) {}
                    // 0xFF 0x00 is a stuffed 0xFF byte; anything else is a marker
                    if (next == 0) {
                        value = 255;
                    }
                    else {
                        // inputPos is already past the marker code; bits buffered so far stay
                        // usable.
                        state.currentMarker = next;
                        break;
                    }
                }
                HuffmanScanDecoder.bitBuffer = HuffmanScanDecoder.bitBuffer << 8 | value;
                HuffmanScanDecoder.bitCount += 8;
            }
        }
    }
    
    /**
     * E.g. with low bits 10110110 and bitCount 8, count 3 leaves bitCount 5 and returns 101 = 5.
     * Throws if a marker stops the refill before count bits are available.
     */
    private static int receiveBits(final JpegDecoder state, final int count) {
        if (HuffmanScanDecoder.bitCount < count) {
            fillBitBuffer(state);
            if (count > HuffmanScanDecoder.bitCount) {
                throw new IllegalStateException("insufficient data");
            }
        }
        HuffmanScanDecoder.bitCount -= count;
        return HuffmanScanDecoder.bitBuffer >> HuffmanScanDecoder.bitCount & (1 << count) - 1;
    }
    
    /**
     * Slow path after an 8-bit lookup miss, starting from 9 bits; a negative symbol throws.
     */
    private static int decodeHuffmanValue(final JpegDecoder state, final HuffmanTable huffmanTable) {
        final int lookupHuffmanCode;
        if ((lookupHuffmanCode = lookupHuffmanCode(state, huffmanTable, 9)) < 0) {
            throw new IllegalStateException("huffDecode value");
        }
        return lookupHuffmanCode;
    }
    
    /**
     * Used when fewer than 8 bits can be buffered, so the code is built from its first bit.
     */
    private static int decodeHuffmanBit(final JpegDecoder state, final HuffmanTable huffmanTable) {
        final int lookupHuffmanCode;
        if ((lookupHuffmanCode = lookupHuffmanCode(state, huffmanTable, 1)) < 0) {
            throw new IllegalStateException("huffDecode value");
        }
        return lookupHuffmanCode;
    }
    
    /**
     * Canonical decoding: the code grows one bit at a time while it exceeds maxCode for its
     * length. maxCode is −1 for lengths with no codes, and maxCode[17] stops the loop at length
     * 17. A code still unmatched after 16 bits is logged and decodes as 0.
     */
    private static int lookupHuffmanCode(final JpegDecoder state, final HuffmanTable huffmanTable, int length) {
        final int[] maxCode = huffmanTable.maxCode;
        int code;
        // extend the code one bit at a time until it fits the codes of its length
        for (code = receiveBits(state, length); code > maxCode[length]; code = (code << 1 | (HuffmanScanDecoder.bitBuffer >> HuffmanScanDecoder.bitCount & 0x1)), ++length) {
            // The body consumes one bit, and the update expression then appends that same bit.
            if (HuffmanScanDecoder.bitCount == 0) {
                fillBitBuffer(state);
            }
            if (HuffmanScanDecoder.bitCount == 0) {
                throw new IllegalStateException("insufficient data");
            }
            --HuffmanScanDecoder.bitCount;
        }
        if (length > 16) {
            state.listener.logMessage((short)3, (short)90, "huff bad code");
            return 0;
        }
        // valueOffset[length] turns a code into its index in symbols.
        return huffmanTable.spec.symbols[code + huffmanTable.valueOffset[length]];
    }
    
    /**
     * Builds the decode form of DC or AC table tableIndex once per scan from the spec's counts and
     * symbols.
     */
    private void buildHuffmanTable(final JpegDecoder state, final boolean isDc, final int tableIndex) {
        if (this.tablesBuilt[isDc ? 0 : 1][tableIndex]) {
            return;
        }
        this.tablesBuilt[isDc ? 0 : 1][tableIndex] = true;
        final byte[] huffSizes = this.huffSizes;
        final int[] huffCodes = this.huffCodes;
        if (tableIndex < 0 || tableIndex >= 4) {
            throw new IllegalArgumentException("no huff table");
        }
        CodeTables huffmanSpec;
        if ((huffmanSpec = (isDc ? state.dcTables[tableIndex] : state.acTables[tableIndex])) == null) {
            throw new IllegalArgumentException(new StringBuffer().append("no huff table: ").append(tableIndex).toString());
        }
        HuffmanTable huffmanTable;
        if ((huffmanTable = (isDc ? this.dcTables[tableIndex] : this.acTables[tableIndex])) == null) {
            huffmanTable = new HuffmanTable();
            (isDc ? this.dcTables : this.acTables)[tableIndex] = huffmanTable;
        }
        huffmanTable.spec = huffmanSpec;
        int count = 0;
        final short[] counts = huffmanSpec.counts;
        // counts[1..16] give how many codes have each length; a negative count or more than 256
        // symbols in total is rejected.
        for (int length = 1; length <= 16; ++length) {
            int remaining;
            if ((remaining = counts[length]) < 0 || count + remaining > 256) {
                throw new IllegalArgumentException("bad huff table");
            }
            while (remaining-- != 0) {
                huffSizes[count++] = (byte)length;
            }
        }
        huffSizes[count] = 0;
        final int symbolCount = count;
        // assign canonical codes in order of increasing length
        int code = 0;
        int size = huffSizes[0];
        int index = 0;
        while (huffSizes[index] != 0) {
            // E.g. one code of length 2 and two of length 3 give huffSizes 2, 3, 3, 0 and codes
            // 00, 010, 011. A length whose codes reach 1 << size cannot fit its bit width and is
            // rejected.
            while (huffSizes[index] == (byte)size) {
                huffCodes[index++] = code;
                ++code;
            }
            if (code >= 1 << size) {
                throw new IllegalArgumentException("bad huff table");
            }
            code <<= 1;
            ++size;
        }
        // valueOffset is the first symbol position of a length minus its first code, and maxCode
        // is its last code; in the example, length 3 has offset 1 − 2 = −1, so code 011 = 3
        // selects symbols[2].
        int position = 0;
        final int[] valueOffset = huffmanTable.valueOffset;
        final int[] maxCode = huffmanTable.maxCode;
        for (int length = 1; length <= 16; ++length) {
            if (counts[length] == 0) {
                maxCode[length] = -1;
            }
            else {
                valueOffset[length] = position - huffCodes[position];
                position += counts[length];
                maxCode[length] = huffCodes[position - 1];
            }
        }
        // A sentinel above any 17-bit code, so lookupHuffmanCode's loop always ends by length 17.
        maxCode[17] = 1048575;
        final int[] lookupTable = huffmanTable.lookupTable;
        // The table object may be reused from an earlier scan, so stale slots are cleared first.
        for (int tableLength = huffmanTable.lookupTable.length, slot = 0; slot < tableLength; ++slot) {
            lookupTable[slot] = 0;
        }
        // codes of up to 8 bits are resolved directly from the next 8 input bits
        int symbolIndex = 0;
        final short[] symbols = huffmanSpec.symbols;
        final short[] valueTable = huffmanTable.valueTable;
        for (int length = 1; length <= 8; ++length) {
            for (int codeNumber = 1; codeNumber <= counts[length]; ++codeNumber, ++symbolIndex) {
                // A code of length L fills 2^(8 − L) consecutive slots, one for each value of the
                // trailing bits; code 010 fills slots 64–95. Slots left at 0 belong to longer
                // codes.
                int slot = huffCodes[symbolIndex] << 8 - length;
                for (int fill = 1 << 8 - length; fill > 0; --fill) {
                    lookupTable[slot] = length;
                    valueTable[slot] = symbols[symbolIndex];
                    ++slot;
                }
            }
        }
        // DC symbols are bit lengths that index the 16-entry extend arrays, so only 0–15 is
        // accepted.
        if (isDc) {
            for (int symbolPosition = 0; symbolPosition < symbolCount; ++symbolPosition) {
                short symbol;
                if ((symbol = huffmanSpec.symbols[symbolPosition]) < 0 || symbol > 15) {
                    throw new IllegalArgumentException("bad huff table");
                }
            }
        }
    }
    
    static {
        HuffmanScanDecoder.extendOffsets = new int[] { 0, -1, -3, -7, -15, -31, -63, -127, -255, -511, -1023, -2047, -4095, -8191, -16383, -32767 };
        HuffmanScanDecoder.powersOfTwo = new int[] { 0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384 };
    }
    
    /**
     * Holds up to 4 tables of each kind, 4 DC predictions and 10 block slots per MCU.
     */
    HuffmanScanDecoder() {
        this.huffCodes = new int[257];
        this.huffSizes = new byte[257];
        this.dcPredictions = new int[4];
        this.componentAcTables = new HuffmanTable[10];
        this.acTables = new HuffmanTable[4];
        this.acNeeded = new boolean[10];
        this.componentDcTables = new HuffmanTable[10];
        this.dcTables = new HuffmanTable[4];
        this.dcNeeded = new boolean[10];
        this.tablesBuilt = new boolean[3][4];
    }
}
