package unnamed;

final class BlockInfo {
   int dcTableIndex;
   int componentId;
   int channel;
   boolean enabled;
   int acTableIndex;
   int dctSize;
   int[] dequant = new int[64];
   int bufferSize;
   int startRow;
   int hSampling;
   int endRow;
   int limit;
   int copyCount;
   int blockCount;
   int rowStep;
   int blockStep;
   int[] quantTable;
   int quantTableIndex;
   int vSampling;
   int lastRow;
}
