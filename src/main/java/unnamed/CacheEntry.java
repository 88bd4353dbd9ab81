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
         Connection in = new ByteStream(entry.data);
         entry.width = in.readUnsignedShort();
         entry.height = in.readUnsignedShort();
         entry.offsetX = in.readShort();
         entry.offsetY = in.readShort();
         entry.alphaLength = in.readInt();
         in.readFully(entry.data = new byte[in.remaining()]);
      }
   }

   // JPEG bytes followed by the alpha RLE.
   public byte[] getData() {
      return this.data;
   }

   // JPEG length plus alpha length: the alpha RLE starts at getDataSize() - getAlphaLength().
   public int getDataSize() {
      return this.data.length;
   }

   // Alpha RLE byte count; 0 means no alpha.
   public int getAlphaLength() {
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
