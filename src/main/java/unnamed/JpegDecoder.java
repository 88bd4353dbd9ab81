/*
 * Decodes a three-component JPEG image held in one byte array and writes it as opaque 0xAARRGGBB
 * ints into a PixelCanvas, optionally blending it through run-length coded alpha bytes read from
 * the same array. decode runs a state machine. readMarker parses segments up to the first scan,
 * with JpegMarkerReader filling the tables and frame data. initFrame, initScan and
 * computeBlockLayout then derive the block geometry. The main loop asks LayerDecoder for strips of
 * maxVSampling*8 rows in componentPlanes, and convertRows or convertRowsWithAlpha upsample them by
 * sample replication, convert YCbCr to RGB with the static fixed-point tables, crop, optionally
 * scale and write them. Cursors for the input, the alpha stream, the output position and the crop
 * counters carry over from strip to strip. reset runs after every call, whether it succeeds or
 * fails, so each call decodes one whole image starting from state 200; failures are logged to the
 * listener and reported as false.
 */
package unnamed;

public final class JpegDecoder {
   private static int[] cbBlueTable;
   private static int[] cbGreenTable;
   private static int[] crGreenTable;
   private static int[] crRedTable;
   /**
    * Tallest per-component strip in rows, set by computeBlockLayout; decode needs it to hold at
    * least maxVSampling*8 rows.
    */
   private int scanBufferSize;
   private int scanHeight;
   private int linesDecoded;
   private int scanWidth;
   protected final Connection listener;
   CodeTables[] acTables;
   short colorTransform;
   int mcuBlockCount;
   private boolean headerPending;
   private LayerDecoder entropyDecoder;
   final BlockInfo[] frameComponents;
   int scanComponentCount;
   final BlockInfo[] scanComponents;
   CodeTables[] dcTables;
   final HuffmanScanDecoder huffmanDecoder;
   private boolean eoiSeen;
   /**
    * Decode phase: 200 idle, 201 reading headers, 202 headers done, 203 to 206 setting up and
    * decoding.
    */
   private int state;
   /**
    * Per component, this first holds the strip height in rows; after computeBlockLayout's second
    * loop it holds the divisor that maps an output row to a plane row.
    */
   private int[] componentBlockStride;
   final FastIdct idct;
   int frameHeight;
   int frameWidth;
   private boolean firstScan;
   int mcuCounter;
   int scanLine;
   JpegMarkerReader markerParser;
   private int maxHSampling;
   private int maxVSampling;
   /**
    * Index of the owning component for each block of one MCU, at most 10 entries, filled by
    * initScan.
    */
   int[] mcuComponentMap;
   int mcusPerRow;
   /**
    * Exclusive column limit for writing: the scan width minus the right padding.
    */
   private int pixelsPerRow;
   /**
    * Rows still to be emitted before the bottom crop, decreased by whole strips.
    */
   private int rowsLeft;
   private int dctBlockSize;
   /**
    * Current plane sizes in rows and bytes; reset keeps them, so planes are reallocated only when
    * a larger image needs more.
    */
   private int[] allocatedRows;
   private int[] allocatedRowBytes;
   int restartCounter;
   private int savedScanLine;
   final int[][] quantTables;
   int restartInterval;
   final ByteLookup colorConverter;
   boolean hasAdobeMarker;
   boolean hasJfif;
   byte[] inputData;
   int inputPos;
   int mcuRowCount;
   int currentMarker;
   private int maxRowBytes;
   /**
    * Per component, first the plane row length in bytes, then the horizontal divisor that maps an
    * output column to a sample.
    */
   private int[] rowBytesPerComp;
   /**
    * Read position of the alpha stream in inputData. Together with runRemaining and bitBuffer (the
    * current alpha value shifted left by 2), it lets alpha decoding resume in the next strip.
    */
   private int scanPos;
   private int runRemaining;
   private int skipColumns;
   private int bitBuffer;
   /**
    * One strip buffer per component, indexed [row][sample].
    */
   private final byte[][][] componentPlanes;
   private int[] outPixels;
   private int outOffset;
   private int outStride;
   private int outX;
   private int outY;
   /**
    * Right padding in columns; the alpha stream still covers these columns.
    */
   private int paddingColumns;
   /**
    * Rows still to be cropped from the top; consumed by the first strips.
    */
   private int skipRows;
   /**
    * Output scale in thousandths: 1000 copies 1:1, and 500 takes every second source row and
    * column.
    */
   private int scale;

   /**
    * Allocates only the fixed-size tables and helpers; the frame-sized planes are created later by
    * computeBlockLayout.
    */
   public JpegDecoder(Connection listener) {
      this.scanBufferSize = 0;
      this.acTables = new CodeTables[4];
      this.headerPending = true;
      this.entropyDecoder = new LayerDecoder();
      this.frameComponents = new BlockInfo[3];
      this.scanComponents = new BlockInfo[4];
      this.dcTables = new CodeTables[4];
      this.huffmanDecoder = new HuffmanScanDecoder();
      this.eoiSeen = false;
      this.state = 200;
      this.componentBlockStride = new int[3];
      this.idct = new FastIdct();
      this.firstScan = true;
      this.scanLine = 0;
      this.markerParser = new JpegMarkerReader();
      this.mcuComponentMap = new int[10];
      this.allocatedRows = new int[3];
      this.allocatedRowBytes = new int[3];
      this.quantTables = new int[4][64];
      this.colorConverter = new ByteLookup();
      this.inputData = null;
      this.inputPos = 0;
      this.currentMarker = 0;
      this.maxRowBytes = 0;
      this.rowBytesPerComp = new int[3];
      this.scanPos = 0;
      this.runRemaining = 0;
      this.skipColumns = 0;
      this.bitBuffer = 0;
      this.componentPlanes = new byte[3][][];
      this.outPixels = null;
      this.outOffset = 0;
      this.outStride = 0;
      this.outX = 0;
      this.outY = 0;
      this.paddingColumns = 0;
      this.skipRows = 0;
      this.scale = 1000;
      this.listener = listener;
   }

   /**
    * Decodes the entire image in one call. dstX and dstY place the first written pixel, skipRows
    * and skipColumns crop from the top and left, paddingRows and paddingColumns crop from the
    * bottom and right, and alphaOffset is where the alpha stream starts when hasAlpha is set.
    */
   public final boolean decode(byte[] inputData, int dstX, int dstY, int skipRows, int paddingRows, int skipColumns, int paddingColumns, boolean hasAlpha, int alphaOffset, PixelCanvas target, int scale) {
      try {
         this.scale = scale;
         this.inputData = inputData;
         this.inputPos = 0;
         // Because reset runs at the end of every call, a new call always arrives in state 200.
         if (this.state != 200 && this.state != 201) {
            throw new IllegalArgumentException("Bad state");
         }

         int imageState;
         switch(this.state) {
         // Clears the per-image parser flags, then falls through into header reading.
         case 200:
            this.eoiSeen = false;
            this.headerPending = true;
            this.firstScan = true;
            this.scanLine = 0;
            this.currentMarker = 0;
            this.markerParser.soiSeen = false;
            this.markerParser.sofSeen = false;
            this.markerParser.skippedBytes = 0;
            this.state = 201;
         case 201:
            // readMarker loops until a start of scan (1) or end of image (2), or it throws.
            if ((imageState = this.readMarker()) == 1) {
               // Colour checks run only without a JFIF segment. An Adobe transform of 1 is
               // accepted, 0 is rejected and any other value only logs a warning; without an Adobe
               // segment the component IDs are expected to be 1, 2 and 3.
               if (!this.hasJfif) {
                  if (this.hasAdobeMarker) {
                     switch(this.colorTransform) {
                     case 1:
                        break;
                     case 0:
                        throw new IllegalArgumentException("unsupported color space in JPEG");
                     default:
                        this.listener.logMessageWithValue((short) 3, (short) 90, "Adobe xfrom warning: ", this.colorTransform);
                        break;
                     }
                  } else {
                     int id1 = this.frameComponents[0].componentId;
                     int id2 = this.frameComponents[1].componentId;
                     int id3 = this.frameComponents[2].componentId;
                     if (id1 != 1 || id2 != 2 || id3 != 3) {
                        if (id1 == 82 && id2 == 71 && id3 == 66) {
                           throw new IllegalArgumentException("RGB inside the JPEG is not supported");
                        }

                        this.listener.logMessage((short) 3, (short) 90, "Unknown IDs in color guessing");
                     }
                  }
               }

               this.state = 202;
            }
            break;
         case 202:
            imageState = 1;
            break;
         case 203:
         case 206:
         case 210:
            imageState = this.readMarker();
            break;
         default:
            throw new IllegalArgumentException("Bad state: " + this.state);
         }

         switch(imageState) {
         case 2:
            throw new IllegalArgumentException("Error no image");
         default:
            if (this.state == 202) {
               if (this.state != 202) {
                  throw new IllegalArgumentException("bad state: " + this.state);
               }

               // Sets up the first scan: MCU layout, quant table binding, then Huffman and entropy
               // decoder state. Clearing headerPending makes readMarker return 0 from then on.
               this.scanWidth = this.frameWidth;
               this.scanHeight = this.frameHeight;
               this.rowsLeft = this.scanHeight;
               this.pixelsPerRow = this.scanWidth;
               long size = this.scanWidth * 3;
               if (size != (int)size) {
                  throw new IllegalArgumentException("width overflow");
               }

               this.entropyDecoder.passes = 0;
               this.initScan();
               this.initQuantTables();
               this.huffmanDecoder.startScan(this);
               this.mcuCounter = 0;
               this.entropyDecoder.updateState(this);
               this.headerPending = false;
               this.state = 203;
            }

            // savedScanLine records the scan line at which decoding starts; readMarker lowers it
            // at end of image if scanLine is behind it.
            if (this.state == 203) {
               this.savedScanLine = this.scanLine;
            } else {
               if (this.state != 204) {
                  throw new IllegalArgumentException("bad state:" + this.state);
               }
            }

            // Quant tables are scaled for FastIdct once per image, after initQuantTables has
            // attached them to the scan components.
            if (this.state != 204) {
               FastIdct.scaleQuantTable(this);
               this.restartCounter = 0;
               this.linesDecoded = 0;
               this.state = 204;
            }

            this.state = 206;
            // Must follow initFrame, because it needs widthInBlocks, the sampling factors and
            // dctSize.
            this.computeBlockLayout();
            this.paddingColumns = paddingColumns;
            this.scanPos = alphaOffset;
            this.outPixels = target.pixels;
            this.outX = dstX;
            this.outY = dstY;
            this.outStride = target.width;
            this.outOffset = dstY * target.width + dstX;
            // The padding parameters are reused as locals: the columns become the exclusive column
            // limit and the rows become the count still to emit. For example, width 100 with 4
            // columns of padding gives pixelsPerRow 96.
            paddingColumns = this.scanWidth - paddingColumns;
            paddingRows = this.scanHeight - paddingRows;
            dstX = paddingColumns;
            this.skipColumns = skipColumns;
            this.skipRows = skipRows;
            this.pixelsPerRow = dstX;
            this.rowsLeft = paddingRows;

            // Each pass decodes one strip of maxVSampling*8 rows (16 for 2x2 luma sampling) and
            // converts it.
            while(this.linesDecoded < this.scanHeight) {
               paddingRows = this.scanBufferSize;
               if (this.state != 206) {
                  throw new IllegalArgumentException("bad state: " + this.state);
               }

               int rowsReadDst;
               if (this.linesDecoded >= this.scanHeight) {
                  this.listener.logMessage((short) 3, (short) 90, "too much data");
                  rowsReadDst = 0;
               } else {
                  int rowsRead = this.maxVSampling * this.dctBlockSize;
                  // computeBlockLayout sizes planes at vSampling*8 rows, or vSampling*10 when any
                  // component is wider than 2 samples, so the tallest plane always holds a strip.
                  if (paddingRows < rowsRead) {
                     throw new IllegalArgumentException("buffer size");
                  }

                  // When decodeBlocks returns zero, linesDecoded stays unchanged and zero rows are
                  // passed to the converter.
                  if (this.entropyDecoder.decodeBlocks(this, this.componentPlanes) == 0) {
                     rowsReadDst = 0;
                  } else {
                     this.linesDecoded += rowsRead;
                     rowsReadDst = rowsRead;
                  }
               }

               if (hasAlpha) {
                  this.convertRowsWithAlpha(rowsReadDst);
               } else {
                  this.convertRows(rowsReadDst);
               }
            }
            break;
         }
      } catch (Throwable e) {
         this.listener.logException((short) 90, "JPEG decoder failed", e);
         this.reset();
         return false;
      }

      this.reset();
      return true;
   }

   // Returns 0 when no header is pending, 1 after a start of scan and 2 at the end of the image.
   private int readMarker() {
      // Once the scan is set up, headerPending is false and no input is read here.
      if (this.headerPending) {
         if (this.eoiSeen) {
            return 2;
         }

         JpegMarkerReader markerParser = this.markerParser;

         while(true) {
            if (this.currentMarker == 0) {
               // Before SOI is seen, the first two bytes must be 0xFF 0xD8. After that,
               // skipToMarker finds the next marker and the switch dispatches on currentMarker.
               if (markerParser.soiSeen) {
                  markerParser.skipToMarker(this);
               } else {
                  short first = (short)(255 & this.inputData[this.inputPos++]);
                  short second = (short)(255 & this.inputData[this.inputPos++]);
                  if (first != 255 || second != 216) {
                     throw new IllegalArgumentException("NO SOI");
                  }

                  this.currentMarker = second;
               }
            }

            int imageState = 0;
            switch(this.currentMarker) {
            // Standalone markers with no segment body to read.
            case 1:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
               break;
            case 192:
            case 193:
               markerParser.readSofSegment(this, false, false);
               break;
            case 194:
               markerParser.readSofSegment(this, true, false);
               break;
            // These marker types are rejected outright.
            case 195:
            case 197:
            case 198:
            case 199:
            case 200:
            case 203:
            case 205:
            case 206:
            case 207:
               throw new IllegalArgumentException("unsupported");
            case 196:
               JpegMarkerReader.readHuffmanTables(this);
               break;
            case 201:
               markerParser.readSofSegment(this, false, true);
               break;
            case 202:
               markerParser.readSofSegment(this, true, true);
               break;
            case 204:
               JpegMarkerReader.skipSegment(this);
               break;
            // SOI resets the per-image segment state; a second SOI is an error.
            case 216:
               if (markerParser.soiSeen) {
                  throw new IllegalArgumentException("Duplicate SOI");
               }

               this.restartInterval = 0;
               this.hasJfif = false;
               this.hasAdobeMarker = false;
               this.colorTransform = 0;
               markerParser.soiSeen = true;
               break;
            case 217:
               imageState = 2;
               break;
            case 218:
               markerParser.readSosSegment(this);
               imageState = 1;
               break;
            case 219:
               JpegMarkerReader.readQuantTables(this);
               break;
            case 220:
               JpegMarkerReader.skipSegment(this);
               break;
            case 221:
               // Restart interval segment: the big-endian length must be exactly 4 (the length
               // field plus a 2-byte interval), followed by the interval; for example, bytes 0x00
               // 0x10 give 16.
               int length = ((this.inputData[this.inputPos++] & 255) << 8) + (this.inputData[this.inputPos++] & 255);
               if (length != 4) {
                  throw new IllegalArgumentException("Bad length");
               }

               this.restartInterval = (this.inputData[this.inputPos++] & 255) << 8;
               this.restartInterval += this.inputData[this.inputPos++] & 255;
               break;
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
               // Only the first and fifteenth application markers go to readAppSegment; the other
               // application markers are skipped.
               switch(this.currentMarker - 224) {
               case 0:
               case 14:
                  JpegMarkerReader.readAppSegment(this);
                  break;
               default:
                  JpegMarkerReader.skipSegment(this);
               }
               break;
            case 254:
               JpegMarkerReader.skipSegment(this);
               break;
            default:
               throw new IllegalArgumentException("unknown marker");
            }

            // Clearing the marker makes the next iteration search for a new one; segments that
            // leave imageState at 0 keep the loop running.
            this.currentMarker = 0;
            if (imageState == 0) {
               continue;
            }

            switch(imageState) {
            case 1:
               // Only one scan is accepted: the first start of scan triggers frame setup, and any
               // later one fails.
               if (this.firstScan) {
                  this.initFrame();
                  this.firstScan = false;
               } else {
                  throw new IllegalStateException("EOI expected");
               }
               break;
            default:
               // At end of image, a frame header with no scan after it is an error.
               this.eoiSeen = true;
               if (this.firstScan) {
                  if (this.markerParser.sofSeen) {
                     throw new IllegalArgumentException("SOF without SOS");
                  }
               } else if (this.savedScanLine > this.scanLine) {
                  this.savedScanLine = this.scanLine;
               }
               break;
            }

            return imageState;
         }
      } else {
         return 0;
      }
   }

   /**
    * Makes the next readMarker call parse markers again instead of returning 0.
    */
   final void requestHeader() {
      this.headerPending = true;
   }

   /**
    * Returns to idle and drops the references to the input, the output and the scan components.
    * componentPlanes and their recorded sizes are kept for reuse, and frame data is rebuilt from
    * the next header.
    */
   private boolean reset() {
      this.state = 200;
      this.inputData = null;
      this.inputPos = 0;
      this.outPixels = null;
      this.outOffset = 0;
      this.outY = 0;
      this.outX = 0;
      this.outStride = 0;

      for(int idx = 0; idx < this.scanComponents.length; ++idx) {
         this.scanComponents[idx] = null;
      }

      this.scanBufferSize = 0;
      this.maxRowBytes = 0;
      this.rowsLeft = 0;
      this.pixelsPerRow = 0;
      this.scanPos = 0;
      this.bitBuffer = 0;
      this.runRemaining = 0;
      return true;
   }

   /**
    * Checks that each sampling factor is 1 to 4 and that each dimension is at most 65500, then
    * derives per-component sizes rounded up. Example: width 100 with sampling 1 against a maximum
    * of 2 gives widthInBlocks (100 + 15) / 16 = 7 and downsampledWidth (100 + 1) / 2 = 50.
    */
   private void initFrame() {
      if (this.frameWidth <= '\uffdc' && this.frameHeight <= '\uffdc') {
         this.maxHSampling = 1;
         this.maxVSampling = 1;

         int ci;
         for(ci = 0; ci < 3; ++ci) {
            if (this.frameComponents[ci].hSampling <= 0 || this.frameComponents[ci].hSampling > 4 || this.frameComponents[ci].vSampling <= 0 || this.frameComponents[ci].vSampling > 4) {
               throw new IllegalArgumentException("Bad sampling");
            }

            this.maxHSampling = Math.max(this.maxHSampling, this.frameComponents[ci].hSampling);
            this.maxVSampling = Math.max(this.maxVSampling, this.frameComponents[ci].vSampling);
         }

         this.dctBlockSize = 8;

         for(ci = 0; ci < 3; ++ci) {
            this.frameComponents[ci].dctSize = 8;
            this.frameComponents[ci].widthInBlocks = (this.frameWidth * this.frameComponents[ci].hSampling + (this.maxHSampling << 3) - 1) / (this.maxHSampling << 3);
            this.frameComponents[ci].heightInBlocks = (this.frameHeight * this.frameComponents[ci].vSampling + (this.maxVSampling << 3) - 1) / (this.maxVSampling << 3);
            this.frameComponents[ci].downsampledWidth = (this.frameWidth * this.frameComponents[ci].hSampling + this.maxHSampling - 1) / this.maxHSampling;
            this.frameComponents[ci].enabled = true;
            this.frameComponents[ci].quantTable = null;
         }

         // Number of MCU rows; for example, height 100 with maximum vertical sampling 2 gives (100
         // + 15) / 16 = 7.
         this.mcuRowCount = (this.frameHeight + (this.maxVSampling << 3) - 1) / (this.maxVSampling << 3);
         // A first scan with fewer than three components is rejected.
         if (this.scanComponentCount < 3) {
            throw new IllegalArgumentException("Multi scan files not supported");
         }
      } else {
         throw new IllegalArgumentException("Image too big");
      }
   }

   /**
    * Binds each scan component to quant table 0 to 3 by index, only where none is bound yet;
    * initFrame clears these bindings.
    */
   private void initQuantTables() {
      for(int i = 0; i < this.scanComponentCount; ++i) {
         BlockInfo comp;
         if ((comp = this.scanComponents[i]).quantTable == null) {
            int quantIdx;
            if ((quantIdx = comp.quantTableIndex) < 0 || quantIdx >= 4 || this.quantTables[quantIdx] == null) {
               throw new IllegalArgumentException("No quant talbe: " + quantIdx);
            }

            comp.quantTable = this.quantTables[quantIdx];
         }
      }

   }

   /**
    * A single-component scan uses one block per MCU. An interleaved scan uses hSampling by
    * vSampling blocks per component and records the owner of each block in mcuComponentMap.
    * Example: 2x2 luma with 1x1 chroma gives the map 0,0,0,0,1,2 and mcuBlockCount 6.
    */
   private void initScan() {
      if (this.scanComponentCount == 1) {
         BlockInfo comp = this.scanComponents[0];
         this.mcusPerRow = comp.widthInBlocks;
         comp.mcuWidth = 1;
         comp.mcuHeight = 1;
         comp.mcuBlocks = 1;
         comp.mcuSampleWidth = comp.dctSize;
         comp.lastColWidth = 1;
         int lastHeight;
         if ((lastHeight = comp.heightInBlocks % comp.vSampling) == 0) {
            lastHeight = comp.vSampling;
         }

         comp.lastColWidth = lastHeight;
      } else if (this.scanComponentCount > 0 && this.scanComponentCount <= 4) {
         // For example, width 100 with maximum hSampling 2 gives (100 + 15) / 16 = 7 MCUs per row.
         this.mcusPerRow = (this.frameWidth + (this.maxHSampling << 3) - 1) / (this.maxHSampling << 3);
         this.mcuBlockCount = 0;

         for(int ci = 0; ci < this.scanComponentCount; ++ci) {
            BlockInfo comp = this.scanComponents[ci];
            comp.mcuWidth = comp.hSampling;
            comp.mcuHeight = comp.vSampling;
            comp.mcuBlocks = comp.mcuWidth * comp.mcuHeight;
            comp.mcuSampleWidth = comp.mcuWidth * comp.dctSize;
            int lastWidth;
            // Blocks in the last MCU column and row: the remainder, or a full MCU when the count
            // divides evenly.
            if ((lastWidth = comp.widthInBlocks % comp.mcuWidth) == 0) {
               lastWidth = comp.mcuWidth;
            }

            comp.lastColWidth = lastWidth;
            int lastHeight;
            if ((lastHeight = comp.heightInBlocks % comp.mcuHeight) == 0) {
               lastHeight = comp.mcuHeight;
            }

            comp.lastRowHeight = lastHeight;
            int blocks = comp.mcuBlocks;
            if (this.mcuBlockCount + blocks > 10) {
               throw new IllegalArgumentException("Bad MCU size");
            }

            while(blocks-- > 0) {
               this.mcuComponentMap[this.mcuBlockCount++] = ci;
            }
         }

      } else {
         throw new IllegalArgumentException("Component count: compsInScan=" + this.scanComponentCount + " (max:4)");
      }
   }

   /**
    * Sizes the per-component strip buffers, then turns the two size arrays into upsampling
    * divisors used by the row converters.
    */
   private void computeBlockLayout() {
      boolean multiBlock = false;
      int blockSize;
      if (this.dctBlockSize > 1) {
         for(int ci = 0; ci < this.scanComponentCount; ++ci) {
            if (this.frameComponents[ci].downsampledWidth > 2) {
               multiBlock = true;
            }
         }
      }

      if (multiBlock) {
         if (this.dctBlockSize < 2) {
            throw new IllegalArgumentException("not supported - even in C code");
         }

         blockSize = this.dctBlockSize + 2;
      } else {
         blockSize = this.dctBlockSize;
      }

      for(int c = 0; c < 3; ++c) {
         BlockInfo comp;
         int i = (comp = this.frameComponents[c]).vSampling * comp.dctSize / this.dctBlockSize;
         this.componentBlockStride[c] = i * blockSize;
         this.rowBytesPerComp[c] = comp.widthInBlocks * comp.dctSize;
         this.scanBufferSize = Math.max(this.scanBufferSize, this.componentBlockStride[c]);
         this.maxRowBytes = Math.max(this.maxRowBytes, this.rowBytesPerComp[c]);
         // Planes are reallocated only when the needed rows or bytes exceed what was allocated
         // before.
         if (this.componentBlockStride[c] > this.allocatedRows[c] || this.rowBytesPerComp[c] > this.allocatedRowBytes[c]) {
            this.componentPlanes[c] = new byte[this.componentBlockStride[c]][this.rowBytesPerComp[c]];
            this.allocatedRows[c] = this.componentBlockStride[c];
            this.allocatedRowBytes[c] = this.rowBytesPerComp[c];
         }
      }

      // From here on the arrays hold the upsampling divisors per component.
      for(int i = 0; i < 3; ++i) {
         // Example: strip heights of 20 for 2x2 luma and 10 for chroma give vertical divisors 1
         // and 2; horizontal divisors are also 1 and 2, so each chroma sample covers a 2x2 pixel
         // block.
         this.componentBlockStride[i] = (this.scanBufferSize + this.componentBlockStride[i] - 1) / this.componentBlockStride[i];
         this.rowBytesPerComp[i] = this.maxHSampling / this.frameComponents[i].hSampling;
      }

   }

   // Advances the run-length coded alpha data by n pixels.
   private void skipAlpha(int n) {
      // An alpha byte below 64 is one pixel's value. A byte of 64 or more carries the value in its
      // low 6 bits and is followed by a run length covering that many pixels. n may end inside a
      // run, and runRemaining keeps the rest.
      int run = this.runRemaining;
      int ptr = this.scanPos;
      int tableBit = this.bitBuffer >> 2;
      byte[] src = this.inputData;

      while(n > 0) {
         if (run == 0) {
            if ((tableBit = src[ptr++] & 255) >= 64) {
               run = src[ptr++] & 255;
               tableBit &= 63;
            } else {
               --n;
            }
         } else if (run <= n) {
            n -= run;
            run = 0;
         } else {
            run -= n;
            n = 0;
         }
      }

      this.runRemaining = run;
      this.scanPos = ptr;
      this.bitBuffer = tableBit << 2;
   }

   /**
    * Writes the rows of one strip that survive cropping. If the whole strip lies within the
    * remaining top crop, it is only counted off. Otherwise output starts at row skipRows of the
    * strip and ends at rows, capped by rowsLeft.
    */
   private void convertRows(int rows) {
      int ct;
      if (rows > this.skipRows) {
         ct = this.skipRows;
         this.skipRows = 0;
         rows = Math.min(this.rowsLeft, rows);
         this.rowsLeft -= rows;
         int nc0 = this.componentBlockStride[0];
         int rb0 = this.rowBytesPerComp[0];
         int nc1 = this.componentBlockStride[1];
         int rb1 = this.rowBytesPerComp[1];
         int nc2 = this.componentBlockStride[2];
         int rb2 = this.rowBytesPerComp[2];
         byte[] conv = this.colorConverter.table;
         int[] pixels = this.outPixels;
         int off = this.outOffset;
         int y = this.outY;
         int startX = this.outX;
         int stride = this.outStride;
         int colsMax = this.pixelsPerRow;
         int scale = this.scale;
         if (scale == 1000) {
            // ct indexes rows of the strip. Dividing it by the vertical divisor picks the plane
            // row, and dividing col by the horizontal divisor picks the sample.
            while(ct < rows) {
               byte[] c0 = this.componentPlanes[0][ct / nc0];
               byte[] c1 = this.componentPlanes[1][ct / nc1];
               byte[] c2 = this.componentPlanes[2][ct / nc2];

               for(int col = this.skipColumns; col < colsMax; ++col) {
                  // Luma is biased by 256, so adding the negative chroma offsets still gives a
                  // non-negative index (the lowest is 0 + 256 - 227 for blue). The two green terms
                  // are summed before a single shift.
                  int cb = 255 & c1[col / rb1];
                  int cr = 255 & c2[col / rb2];
                  int lum = (255 & c0[col / rb0]) + 256;
                  pixels[off++] = 0xff000000 | 255 & conv[lum + cbBlueTable[cb]] | (255 & conv[lum + (cbGreenTable[cb] + crGreenTable[cr] >> 16)]) << 8 | (255 & conv[lum + crRedTable[cr]]) << 16;
               }

               ++y;
               // Each output row restarts at startX in the next target row, however many pixels
               // were written.
               off = y * stride + startX;
               ++ct;
            }
         } else {
            int srcRow;
            // With scaling, destination row ct reads source row ct*1000/scale and stops once that
            // passes the strip; scale 500 reads rows 0, 2, 4 and so on. Columns are mapped the
            // same way.
            while((srcRow = ct * 1000 / scale) < rows) {
               byte[] c0 = this.componentPlanes[0][srcRow / nc0];
               byte[] c1 = this.componentPlanes[1][srcRow / nc1];
               byte[] c2 = this.componentPlanes[2][srcRow / nc2];

               int col = this.skipColumns;
               for(int srcCol = col * 1000 / scale; srcCol < colsMax; srcCol = col * 1000 / scale) {
                  int cb = 255 & c1[srcCol / rb1];
                  int cr = 255 & c2[srcCol / rb2];
                  int lum = (255 & c0[srcCol / rb0]) + 256;
                  pixels[off++] = 0xff000000 | 255 & conv[lum + cbBlueTable[cb]] | (255 & conv[lum + (cbGreenTable[cb] + crGreenTable[cr] >> 16)]) << 8 | (255 & conv[lum + crRedTable[cr]]) << 16;
                  ++col;
               }

               ++y;
               off = y * stride + startX;
               ++ct;
            }
         }

         this.outOffset = off;
         this.outY = y;
      } else {
         this.skipRows -= rows;
         this.rowsLeft -= rows;
      }

   }

   // Like convertRows, but blends each pixel into the target using run-length coded alpha values read from the input.
   private void convertRowsWithAlpha(int rows) {
      int ct;
      if (rows > this.skipRows) {
         ct = this.skipRows;
         this.skipRows = 0;
         rows = Math.min(this.rowsLeft, rows);
         this.rowsLeft -= rows;
         // Alpha data covers every pixel of the scan width, so rows cropped at the top of this
         // strip are skipped in the alpha stream as well.
         this.skipAlpha(ct * this.scanWidth);
         int nc0 = this.componentBlockStride[0];
         int rb0 = this.rowBytesPerComp[0];
         int nc1 = this.componentBlockStride[1];
         int rb1 = this.rowBytesPerComp[1];
         int nc2 = this.componentBlockStride[2];
         int rb2 = this.rowBytesPerComp[2];
         byte[] cl = this.colorConverter.table;
         int[] output = this.outPixels;
         int off = this.outOffset;
         int rr = this.outY;
         int startX = this.outX;
         int stride = this.outStride;
         int numb = this.pixelsPerRow;
         int ptr = this.scanPos;
         int run = this.runRemaining;
         int tb = this.bitBuffer;
         byte[] src = this.inputData;

         for(; ct < rows; ++ct) {
            byte[] c0 = this.componentPlanes[0][ct / nc0];
            byte[] c1 = this.componentPlanes[1][ct / nc1];
            byte[] c2 = this.componentPlanes[2][ct / nc2];

            // The loop spans the full scan width (pixelsPerRow plus the right padding) to keep the
            // alpha stream aligned, but writes only columns from skipColumns up to pixelsPerRow.
            for(int col = 0; col < numb + this.paddingColumns; ++col) {
               if (run == 0) {
                  // The value is held shifted left by 2. Bits above 255 mean the byte was 64 or
                  // more, and the run length that follows is reduced by one for the current pixel,
                  // so a run byte of 5 covers five pixels, as in skipAlpha.
                  if (((tb = (src[ptr++] & 255) << 2) & ~255) != 0) {
                     run = (src[ptr++] & 255) - 1;
                     tb &= 252;
                  }
               } else {
                  --run;
               }

               if (col >= this.skipColumns && col < numb) {
                  int l0 = 255 & c0[col / rb0];
                  int cb = 255 & c1[col / rb1];
                  int cr = 255 & c2[col / rb2];
                  byte rVal = cl[l0 + crRedTable[cr] + 256];
                  byte gVal = cl[l0 + (cbGreenTable[cb] + crGreenTable[cr] >> 16) + 256];
                  byte bVal = cl[l0 + cbBlueTable[cb] + 256];
                  // 252 (value 63) writes the pixel opaque, 0 leaves the target untouched, and any
                  // other value blends with weight tb+1 out of 256. Example: value 31 gives tb
                  // 124, alpha 125 and inverse 131.
                  if ((tb & 252) == 252) {
                     output[off] = 0xff000000 | 255 & bVal | (255 & gVal) << 8 | (255 & rVal) << 16;
                  } else if ((tb & 255) != 0) {
                     int old = output[off];
                     // Red and blue share one int with 8 spare bits between them. Because alpha
                     // plus inverse is 256, each blended field stays below 65536, so a single
                     // multiply blends both; green is blended on its own.
                     int redBlue = (255 & rVal) << 16 | 255 & bVal;
                     int green = (gVal & 255) << 8;
                     int alpha = tb + 1;
                     int inverse = 256 - alpha;
                     output[off] = alpha * green + inverse * (old & 0xff00) >> 8 & 0xff00 | alpha * redBlue + inverse * (old & 0xff00ff) >> 8 & 0xff00ff | 0xff000000;
                  }

                  ++off;
               }
            }

            ++rr;
            off = rr * stride + startX;
         }

         this.outOffset = off;
         this.outY = rr;
         this.scanPos = ptr;
         this.bitBuffer = tb;
         this.runRemaining = run;
      } else {
         // A strip that is cropped entirely still advances the alpha stream by all of its pixels.
         this.skipRows -= rows;
         this.rowsLeft -= rows;
         this.skipAlpha(rows * this.scanWidth);
      }

   }

   // Fixed-point YCbCr to RGB factors, indexed by the chroma byte.
   static {
      crRedTable = new int[256];
      cbBlueTable = new int[256];
      crGreenTable = new int[256];
      cbGreenTable = new int[256];
      int crc = -128;
      int idx = 0;

      while(idx <= 255) {
         // Each entry is (byte - 128) times a 16.16 factor. Red and blue are rounded and shifted
         // here; the green terms stay scaled, with the rounding constant in cbGreenTable, and are
         // summed and shifted in the converters. Example: Cr byte 255 gives (127 * 91881 + 32768)
         // >> 16 = 178, and byte 128 gives 0 in every table.
         crRedTable[idx] = crc * 91881 + 32768 >> 16;
         cbBlueTable[idx] = crc * 116130 + 32768 >> 16;
         crGreenTable[idx] = crc * -46802;
         cbGreenTable[idx] = crc * -22554 + 32768;
         ++idx;
         ++crc;
      }

   }
}
