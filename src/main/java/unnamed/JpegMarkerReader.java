/*
 * Parses JPEG marker segments from the decoder's input buffer, reading big-endian lengths and
 * advancing state.inputPos as it goes. skipToMarker finds the next marker code and stores it in
 * state.currentMarker. The other methods each read one segment type (Huffman tables, quantization
 * tables, APP0/APP14, start of frame, start of scan) or skip a segment, filling the decoder's
 * table and component fields. sofSeen makes a second frame header, or a scan before any frame
 * header, fail. The checks it makes throw IllegalArgumentException.
 */
package unnamed;

final class JpegMarkerReader {
    /**
     * Count of bytes passed over by skipToMarker, reset once a marker is found.
     */
    int skippedBytes = 0;
    boolean sofSeen = false;
    boolean soiSeen = false;
    /**
     * Reset to 0 at the start of each scan.
     */
    int nextRestartNumber;

    /**
     * Reads a DHT segment, which may hold several tables. Each table is a class/index byte (0x10
     * set for AC), 16 counts of codes per bit length and then the symbols, so remaining shrinks by
     * 17 plus the symbol count. Example: one DC table with 12 symbols has length 2 + 17 + 12 = 31,
     * leaving 29, then 12, then 0. Unused symbol slots up to 256 are zeroed. inputPos is stored
     * back only after the whole segment parses.
     */
    static boolean readHuffmanTables(JpegDecoder state) {
        byte[] data = state.inputData;
        int pos = state.inputPos;
        int remaining = ((data[pos++] & 0xff) << 8) + (data[pos++] & 0xff);
        remaining -= 2;
        CodeTables[] acTables = state.acTables;
        CodeTables[] dcTables = state.dcTables;
        int symbolCount;
        for (; remaining > 16; remaining -= symbolCount) {
            int index;
            CodeTables table;
            if (((index = (short) (0xff & data[pos++])) & 0x10) == 0) {
                if (dcTables[index] == null) {
                    dcTables[index] = new CodeTables();
                }
                table = dcTables[index];
            } else {
                index -= 16;
                if (acTables[index] == null) {
                    acTables[index] = new CodeTables();
                }
                table = acTables[index];
            }
            short[] counts = table.counts;
            short[] symbols = table.symbols;
            if (index < 0 || index >= 4) {
                throw new IllegalArgumentException("dht index");
            }
            counts[0] = 0;
            symbolCount = 0;
            for (int bits = 1; bits <= 16; bits++) {
                counts[bits] = (short) (0xff & data[pos++]);
                symbolCount += counts[bits];
            }
            remaining -= 17;
            // A table may list at most 256 symbols and no more than the segment still holds.
            if (symbolCount > 256 || symbolCount > remaining) {
                throw new IllegalArgumentException("Bad Huffman table");
            }
            int n;
            for (n = 0; n < symbolCount; n++) {
                symbols[n] = (short) (0xff & data[pos++]);
            }
            for (; n < 256; n++) {
                symbols[n] = 0;
            }
        }
        // Leftover bytes too few to hold another table are rejected.
        if (remaining != 0) {
            throw new IllegalArgumentException("Bad length");
        }
        state.inputPos = pos;
        return true;
    }

    /**
     * Reads a DQT segment. Each table has a header byte, with precision in the high nibble and
     * index in the low, followed by 64 values of 1 byte (precision 0) or 2 bytes. Each value is
     * stored at its zigzag-mapped position. A table uses 65 or 129 bytes, so length 67 holds
     * exactly one 8-bit table.
     */
    static boolean readQuantTables(JpegDecoder state) {
        int remaining = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
        remaining -= 2;
        while (remaining > 0) {
            short header = (short) (0xff & state.inputData[state.inputPos++]);
            int precision = header >> 4;
            int index = header & 0xf;
            if (index >= 4) {
                throw new IllegalArgumentException(new StringBuffer().append("DQT index=").append(index).toString());
            }
            int[] table = state.quantTables[index];
            for (int n = 0; n < 64; n++) {
                int value;
                if (precision == 0) {
                    value = (short) (0xff & state.inputData[state.inputPos++]);
                } else {
                    value = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
                }
                table[JpegTables.zigzag[n]] = value;
            }
            remaining -= 65;
            if (precision != 0) {
                remaining -= 64;
            }
        }
        if (remaining != 0) {
            throw new IllegalArgumentException("Bad length");
        }
        return true;
    }

    /**
     * Reads the first 14 payload bytes, or fewer if shorter, of an APP0 (224) or APP14 (238)
     * segment to detect a JFIF or Adobe header, then skips the rest; any other marker is rejected.
     */
    static boolean readAppSegment(JpegDecoder state) {
        short[] header = new short[14];
        int length = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
        length -= 2;
        int headerLength;
        if (length >= 14) {
            headerLength = 14;
        } else if (length > 0) {
            headerLength = length;
        } else {
            headerLength = 0;
        }
        for (int n = 0; n < headerLength; n++) {
            header[n] = (short) (0xff & state.inputData[state.inputPos++]);
        }
        int skip = length - headerLength;
        switch (state.currentMarker) {
            case 224:
                // APP0 carrying "JFIF\0"
                if (headerLength >= 14 && header[0] == 74 && header[1] == 70 && header[2] == 73 && header[3] == 70 && header[4] == 0) {
                    state.hasJfif = true;
                }
                break;
            case 238:
                // APP14 carrying "Adobe"
                if (headerLength >= 12 && header[0] == 65 && header[1] == 100 && header[2] == 111 && header[3] == 98 && header[4] == 101) {
                    // Byte 11 of the Adobe payload is kept as the color transform value.
                    short transform = header[11];
                    state.hasAdobeMarker = true;
                    state.colorTransform = transform;
                }
                break;
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Unknown marker: ").append(state.currentMarker).toString());
        }
        if (skip > 0) {
            state.inputPos += skip;
            // Landing on or past the end of the buffer is rejected.
            if (state.inputPos >= state.inputData.length) {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }
        }
        return true;
    }

    /**
     * Accepts only frames with 8-bit precision and exactly three components. After the 8 header
     * bytes, the length must leave 9: three bytes per component. These are the id, a sampling byte
     * (high nibble horizontal, low nibble vertical, so 0x21 gives 2 and 1) and a quantization
     * table index.
     */
    final boolean readSofSegment(JpegDecoder state, boolean progressive, boolean arithmetic) {
        if (progressive) {
            throw new IllegalArgumentException("Progressive mode not supported");
        }
        if (arithmetic) {
            throw new IllegalArgumentException("Arith code not supported");
        }
        int length = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
        if ((short) (0xff & state.inputData[state.inputPos++]) != 8) {
            throw new IllegalArgumentException("Bad precision");
        }
        state.frameHeight = (state.inputData[state.inputPos++] & 0xff) << 8;
        state.frameHeight += state.inputData[state.inputPos++] & 0xff;
        state.frameWidth = (state.inputData[state.inputPos++] & 0xff) << 8;
        state.frameWidth += state.inputData[state.inputPos++] & 0xff;
        if ((short) (0xff & state.inputData[state.inputPos++]) != 3) {
            throw new IllegalArgumentException("Unsupported number of color components in input");
        }
        length -= 8;
        // Height and width are already stored when a duplicate frame header is rejected here.
        if (this.sofSeen) {
            throw new IllegalArgumentException("Duplicate SOF");
        }
        if (state.frameHeight > 0 && state.frameWidth > 0) {
            if (length != 9) {
                throw new IllegalArgumentException("Bad length");
            }
            BlockInfo[] components = state.frameComponents;
            for (int n = 0; n < 3; n++) {
                if (components[n] == null) {
                    components[n] = new BlockInfo();
                }
                components[n].channel = n;
                components[n].componentId = (short) (0xff & state.inputData[state.inputPos++]);
                short sampling = (short) (0xff & state.inputData[state.inputPos++]);
                components[n].hSampling = sampling >> 4 & 0xf;
                components[n].vSampling = sampling & 0xf;
                components[n].quantTableIndex = (short) (0xff & state.inputData[state.inputPos++]);
            }
            this.sofSeen = true;
            return true;
        }
        throw new IllegalArgumentException("Invalid dimensions");
    }

    /**
     * Reads an SOS header, whose length must equal 6 plus 2 bytes per component (12 for three).
     * Each scan component is matched to a frame component by id and gets DC (high nibble) and AC
     * (low nibble) table indexes. Spectral and approximation values other than 0, 63, 0 and 0 are
     * only logged, not rejected.
     */
    final boolean readSosSegment(JpegDecoder state) {
        boolean found = false;
        if (!this.sofSeen) {
            throw new IllegalArgumentException("SOS before SOF");
        }
        int length = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
        short componentCount = (short) (0xff & state.inputData[state.inputPos++]);
        if (length == (componentCount << 1) + 6 && componentCount > 0 && componentCount <= 4) {
            state.scanComponentCount = componentCount;
            for (int n = 0; n < componentCount; n++) {
                short componentId = (short) (0xff & state.inputData[state.inputPos++]);
                short tables = (short) (0xff & state.inputData[state.inputPos++]);
                BlockInfo[] components = state.frameComponents;
                found = false;
                int match;
                for (match = 0; match < 3; match++) {
                    if (componentId == components[match].componentId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException("Bad component ID");
                }
                state.scanComponents[n] = components[match];
                components[match].dcTableIndex = tables >> 4 & 0xf;
                components[match].acTableIndex = tables & 0xf;
            }
            short spectralStart = (short) (0xff & state.inputData[state.inputPos++]);
            short spectralEnd = (short) (0xff & state.inputData[state.inputPos++]);
            short approximation;
            int approximationHigh = (approximation = (short) (0xff & state.inputData[state.inputPos++])) >> 4 & 0xf;
            if (spectralStart != 0 || spectralEnd != 63 || approximationHigh != 0 || (approximation & 0xf) != 0) {
                state.listener.logMessage((short) 3, (short) 90, "not sequential");
            }
            this.nextRestartNumber = 0;
            state.scanLine++;
            return true;
        }
        throw new IllegalArgumentException("Bad length");
    }

    /**
     * Scans forward for 0xFF followed by a nonzero code, counting every byte passed over; each
     * 0xFF00 pair counts as two skipped bytes.
     */
    final boolean skipToMarker(JpegDecoder state) {
        short marker;
        while (true) {
            short value = (short) (0xff & state.inputData[state.inputPos++]);
            if (value != 255) {
                this.skippedBytes++;
                continue;
            }
            // any number of 0xFF fill bytes may precede the marker code
            while ((marker = (short) (0xff & state.inputData[state.inputPos++])) == 255) {}
            if (marker != 0) {
                break;
            }
            // 0xFF00 is a stuffed data byte, not a marker
            this.skippedBytes += 2;
        }
        if (this.skippedBytes != 0) {
            this.skippedBytes = 0;
        }
        state.currentMarker = marker;
        return true;
    }

    /**
     * The 2-byte length counts itself, so length 2 skips nothing further; reaching or passing the
     * buffer end is rejected.
     */
    static boolean skipSegment(JpegDecoder state) {
        int length = ((state.inputData[state.inputPos++] & 0xff) << 8) + (state.inputData[state.inputPos++] & 0xff);
        length -= 2;
        if (length > 0) {
            state.inputPos += length;
            if (state.inputPos >= state.inputData.length) {
                throw new IllegalArgumentException("skipped beyong the end of the input buffer");
            }
        }
        return true;
    }
}
