/*
 * Fills a 1408-byte table: entries 256–511 hold 0–255, 512–895 hold -1, 1280–1407 hold 0–127, the
 * rest zero.
 */
package unnamed;

final class ByteLookup {
   final byte[] table = new byte[1408];

   public ByteLookup() {
      for(int i = 0; i <= 255; ++i) {
         this.table[i + 256] = (byte)i;
      }

      for(int i = 128; i < 512; ++i) {
         this.table[i + 384] = -1;
      }

      for(int i = 0; i < 128; ++i) {
         this.table[i + 1280] = this.table[i + 256];
      }

   }
}
