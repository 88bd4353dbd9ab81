/*
 * Holds a 17-entry count array and a 256-entry symbol array, both zero-filled.
 */
package unnamed;

final class CodeTables {
   final short[] counts = new short[17];
   final short[] symbols = new short[256];

   public CodeTables() {
   }
}
