package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stand-in's screens, font, palette and image as MainMidlet receives and draws them, and CHANGE_SCREEN (opcode 3). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenTest {
    static final int MAIN = 1, SECOND = 2, UPLOAD = 5, HOME = 9, IMAGE = 100, NEXT_BUTTON = 8;
    static StandIn server;
    static DisplayController d;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        Emulator.start();
        d = Emulator.display();
        assertTrue("main screen shown", Emulator.waitTop(MAIN, 20000));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static int pixel(int x, int y) {
        return d.frameBuffer[y * d.renderer.width + x];
    }

    static int count(int colour, int top, int bottom) {
        int n = 0;
        for (int i = top * d.renderer.width; i < bottom * d.renderer.width; i++)
            if (d.frameBuffer[i] == colour)
                n++;
        return n;
    }

    /** The focused container (of the main screen: its content above the soft keys). */
    static MContainer content() {
        return d.topLayer().getFocusedChild().parent;
    }

    /** The child of the top screen's content that shows image IMAGE. */
    static Widget imageWidget() throws Exception {
        ObjectList children = (ObjectList) Emulator.get(content(), "children");
        for (int i = 0; i < children.size; i++)
            if (((Widget) children.get(i)).primaryFrame == IMAGE)
                return (Widget) children.get(i);
        return null;
    }

    /** Moves the focus down (key -2, the stand-in's binding) to the "Next screen" button. */
    static void focusNextButton() throws Exception {
        for (int i = 0; i < 15 && d.topLayer().getFocusedChild().id != NEXT_BUTTON; i++) {
            final Widget before = d.topLayer().getFocusedChild();
            final int scroll = content().scrollOffset;
            Emulator.key(-2);
            Emulator.waitFor(2000, new Emulator.Condition() {
                public boolean holds() {
                    return d.topLayer().getFocusedChild() != before || content().scrollOffset != scroll;
                }
            });
            Thread.sleep(250);                           // a key that scrolls moves the focus after it
        }
        assertEquals(NEXT_BUTTON, d.topLayer().getFocusedChild().id);
    }

    @Test
    public void aWordTooLongForALineAfterTheSpaceThatEndsOneIsBrokenByCharacters() throws Exception {
        BitmapFont font = d.registry.getFont(1);
        String word = "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
        TextBlock text = new TextBlock("aaaa " + word, 1, 0, font.stringWidth("aaaa") + 4, 20);
        IntList lengths = new IntList(), starts = new IntList(), widths = new IntList();
        text.wrapLines(font, font, lengths, starts, widths, false, true);   // as a plain text draws itself
        assertEquals("the space ends the first line", 4, lengths.get(0));
        int letters = 0;
        for (int i = 1; i < lengths.size(); i++) {
            assertTrue("line " + i + " holds letters", lengths.get(i) > 0);
            letters += lengths.get(i);
        }
        assertEquals(word.length(), letters);
    }

    @Test
    public void aPictureBesideTheClipDrawsNothing() {
        PixelCanvas canvas = new PixelCanvas(20, 10, null, null);
        canvas.intersectClip(5, 0, 10, 10);
        int[] picture = new int[16];
        java.util.Arrays.fill(picture, 0xFF3366CC);
        canvas.drawPixels(0, 2, picture, 0, 4, 4, false);   // wholly left of the clip
        canvas.drawPixels(16, 2, picture, 0, 4, 4, false);  // wholly right of it
        for (int i = 0; i < canvas.pixels.length; i++)
            assertEquals(0, canvas.pixels[i]);
    }

    @Test
    public void anUpdateOfAnItemTheScreenDoesNotHoldIsNotHandled() throws Exception {
        // UPDATE_TEXT (22) with mask 2: a new image, 100, for item 99
        assertFalse(d.topLayer().handleKey((byte) 22, new byte[]{2, 0, 99, 0, 0, 0, 100}));
    }

    @Test
    public void drawsMainScreenInServerFontColoursAndImageWithAlphaEdge() throws Exception {
        assertEquals("palette 16 applied", 0xFFFFD040, d.palette[3]);
        final Widget image = imageWidget();
        assertTrue("title in colour 3", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() {
                return count(d.palette[3], 0, 20) > 60;
            }
        }));
        assertTrue("paragraph in colour 2", count(d.palette[2], 20, image.y) > 600);
        int bottom = content().getScreenY() + (short) content().size;   // the content ends above the soft-key labels
        for (int i = 0; i < 5 && image.getScreenY() + 24 >= bottom; i++) {
            final int scroll = content().scrollOffset;
            Emulator.key(-2);                            // the paragraph scrolls: the picture comes into sight
            Emulator.waitFor(2000, new Emulator.Condition() {
                public boolean holds() {
                    return content().scrollOffset != scroll;
                }
            });
        }
        final int x = image.x + (image.size >> 16) / 2 - 56, y = image.getScreenY() + 2;   // the 112x72 picture, centred (offset -1)
        final int sunX = x + 83, sunY = y + 21;
        assertTrue("image on screen", sunY + 1 < bottom);
        assertTrue("sun of the picture drawn", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() {
                int p = pixel(sunX, sunY);
                return (p >> 16 & 255) > 200 && (p >> 8 & 255) > 150 && (p & 255) < 100;
            }
        }));
        // alpha edge, row 20 of the picture: transparent at x 0, half at x 3, opaque from x 6
        int bg = pixel(x - 1, y + 20), edge = pixel(x, y + 20), half = pixel(x + 3, y + 20), sky = pixel(x + 7, y + 20);
        assertEquals("transparent edge", bg, edge);
        assertTrue("blended edge " + Integer.toHexString(half), (bg & 255) < (half & 255) && (half & 255) < (sky & 255));

        // a screen sent to show while the home (what the client shows while it waits) is on top takes its place (it used
        // to end in a NullPointerException)
        ((EventPump) Emulator.get(Emulator.canvas(), "taskRunner")).postRunnable(new Runnable() {
            public void run() {
                d.returnHome();
            }
        });
        assertTrue("home shown", Emulator.waitTop(HOME, 5000));
        int from = server.lines.size();
        server.command("upload");
        assertTrue("upload screen shown", Emulator.waitTop(UPLOAD, 10000));
        assertNull("nothing logged", server.await(from, "<- 4 LOG", 500));
        server.command("main");
        assertTrue("main screen shown again", Emulator.waitTop(MAIN, 10000));
    }

    @Test
    public void showsHeldScreenAtOnceWithAck7() throws Exception {
        focusNextButton();
        int from = server.lines.size();
        Emulator.key(-5);
        assertTrue("second screen shown", Emulator.waitTop(SECOND, 5000));
        assertNotNull("ack 7", server.await(from, "screen=" + SECOND + " (shown)", 5000));
        assertTrue("its focused button in colour 5", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() {
                return count(d.palette[5], 0, d.screenHeight) > 1000;
            }
        }));
    }

    @Test
    public void waitsForScreenNotHeldAndShowsItOnArrival() throws Exception {
        int from = server.lines.size();
        Emulator.key(-5);                                // "Back" on the second screen: the main screen, held
        assertTrue(Emulator.waitTop(MAIN, 5000));
        assertNotNull(server.await(from, "screen=" + MAIN + " (shown)", 5000));
        ResourceCache cache = (ResourceCache) Emulator.get(Emulator.canvas(), "pageManager");
        cache.caches[0].remove(SECOND);                  // as if the server had not sent it yet
        focusNextButton();
        from = server.lines.size();
        Emulator.key(-5);
        assertNotNull("asked for", server.await(from, "kind=1 id=" + SECOND, 5000));
        assertTrue("shown on arrival", Emulator.waitTop(SECOND, 5000));
        assertNull("no longer waited for", d.pendingId);
    }
}
