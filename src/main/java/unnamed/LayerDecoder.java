/*
 * Decodes one row of coded units into pixels: for each pass and unit column it clears the block
 * buffers, lets the scan decoder fill them, and hands each block of every enabled component to
 * idct.idctComponent for its output plane. After the row it advances the decoder's counters and
 * either sets the pass count for the next row or requests the next header.
 */
package unnamed;

final class LayerDecoder {
   /**
    * Rows 0–9 are block buffers; row 10 is copied over them to clear them and is not written here.
    */
   private final short[][] weights;
   int passes;

   {
      this.weights = new short[11][64];
   }

   final int decodeBlocks(JpegDecoder decoder, byte[][][] output) {
      int lastMcuColumn = decoder.mcusPerRow - 1;
      int lastMcuRow = decoder.mcuRowCount - 1;
      short[][] blocks;
      short[] emptyBlock = (blocks = this.weights)[10];
      int mcuBlocks = decoder.mcuBlockCount;
      int componentCount = decoder.scanComponentCount;
      int passCount = this.passes;
      int mcuIndex = decoder.mcuCounter;
      FastIdct idct = decoder.idct;
      HuffmanScanDecoder scanDecoder = decoder.huffmanDecoder;

      int pass;
      int c;
      for(pass = 0; pass < passCount; ++pass) {
         for(int mcuColumn = 0; mcuColumn <= lastMcuColumn; ++mcuColumn) {
            // Clear the block buffers before decoding the next unit
            for(int i = 0; i < mcuBlocks; ++i) {
               System.arraycopy(emptyBlock, 0, blocks[i], 0, 64);
            }

            scanDecoder.decodeBlocks(decoder, blocks);
            int blockIndex = 0;

            for(c = 0; c < componentCount; ++c) {
               BlockInfo info;
               int limit = (info = decoder.scanComponents[c]).lastRowHeight;
               int stride = info.dctSize;
               int blockStep = info.mcuWidth;
               int componentBlocks = info.mcuHeight;
               int columns;
               if (!info.enabled) {
                  // Disabled components still consume their block slots so later components index
                  // correctly.
                  blockIndex += info.mcuBlocks;
               } else {
                  if (mcuColumn < lastMcuColumn) {
                     columns = blockStep;
                  } else {
                     // The last column writes only lastColWidth blocks; the others are skipped.
                     columns = info.lastColWidth;
                  }

                  byte[][] plane = output[info.channel];
                  // Row offset starts at pass * dctSize and grows by dctSize per block row;
                  // columns start at mcuColumn * mcuSampleWidth.
                  int baseOffset = pass * stride;
                  int columnOffset = mcuColumn * info.mcuSampleWidth;

                  for(int j = 0; j < componentBlocks; ++j) {
                     // Blocks past the image edge in the last row are not written
                     if (mcuIndex < lastMcuRow || pass + j < limit) {
                        int offset = columnOffset;

                        for(int k = 0; k < columns; ++k) {
                           idct.idctComponent(decoder, info, blocks[blockIndex + k], plane, baseOffset, offset);
                           offset += stride;
                        }
                     }

                     // Advances by the full mcuWidth even when fewer columns were written.
                     blockIndex += blockStep;
                     baseOffset += stride;
                  }
               }
            }
         }
      }

      // Returns 3 while rows remain and 4 after the last row, once the next header is requested.
      ++decoder.restartCounter;
      ++decoder.mcuCounter;
      if (decoder.mcuCounter < decoder.mcuRowCount) {
         this.updateState(decoder);
         return 3;
      } else {
         decoder.requestHeader();
         return 4;
      }
   }

   /**
    * Sets passes for the row now at mcuCounter. Example: one component, vSampling 2, 5 rows: rows
    * 0–3 get 2 passes, row 4 gets lastRowHeight; scans with more components always get 1.
    */
   final void updateState(JpegDecoder decoder) {
      if (decoder.scanComponentCount > 1) {
         this.passes = 1;
      } else {
         if (decoder.mcuCounter < decoder.mcuRowCount - 1) {
            this.passes = decoder.scanComponents[0].vSampling;
         } else {
            this.passes = decoder.scanComponents[0].lastRowHeight;
         }

      }
   }
}
