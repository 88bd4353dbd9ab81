/*
 * Turns one 8×8 block of quantised DCT coefficients into 64 output bytes with a fixed-point
 * separable inverse DCT. A column pass writes 64 intermediate ints into the instance's workspace.
 * A row pass then descales each value and maps it through the colour converter's byte table into
 * the caller's row arrays. scaleQuantTable must run first, because idctComponent multiplies each
 * coefficient by the component's dequant entry, which combines the quantisation step with a
 * per-position factor.
 */
package unnamed;

final class FastIdct
{
    /**
     * Per-position factors in units of 1/4096 that scaleQuantTable multiplies into each
     * quantisation step; entry 0, 16384, scales a step by 4.
     */
    private static final int[] aanScales;
    /**
     * Column-pass output with the same layout as the block (index = row * 8 + column); every call
     * reuses it, so an instance serves one call at a time.
     */
    private int[] workspace;

    /**
     * data holds 64 coefficients in natural row-major order, so data[i + 8] is the same column one
     * row down. output must have rows rowOffset..rowOffset+7, each with room up to columnOffset+7.
     */
    final void idctComponent(final JpegDecoder state, final BlockInfo jpegComponent, final short[] data, final byte[][] output, final int rowOffset, final int columnOffset) {
        final int[] workspace = this.workspace;
        int dataIndex = 0;
        int workIndex = 0;
        final byte[] table = state.colorConverter.table;
        final int[] dequant = jpegComponent.dequant;
        int quantIndex = 0;
        int column = 8;
        // columns; the multipliers are AAN constants with 8 fractional bits
        while (column > 0) {
            // If the seven AC entries of a column are zero, its 1-D transform is flat, so the
            // whole workspace column gets the dequantised DC; e.g. coefficient 5 with dequant 64
            // fills it with 320.
            if (data[dataIndex + 8] == 0 && data[dataIndex + 16] == 0 && data[dataIndex + 24] == 0 && data[dataIndex + 32] == 0 && data[dataIndex + 40] == 0 && data[dataIndex + 48] == 0 && data[dataIndex + 56] == 0) {
                final int dc = data[dataIndex] * dequant[quantIndex];
                workspace[workIndex] = (workspace[workIndex + 8] = (workspace[workIndex + 16] = (workspace[workIndex + 24] = (workspace[workIndex + 32] = (workspace[workIndex + 40] = (workspace[workIndex + 48] = (workspace[workIndex + 56] = dc)))))));
                ++dataIndex;
                ++quantIndex;
                ++workIndex;
            }
            else {
                // Even part from rows 0, 2, 4 and 6; (x * 362 >> 8) scales x by 362/256 in
                // integers, with the shift rounding toward negative infinity.
                final int tmp0 = data[dataIndex] * dequant[quantIndex];
                final int tmp1 = data[dataIndex + 16] * dequant[quantIndex + 16];
                final int tmp2 = data[dataIndex + 32] * dequant[quantIndex + 32];
                final int tmp3 = data[dataIndex + 48] * dequant[quantIndex + 48];
                final int tmp10 = tmp0 + tmp2;
                final int tmp11 = tmp0 - tmp2;
                final int tmp13 = tmp1 + tmp3;
                final int tmp12 = ((tmp1 - tmp3) * 362 >> 8) - tmp13;
                final int even0 = tmp10 + tmp13;
                final int even3 = tmp10 - tmp13;
                final int even1 = tmp11 + tmp12;
                final int even2 = tmp11 - tmp12;
                final int tmp4 = data[dataIndex + 8] * dequant[quantIndex + 8];
                final int tmp5 = data[dataIndex + 24] * dequant[quantIndex + 24];
                final int tmp6 = data[dataIndex + 40] * dequant[quantIndex + 40];
                final int tmp7 = data[dataIndex + 56] * dequant[quantIndex + 56];
                final int z13 = tmp6 + tmp5;
                final int z10 = tmp6 - tmp5;
                final int z11 = tmp4 + tmp7;
                final int z12 = tmp4 - tmp7;
                final int odd7 = z11 + z13;
                final int odd11 = (z11 - z13) * 362 >> 8;
                final int z5 = (z10 + z12) * 473 >> 8;
                final int odd10 = (z12 * 277 >> 8) - z5;
                final int odd6 = z5 + (z10 * -669 >> 8) - odd7;
                final int odd5 = odd11 - odd6;
                final int odd4 = odd10 + odd5;
                // Outputs k and 7 − k are the sum and difference of one even and one odd term, so
                // rows 0/7, 1/6, 2/5 and 3/4 are written in pairs.
                workspace[workIndex] = even0 + odd7;
                workspace[workIndex + 56] = even0 - odd7;
                workspace[workIndex + 8] = even1 + odd6;
                workspace[workIndex + 48] = even1 - odd6;
                workspace[workIndex + 16] = even2 + odd5;
                workspace[workIndex + 40] = even2 - odd5;
                workspace[workIndex + 32] = even3 + odd4;
                workspace[workIndex + 24] = even3 - odd4;
                ++dataIndex;
                ++quantIndex;
                ++workIndex;
            }
            --column;
        }
        // rows; results are descaled and clamped through the converter's range table
        int rowIndex = 0;
        int row = 0;
        while (row < 8) {
            final byte[] outputRow = output[rowOffset + row];
            // The row transform is skipped only when entries 1–7 of the workspace row, not of the
            // raw coefficients, are all zero; then the descaled DC fills all eight bytes.
            if (workspace[rowIndex + 1] != 0 || workspace[rowIndex + 2] != 0 || workspace[rowIndex + 3] != 0 || workspace[rowIndex + 4] != 0 || workspace[rowIndex + 5] != 0 || workspace[rowIndex + 6] != 0 || workspace[rowIndex + 7] != 0) {
                final int tmp10 = workspace[rowIndex] + workspace[rowIndex + 4];
                final int tmp11 = workspace[rowIndex] - workspace[rowIndex + 4];
                final int tmp13 = workspace[rowIndex + 2] + workspace[rowIndex + 6];
                final int tmp12 = ((workspace[rowIndex + 2] - workspace[rowIndex + 6]) * 362 >> 8) - tmp13;
                final int even0 = tmp10 + tmp13;
                final int even3 = tmp10 - tmp13;
                final int even1 = tmp11 + tmp12;
                final int even2 = tmp11 - tmp12;
                final int z13 = workspace[rowIndex + 5] + workspace[rowIndex + 3];
                final int z10 = workspace[rowIndex + 5] - workspace[rowIndex + 3];
                final int z11 = workspace[rowIndex + 1] + workspace[rowIndex + 7];
                final int z12 = workspace[rowIndex + 1] - workspace[rowIndex + 7];
                final int odd7 = z11 + z13;
                final int odd11 = (z11 - z13) * 362 >> 8;
                final int z5 = (z10 + z12) * 473 >> 8;
                final int odd10 = (z12 * 277 >> 8) - z5;
                final int odd6 = z5 + (z10 * -669 >> 8) - odd7;
                final int odd5 = odd11 - odd6;
                final int odd4 = odd10 + odd5;
                // >> 5 drops 5 fraction bits, & 0x3FF keeps 10 bits so negative values wrap to the
                // top of 0..1023, and + 384 moves the index into 384..1407; e.g. 3200 gives 100 +
                // 384 = 484, while -32 gives 1023 + 384 = 1407, so the table needs at least 1408
                // entries.
                outputRow[columnOffset] = table[(even0 + odd7 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 7] = table[(even0 - odd7 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 1] = table[(even1 + odd6 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 6] = table[(even1 - odd6 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 2] = table[(even2 + odd5 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 5] = table[(even2 - odd5 >> 5 & 0x3FF) + 384];
                // Columns 3 and 4 take even3 − odd4 and even3 + odd4, the same pairing the column
                // pass uses for rows 3 and 4.
                outputRow[columnOffset + 3] = table[(even3 - odd4 >> 5 & 0x3FF) + 384];
                outputRow[columnOffset + 4] = table[(even3 + odd4 >> 5 & 0x3FF) + 384];
                ++row;
                rowIndex += 8;
            }
            else {
                final byte value = table[(workspace[rowIndex] >> 5 & 0x3FF) + 384];
                outputRow[columnOffset] = (outputRow[columnOffset + 1] = (outputRow[columnOffset + 2] = (outputRow[columnOffset + 3] = (outputRow[columnOffset + 4] = (outputRow[columnOffset + 5] = (outputRow[columnOffset + 6] = (outputRow[columnOffset + 7] = value)))))));
                rowIndex += 8;
                ++row;
            }
        }
    }
    
    /**
     * Sets dequant for frameComponents 0–2 to quant × scale / 4096, rounded to nearest by adding
     * 2048 before >> 12; e.g. quant 16 at position 0 gives (16 × 16384 + 2048) >> 12 = 64. dctSize
     * is checked on all three components, including disabled ones. Components that are disabled or
     * have no quantTable keep their current dequant.
     */
    static void scaleQuantTable(final JpegDecoder state) {
        for (int i = 0; i < 3; ++i) {
            final BlockInfo jpegComponent = state.frameComponents[i];
            if (jpegComponent.dctSize != 8) {
                throw new IllegalArgumentException("not supported - we use only IDCT fast and a scaled size of DCTSIZE");
            }
            if (jpegComponent.enabled && jpegComponent.quantTable != null) {
                final int[] dequant = jpegComponent.dequant;
                for (int k = 0; k < 64; ++k) {
                    dequant[k] = jpegComponent.quantTable[k] * FastIdct.aanScales[k] + 2048 >> 12;
                }
            }
        }
    }
    
    static {
        aanScales = new int[] { 16384, 22725, 21407, 19266, 16384, 12873, 8867, 4520, 22725, 31521, 29692, 26722, 22725, 17855, 12299, 6270, 21407, 29692, 27969, 25172, 21407, 16819, 11585, 5906, 19266, 26722, 25172, 22654, 19266, 15137, 10426, 5315, 16384, 22725, 21407, 19266, 16384, 12873, 8867, 4520, 12873, 17855, 16819, 15137, 12873, 10114, 6967, 3552, 8867, 12299, 11585, 10426, 8867, 6967, 4799, 2446, 4520, 6270, 5906, 5315, 4520, 3552, 2446, 1247 };
    }
    
    FastIdct() {
        this.workspace = new int[64];
    }
}
