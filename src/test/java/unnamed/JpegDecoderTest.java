package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// The built-in decoder against javax.imageio on files written by ImageIO (JFIF, baseline).
// ImageIO upsamples chroma smoothly and uses another IDCT, so small differences are expected.
public class JpegDecoderTest {
    private static final int W = 64, H = 48;
    private static final String FORMAT = "javax_imageio_jpeg_image_1.0";
    private final StringBuffer log = new StringBuffer();
    private final Connection listener = new Connection() {
        public void logException(short code, String text, Throwable cause) { log.append(code).append(' ').append(text).append(' ').append(cause).append('\n'); }
        public void logMessage(short kind, short code, String text) { log.append(text).append('\n'); }
        public void logMessageWithValue(short kind, short code, String text, long value) { log.append(text).append(value).append('\n'); }
    };

    private static BufferedImage picture() {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                img.setRGB(x, y, (x * 255 / (W - 1)) << 16 | (y * 255 / (H - 1)) << 8 | (x + y) * 255 / (W + H - 2));
            }
        }
        return img;
    }

    // ImageIO's default is 4:2:0; s444 sets every sampling factor to 1; restartInterval > 0 adds a DRI segment.
    private static byte[] jpeg(boolean s444, int restartInterval) throws Exception {
        BufferedImage img = picture();
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        Element root = (Element) meta.getAsTree(FORMAT);
        NodeList specs = root.getElementsByTagName("componentSpec");
        for (int i = 0; s444 && i < specs.getLength(); i++) {
            ((Element) specs.item(i)).setAttribute("HsamplingFactor", "1");
            ((Element) specs.item(i)).setAttribute("VsamplingFactor", "1");
        }
        if (restartInterval > 0) {
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restartInterval));
            Element sequence = (Element) root.getElementsByTagName("markerSequence").item(0);
            sequence.insertBefore(dri, root.getElementsByTagName("sos").item(0));
        }
        meta.setFromTree(FORMAT, root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(img, null, meta), param);
        stream.close();
        return out.toByteArray();
    }

    private static int[] reference(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg)).getRGB(0, 0, W, H, null, 0, W);
    }

    private int[] decode(byte[] data, boolean hasAlpha, int alphaOffset, int[] background) {
        PixelCanvas canvas = new PixelCanvas(W, H, null, listener);
        System.arraycopy(background, 0, canvas.pixels, 0, background.length);
        new JpegDecoder(listener).decode(data, 0, 0, 0, 0, 0, 0, hasAlpha, alphaOffset, canvas, 1000);
        return canvas.pixels;
    }

    private void assertClose(int[] expected, int[] actual, double meanLimit, int maxLimit) {
        assertEquals("", log.toString());
        long sum = 0;
        int max = 0;
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0xff, actual[i] >>> 24);
            for (int shift = 0; shift < 24; shift += 8) {
                int d = Math.abs((expected[i] >> shift & 255) - (actual[i] >> shift & 255));
                sum += d;
                max = Math.max(max, d);
            }
        }
        double mean = sum / (expected.length * 3.0);
        assertTrue("mean " + mean + " max " + max, mean <= meanLimit && max <= maxLimit);
    }

    private void checkPlain(byte[] jpeg, double meanLimit, int maxLimit) throws Exception {
        assertClose(reference(jpeg), decode(jpeg, false, 0, new int[0]), meanLimit, maxLimit);
    }

    @Test
    public void decodes444() throws Exception {
        checkPlain(jpeg(true, 0), 2, 8);
    }

    @Test
    public void decodes420() throws Exception {
        checkPlain(jpeg(false, 0), 3, 16);
    }

    @Test
    public void decodesRestartMarkers() throws Exception {
        byte[] jpeg = jpeg(false, 2);
        int rst = 0;
        for (int i = 0; i + 1 < jpeg.length; i++) {
            if ((jpeg[i] & 255) == 0xff && (jpeg[i + 1] & 0xf8) == 0xd0) {
                rst++;
            }
        }
        assertEquals(5, rst);
        checkPlain(jpeg, 3, 16);
    }

    // A CacheEntry blob (header, JPEG, alpha RLE) drawn over a background the way Widget.drawContent does.
    @Test
    public void blendsAlphaFromCacheEntry() throws Exception {
        byte[] jpeg = jpeg(true, 0);
        int[] levels = new int[W * H];
        ByteArrayOutputStream rle = new ByteArrayOutputStream();
        for (int y = 0; y < H; y++) {
            if (y % 3 == 0) {
                rle.write(0x40 | y);
                rle.write(W);
                Arrays.fill(levels, y * W, y * W + W, y);
            } else {
                for (int x = 0; x < W; x++) {
                    rle.write(levels[y * W + x] = (x + y) % 64);
                }
            }
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        out.writeShort(W);
        out.writeShort(H);
        out.writeShort(-1);
        out.writeShort(-1);
        out.writeInt(rle.size());
        out.write(jpeg);
        rle.writeTo(out);
        CacheEntry entry = CacheEntry.fromBytes(1, blob.toByteArray());
        CacheEntry.readHeader(entry);
        assertEquals(W, entry.getWidth());
        assertEquals(-1, entry.getOffsetY());
        assertEquals(jpeg.length, entry.getDataSize() - entry.getAlphaLength());

        int[] background = new int[W * H];
        int[] source = reference(jpeg);
        int[] expected = new int[W * H];
        for (int i = 0; i < background.length; i++) {
            background[i] = 0xff000000 | i * 0x9e3779b1 >>> 8;
            int weight = 4 * levels[i] + 1;
            expected[i] = levels[i] == 63 ? source[i] : levels[i] == 0 ? background[i] : 0xff000000;
            for (int shift = 0; levels[i] % 63 != 0 && shift < 24; shift += 8) {
                expected[i] |= (weight * (source[i] >> shift & 255) + (256 - weight) * (background[i] >> shift & 255) >> 8) << shift;
            }
        }
        assertClose(expected, decode(entry.getData(), entry.getAlphaLength() > 0, entry.getDataSize() - entry.getAlphaLength(), background), 2, 8);
    }

    @Test
    public void malformedIsLoggedNotDrawn() throws Exception {
        byte[] jpeg = jpeg(false, 0);
        int[] pixels = decode(Arrays.copyOf(jpeg, 200), false, 0, new int[0]); // cut inside the header tables
        assertTrue(log.toString(), log.toString().startsWith("90 JPEG decoder failed"));
        assertTrue(Arrays.equals(new int[W * H], pixels));
    }
}
