package unnamed;

final class BlockInfo {
   int cols;
   int rows;
   int channel;
   boolean skipped;
   int ctxIndex;
   int stride;
   int[] buffer = new int[64];
   int bufferSize;
   int startRow;
   int kernel;
   int endRow;
   int limit;
   int copyCount;
   int blockCount;
   int rowStep;
   int blockStep;
   int[] table;
   int bitPos;
   int topRow;
   int lastRow;
}
