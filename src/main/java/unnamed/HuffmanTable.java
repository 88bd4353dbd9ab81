/*
 * Holds one Huffman table in decode form: an 8-bit lookup of code lengths and symbols, plus
 * per-length maxCode and valueOffset for longer codes.
 */
package unnamed;

final class HuffmanTable
{
    final int[] lookupTable;
    final short[] valueTable;
    final int[] maxCode;
    CodeTables spec;
    final int[] valueOffset;
    
    private HuffmanTable(final byte b) {
        this.lookupTable = new int[256];
        this.valueTable = new short[256];
        this.maxCode = new int[18];
        this.valueOffset = new int[17];
    }
    
    HuffmanTable() {
        this((byte)0);
    }
}
