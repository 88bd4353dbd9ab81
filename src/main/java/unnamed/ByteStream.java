/*
 * A growable big-endian byte buffer that acts as a Connection for writing and reading primitive
 * values and length-prefixed strings. Writes call ensureCapacity first, which enlarges the backing
 * array when needed, then store bytes at position. Reads check limit minus position and throw
 * IllegalStateException("underflow") when too few bytes remain. One position cursor serves both
 * directions, so a caller writes, calls flip to make the written bytes the readable range, then
 * reads them back from index 0. Strings travel as an unsigned 16-bit byte count followed by one to
 * three bytes per char, encoded and decoded inside the class.
 */
package unnamed;

public final class ByteStream implements Connection {

    /**
     * End of the usable range: starts at the array length, becomes position after flip, and goes
     * back to the full array length whenever ensureCapacity grows the array.
     */
    private int limit;
    /**
     * ensureCapacity may replace this array with a larger one, so an array obtained earlier from
     * getArray stops reflecting later writes after growth.
     */
    public byte data[];
    /**
     * Index of the next byte to read or write; setPosition keeps it between 0 and limit inclusive.
     */
    public int position;

    /**
     * Starts with a 20-byte array that grows on demand.
     */
    public ByteStream() {
        this(20);
    }

    public ByteStream(int capacity) {
        this(new byte[capacity]);
    }

    /**
     * Wraps the given array itself, with every byte readable from index 0 because limit starts at
     * its length.
     */
    public ByteStream(byte data[]) {
        this.position = 0;
        this.data = data;
        this.limit = this.data.length;
    }

    /**
     * writeString passes its argument through here, so a null string is written as a zero-length
     * string.
     */
    public static String nonNull(String s) {
        if (s == null) {
            return "";
        }
        return s;
    }

    public final byte[] getArray() {
        return this.data;
    }

    public final int getCapacity() {
        return this.data.length;
    }

    /**
     * Grows only when position + required exceeds the array length; the new size is the larger of
     * that exact need and 1.75 times the old length. Example: length 20, position 18 and required
     * 4 give need 22 and 20*175/100 = 35, so the array becomes 35 bytes. The whole old array is
     * copied, including bytes past position.
     */
    public final void ensureCapacity(int required) {
        int need = this.position + required;
        if (need > this.data.length) {
            int newCapacity = Math.max(need, this.data.length * 175 / 100);
            byte[] newArray = this.data;
            this.data = new byte[newCapacity];
            System.arraycopy(newArray, 0, this.data, 0, newArray.length);
            // Limit follows the new length, so a limit set earlier by flip does not survive
            // growth.
            this.limit = this.data.length;
        }
    }

    /**
     * Switches from writing to reading: after writing 6 bytes, limit becomes 6 and position 0, so
     * exactly those 6 bytes are readable.
     */
    public final void flip() {
        this.limit = this.position;
        this.position = 0;
    }

    public final void readFully(byte dest[]) {
        this.readBytes(dest, 0, dest.length);
    }

    /**
     * Copies nothing when fewer than length bytes remain before limit; otherwise skip advances
     * position past the copied bytes.
     */
    public final void readBytes(byte dest[], int offset, int length) {
        if (this.limit - this.position >= length) {
            System.arraycopy(this.data, this.position, dest, offset, length);
            this.skip(length);
        } else {
            throw new IllegalStateException("underflow");
        }
    }

    /**
     * Any nonzero byte reads as true, which covers the 1 and 0 written by writeBoolean.
     */
    public final boolean readBoolean() {
        if (this.limit - this.position > 0) {
            if (this.data[this.position++] != 0) {
                return true;
            }
            return false;
        } else {
            throw new IllegalStateException("underflow");
        }
    }

    public final byte readByte() {
        if (this.limit - this.position > 0) {
            return this.data[this.position++];
        }
        throw new IllegalStateException("underflow");
    }

    /**
     * The first byte is the most significant and is not masked, because shifting it left by 24
     * makes its sign bit the int's sign bit. Example: bytes 0x80 0x00 0x01 0x02 give 0x80000102.
     */
    public final int readInt() {
        if (this.limit - this.position >= 4) {
            int value = this.data[this.position++] << 24;
            value |= (this.data[this.position++] & 255) << 16;
            value |= (this.data[this.position++] & 255) << 8;
            value |= this.data[this.position++] & 255;
            return value;
        } else {
            throw new IllegalStateException("underflow");
        }
    }

    /**
     * Reads the high int, then the low int; masking the low word with 0xffffffffL stops its sign
     * extension from overwriting the high 32 bits.
     */
    public final long readLong() {
        if (this.limit - this.position >= 8) {
            return (long) this.readInt() << 32
                    | this.readInt() & 0xffffffffL;
        } else {
            throw new IllegalStateException("underflow");
        }
    }

    /**
     * The cast to short keeps the sign carried by the first byte.
     */
    public final short readShort() {
        if (this.limit - this.position >= 2) {
            int value = this.data[this.position++] << 8;
            value |= this.data[this.position++] & 255;
            return (short) value;
        } else {
            throw new IllegalStateException("underflow");
        }
    }

    /**
     * Reads the 16-bit byte count written by writeString and checks it against the remaining bytes
     * before decoding anything. ioStream is always this, so the ByteStream branch runs: it decodes
     * straight from the backing array and then skips past the decoded bytes.
     */
    public final String readString() {
        Connection ioStream = this;
        int length = ioStream.readUnsignedShort();
        if (length > ioStream.remaining()) {
            throw new IllegalStateException("underflow");
        } else if (length == 0) {
            return "";
        } else if (ioStream instanceof ByteStream) {
            ByteStream byteStream = (ByteStream) ioStream;
            String value = decodeUtf8(byteStream.data, byteStream.position, length);
            byteStream.skip(length);
            return value;
        } else {
            byte[] b = new byte[length];
            ioStream.readFully(b);
            return decodeUtf8(b, 0, b.length);
        }
    }

    public final short readUnsignedByte() {
        if (this.limit - this.position > 0) {
            return (short) (this.data[this.position++] & 255);
        }
        throw new IllegalStateException("underflow");
    }

    /**
     * Masking with 65535 removes the sign extension of the first byte. Example: bytes 0xFF 0x01
     * give -255 before the mask and 65281 after it.
     */
    public final int readUnsignedShort() {
        if (this.limit - this.position >= 2) {
            int value = this.data[this.position++] << 8;
            value |= this.data[this.position++] & 255;
            return value & 65535;
        }
        throw new IllegalStateException("underflow");
    }

    public final int getPosition() {
        return this.position;
    }

    /**
     * position equal to limit is allowed and means nothing remains to read.
     */
    public final void setPosition(int newPosition) {
        if (newPosition < 0 || newPosition > this.limit) {
            throw new IllegalArgumentException("Illegal position");
        }
        this.position = newPosition;
    }

    public final void readAllFrom(Connection ioStream) {
        this.readFrom(ioStream, ioStream.remaining());
    }

    /**
     * Copies up to length bytes from ioStream into this stream, clamped to what ioStream has left,
     * and advances both cursors. A ByteStream source is copied straight from its array; any other
     * Connection goes through a temporary array filled by readFully.
     */
    public final void readFrom(Connection ioStream, int length) {
        length = Math.min(length, ioStream.remaining());
        if (ioStream instanceof ByteStream) {
            ByteStream byteStream = (ByteStream) ioStream;
            this.writeBytes(byteStream.data, byteStream.position, length);
            byteStream.skip(length);
        } else {
            byte[] b = new byte[length];
            ioStream.readFully(b);
            this.writeBytes(b, 0, b.length);
        }
    }

    /**
     * When position + length fits in the array no growth happens, so a limit set by flip that lies
     * closer than length bytes makes the write throw "overflow".
     */
    public final void writeBytes(byte source[], int offset, int length) {
        this.ensureCapacity(length);
        if (this.limit - this.position >= length) {
            System.arraycopy(source, offset, this.data, this.position, length);
            this.skip(length);
        } else {
            throw new IllegalStateException("overflow");
        }
    }

    public final void writeBoolean(boolean value) {
        this.writeByte(value ? (byte) 1 : (byte) 0);
    }

    public final void writeByte(byte value) {
        this.ensureCapacity(1);
        if (this.limit - this.position > 0) {
            this.data[this.position++] = value;
        } else {
            throw new IllegalStateException("overflow");
        }
    }

    /**
     * Writes the most significant byte first, matching readInt; each (byte) cast keeps only the
     * low 8 bits of its shift.
     */
    public final void writeInt(int value) {
        this.ensureCapacity(4);
        if (this.limit - this.position >= 4) {
            this.data[this.position++] = (byte) (value >> 24);
            this.data[this.position++] = (byte) (value >> 16);
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) value;
        } else {
            throw new IllegalStateException("overflow");
        }
    }

    /**
     * Splits the value into high and low ints and writes eight bytes, most significant first,
     * matching readLong.
     */
    public final void writeLong(long value) {
        this.ensureCapacity(8);
        if (this.limit - this.position >= 8) {
            int hi = (int) (value >> 32);
            int lo = (int) (value >> 0);
            this.data[this.position++] = (byte) (hi >> 24);
            this.data[this.position++] = (byte) (hi >> 16);
            this.data[this.position++] = (byte) (hi >> 8);
            this.data[this.position++] = (byte) hi;
            this.data[this.position++] = (byte) (lo >> 24);
            this.data[this.position++] = (byte) (lo >> 16);
            this.data[this.position++] = (byte) (lo >> 8);
            this.data[this.position++] = (byte) (lo >> 0);
        } else {
            throw new IllegalStateException("overflow");
        }
    }

    /**
     * High byte first; readShort or readUnsignedShort reads it back.
     */
    public final void writeShort(short value) {
        this.ensureCapacity(2);
        if (this.limit - this.position >= 2) {
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) (value >> 0);
        } else {
            throw new IllegalStateException("overflow");
        }
    }

    /**
     * Encodes each char into one, two or three bytes in a scratch buffer sized at four bytes per
     * char, then writes the byte count and the bytes. Example: 'é' (code 233) is in the 128-2047
     * range and becomes 0xC3 0xA9, with a count of 2. Surrogate chars fall in the three-byte
     * range, so a supplementary character takes six bytes.
     */
    public final void writeString(String value) {
        Connection ioStream = this;
        String str = nonNull(value);
        int charLength = str.length();
        byte buffer[] = new byte[charLength << 2];
        int position = 0;

        for (int i = 0; i < charLength && value != null; i++) {
            char chr = value.charAt(i);
            if (chr >= 0 && chr < 128) {
                buffer[position++] = (byte) chr;
            } else if (chr > 127 && chr < 2048) {
                buffer[position++] = (byte) ((chr >>> 6) | 192);
                buffer[position++] = (byte) ((chr & 63) | 128);
            } else if (chr > 2047 && chr < 65536) {
                buffer[position++] = (byte) ((chr >>> 12) | 224);
                buffer[position++] = (byte) (((chr >>> 6) & 63) | 128);
                buffer[position++] = (byte) ((chr & 63) | 128);
            } else if (chr > 65535 && chr < 1048575) {
                buffer[position++] = 63;
            }
        }

        if (position <= 65535) {
            // Counts from 32768 to 65535 become negative shorts here, and readUnsignedShort turns
            // them back into the original count; larger counts throw before anything is written.
            ioStream.writeShort((short) position);
            ioStream.writeBytes(buffer, 0, position);
        } else {
            throw new IllegalArgumentException("string too long");
        }
    }

    public final int remaining() {
        return this.limit - this.position;
    }

    /**
     * ensureCapacity runs first, so skipping past the array end while writing grows the array
     * instead of failing. Reads have already checked remaining, so for them it never grows.
     */
    public final void skip(int length) {
        this.ensureCapacity(length);
        this.setPosition(this.position + length);
    }

    /**
     * Copies position through limit into a new array and leaves position unchanged.
     */
    public final byte[] readRemaining() {
        byte[] dest = new byte[this.remaining()];
        System.arraycopy(this.data, this.position, dest, 0, this.remaining());
        return dest;
    }

    /**
     * Reverses writeString for one-, two- and three-byte sequences. A lead byte of the form
     * 11110xxx skips three continuation bytes and yields '?', as does any other byte that is not a
     * valid lead. The char array is sized to the byte count, which is enough because every char
     * uses at least one byte.
     */
    private static String decodeUtf8(byte data[], int offset, int length) {
        char[] out = new char[length];
        int j = offset + length;
        int charCount = 0;

        while (offset < j) {
            int b = data[offset++] & 255;
            if ((b & 128) == 0) {
                out[charCount++] = (char) b;
            } else if ((b & 224) == 192) {
                int b2 = data[offset++] & 255;
                out[charCount++] = (char) ((b2 & 63) | ((b & 31) << 6));
            } else if ((b & 240) == 224) {
                int b2 = data[offset++] & 255;
                int b3 = data[offset++] & 255;
                out[charCount++] = (char) ((b3 & 63) | ((b2 & 63) << 6) | ((b & 15) << 12));
            } else if ((b & 248) == 240) {
                offset += 3;
                out[charCount++] = (char) 63;
            } else {
                out[charCount++] = (char) 63;
            }
        }

        return new String(out, 0, charCount);
    }

}
