package unnamed;

// A cached image: [u16 width][u16 height][i16 offsetX][i16 offsetY][i32 alpha length] then the JPEG and its alpha RLE.
final class CacheEntry implements Connection {
   final int id;
   private byte[] data;
   private int width;
   private int height;
   private int offsetX;
   private int offsetY;
   private int alphaLength;

   private CacheEntry(int id, byte[] data) {
      this.id = id;
      this.data = data;
   }

   static CacheEntry fromBytes(int id, byte[] data) {
      return data == null ? null : new CacheEntry(id, data);
   }

   // Reads the 12-byte header and keeps the JPEG (SOI at index 0) with the alpha RLE after it.
   static void readHeader(CacheEntry entry) {
      if (entry != null) {
         byte[] blob = entry.data;
         entry.width = (blob[0] & 255) << 8 | blob[1] & 255;
         entry.height = (blob[2] & 255) << 8 | blob[3] & 255;
         entry.offsetX = blob[4] << 8 | blob[5] & 255;
         entry.offsetY = blob[6] << 8 | blob[7] & 255;
         entry.alphaLength = blob[8] << 24 | (blob[9] & 255) << 16 | (blob[10] & 255) << 8 | blob[11] & 255;
         entry.data = new byte[blob.length - 12];
         System.arraycopy(blob, 12, entry.data, 0, entry.data.length);
      }
   }

   // JPEG bytes followed by the alpha RLE.
   public byte[] getData() {
      return this.data;
   }

   // JPEG length plus alpha length: the alpha RLE starts at getDataSize() - getPitch().
   public int getDataSize() {
      return this.data.length;
   }

   // Alpha RLE byte count; 0 means no alpha.
   public int getPitch() {
      return this.alphaLength;
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   // Position inside the widget; negative means centred.
   public int getOffsetX() {
      return this.offsetX;
   }

   public int getOffsetY() {
      return this.offsetY;
   }
}
