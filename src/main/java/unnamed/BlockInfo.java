/*
 * Holds one image component's decode parameters (table indexes, sampling factors, block counts,
 * edge sizes, dequantization values), read when decoding and writing its blocks.
 */
package unnamed;

final class BlockInfo {
   int dcTableIndex;
   int componentId;
   int channel;
   boolean enabled;
   int acTableIndex;
   int dctSize;
   int[] dequant = new int[64];
   int downsampledWidth;
   int heightInBlocks;
   int hSampling;
   int lastColWidth;
   int lastRowHeight;
   int mcuBlocks;
   int mcuHeight;
   int mcuSampleWidth;
   int mcuWidth;
   int[] quantTable;
   int quantTableIndex;
   int vSampling;
   int widthInBlocks;
}
