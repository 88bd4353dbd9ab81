package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keys, taps, text input and submitting, driven through ScreenView as the host drives it, on the stand-in. */
public class NavigationTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, CLEAR = -8;
    static StandIn server;
    static DisplayController ui;
    static ScreenView view;
    static EventPump pump;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        Emulator.start("--rms", "memory");
        ui = Emulator.display();
        view = (ScreenView) Emulator.get(Emulator.canvas(), "surface");
        pump = (EventPump) Emulator.get(Emulator.canvas(), "taskRunner");
        assertTrue("home shown", Emulator.waitTop(1, 20000));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Each test starts on the main screen fresh from the server. */
    @Before
    public void home() throws Exception {
        final Panel old = ui.topLayer();
        server.command("main");
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return ui.topId() == 1 && ui.topLayer() != old;
            }
        }));
    }

    static void settle() throws Exception {
        Thread.sleep(60);
        Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((ObjectList) Emulator.get(pump, "queue")).isEmpty();
            }
        });
        Thread.sleep(60);
    }

    static void press(int key) throws Exception {
        Emulator.key(key);
        settle();
    }

    /** Held long enough for EventPump to repeat it (the repeat handler is the one that reads keys 2-4 of message 63). */
    static void hold(int key) throws Exception {
        view.keyPressed(key);
        Thread.sleep(800);
        view.keyReleased(key);
        settle();
    }

    static void tap(Widget w) throws Exception {
        int x = w.parent.toParentX(w.x) + (w.size >> 16) / 2, y = w.getScreenY() + (short) w.size / 2;
        view.pointerPressed(x, y);
        view.pointerReleased(x, y);
        settle();
    }

    static int focused() {
        return ui.topLayer().getFocusedChild().id;
    }

    /** How far the container that holds the focus in c has scrolled (on the main screen: the content above the soft keys). */
    static int scroll(MContainer c) {
        return c.getFocusedChild().parent.scrollOffset;
    }

    static String text(MContainer c, int child) throws Exception {
        return ((TextBlock) ((ObjectList) Emulator.get(c, "children")).get(child)).getText();
    }

    static String await(final int screen) throws Exception {
        Emulator.waitTop(screen, 5000);
        return "top " + ui.topId();
    }

    /** Fills the main screen's field through the TextBox that FIRE opens, as the user would; FIRE acts on a field in sight. */
    static TextBox type(String text) throws Exception {
        Widget field = ui.topLayer().findChild((short) 7);
        for (int i = 0; i < 30 && field.getScreenY() >= field.parent.getScreenY() + (short) field.parent.size; i++)
            press(DOWN);
        press(FIRE);
        assertTrue("FIRE opens a TextBox", Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() {
                return Display.getDisplay(Emulator.midlet).getCurrent() instanceof TextBox;
            }
        }));
        TextBox box = (TextBox) Display.getDisplay(Emulator.midlet).getCurrent();
        box.setString(text);
        view.commandAction((Command) Emulator.get(view, "OK"), box);
        settle();
        return box;
    }

    @Test
    public void keysScrollTheParagraphThenMoveFocus() throws Exception {
        Panel home = ui.topLayer();
        assertEquals(7, focused());
        press(DOWN);
        press(DOWN);
        assertEquals("the paragraph scrolls first", 2 * 14, scroll(home));
        assertEquals(7, focused());
        int title = 0;                        // the title (palette 3) has left the top rows, not stayed drawn there
        for (int i = 0; i < 176 * 14; i++)
            if (ui.frameBuffer[i] == ui.palette[3])
                title++;
        assertEquals(0, title);
        for (int i = 0; i < 30 && focused() == 7; i++)
            press(DOWN);
        assertEquals(8, focused());
        press(DOWN);
        assertEquals(9, focused());
        press(UP);
        press(UP);
        assertEquals(7, focused());
    }

    @Test
    public void focusStopsAtTheFirstAndLastItemAndScrollsToTheEnds() throws Exception {
        Panel home = ui.topLayer();
        for (int i = 0; i < 20; i++)
            press(DOWN);
        assertEquals("last item keeps the focus", 10, focused());
        int end = scroll(home);
        press(DOWN);
        assertEquals(end, scroll(home));
        for (int i = 0; i < 20; i++)
            press(UP);
        assertEquals("first item keeps the focus", 7, focused());
        assertEquals(0, scroll(home));
    }

    @Test
    public void typedTextReachesPacket2FromTheMenuAndTheSubmitButton() throws Exception {
        TextBox box = type("abc def");
        assertEquals("the field's maximum length", 20, box.getMaxSize());
        assertEquals("abc def", ((TextBlock) ui.topLayer().findChild((short) 7)).getText());
        int from = server.lines.size();
        Command[] menu = (Command[]) Emulator.get(view, "commands");
        assertEquals("Send", menu[0].getLabel());
        view.commandAction(menu[0], view);
        assertNotNull(server.await(from, "layer=1 command=2000 submit=1000 focused=7 fields=[5:\"abc def\"]", 5000));
        assertEquals("top 4", await(4));
        assertEquals("the next screen shows it", "Field: \"abc def\"", text(ui.topLayer(), 1));

        home();
        type("xyz");
        for (int i = 0; i < 30 && focused() != 9; i++)
            press(DOWN);
        from = server.lines.size();
        press(FIRE);
        assertNotNull(server.await(from, "focused=9 fields=[5:\"xyz\"]", 5000));
        assertEquals("top 4", await(4));
    }

    @Test
    public void anUntouchedFieldSubmitsEmpty() throws Exception {
        for (int i = 0; i < 30 && focused() != 9; i++)
            press(DOWN);
        int from = server.lines.size();
        press(FIRE);
        assertNotNull(server.await(from, "fields=[5:\"\"]", 5000));
        assertEquals("top 4", await(4));
    }

    @Test
    public void tapsActAndADragScrolls() throws Exception {
        Panel home = ui.topLayer();
        view.pointerPressed(88, 200);
        for (int y = 190; y >= 100; y -= 10) {
            view.pointerDragged(88, y);
            settle();
        }
        view.pointerReleased(88, 100);
        settle();
        assertTrue("dragged up 100 px", scroll(home) >= 90);
        Widget next = home.findChild((short) 8);
        assertTrue(next.getScreenY() < 220);
        int from = server.lines.size();
        tap(next);
        assertNotNull(server.await(from, "screen=2 (shown)", 5000));
        assertEquals("top 2", await(2));
        int layers = ui.layerStack.size;
        tap(ui.topLayer().findChild((short) 12));  // "Open a dialog"
        assertEquals("top 3", await(3));
        assertEquals(layers + 1, ui.layerStack.size);
        tap(ui.topLayer().findChild((short) 20));  // "Close" (CLOSE_DIALOG)
        assertEquals("back on the screen below", "top 2", await(2));
        assertEquals(layers, ui.layerStack.size);
    }

    /** A screen with an in-place digit field of at most 4 characters, and '#' bound to a SCROLL_DOWN item (no arguments). */
    static byte[] form() throws Exception {
        return form(8, 4, null, new short[]{0, 300, 176, 20, 0, 0});
    }

    /**
     * The same screen with the field's style, maximum length and range ({max, min}, for a number field), and the text
     * below it given as {x, y, w, h, options, [id,] action}.
     */
    static byte[] form(int style, int maxLength, short[] range, short[] below) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeInt(50);
        o.writeByte(1);                                           // message 70: screen 50, show
        short[] panel = {0, 0, 176, 100, 0, 0, 14};
        for (int i = 0; i < panel.length; i++)
            o.writeShort(panel[i]);                               // x y w h options action; scroll step
        o.write(new byte[]{0, 8, 0, 2});                          // splits, flags, 2 children
        o.writeByte(3);                                           // EditField id 7: focusable, in the given style
        short[] field = {8, 4, 160, 20, 1 | 256, 7, 0};
        for (int i = 0; i < field.length; i++)
            o.writeShort(field[i]);
        o.write(new byte[]{2, 3, 0, 0, 0, 0, 0});                 // colour, font, aligns, hot key, flags
        o.writeUTF("");
        o.writeByte(5);
        o.writeInt(style);
        o.writeInt(0);                                            // linked id, clear key
        o.writeUTF("");
        o.writeShort(maxLength);
        for (int i = 0; range != null && i < range.length; i++)
            o.writeShort(range[i]);
        o.writeByte(1);                                           // a text below (far below: the screen can scroll)
        for (int i = 0; i < below.length; i++)
            o.writeShort(below[i]);
        o.write(new byte[]{2, 3, 0, 0, 0, 0, 0});
        o.writeUTF("end");
        // '#' -> action 50 = type 20, DOWN -> action 51 = FOCUS_NEXT (10)
        o.write(new byte[]{0, 0, 0, 2, 0, 35, 0, 50, -1, -2, 0, 51, 0, 0, 2, 0, 50, 20, 0, 51, 10, 0, 0});
        short[] tail = {30, 0, 0, 0};
        for (int i = 0; i < tail.length; i++)
            o.writeShort(tail[i]);
        return bytes.toByteArray();
    }

    @Test
    public void keySettingsOfMessage63BlockMoveAndClearWithinTheMaximumLength() throws Exception {
        server.command("keys 49 -3 -4 -8");                      // block '1'; left, right, clear
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.canvas().getKeyHandler().getIntArray(1) != null;
            }
        }));
        pump.dispatchMessage(70, new ByteStream(form()));          // as the link delivers a server message
        await(50);
        Panel form = ui.topLayer();
        TextBlock field = (TextBlock) form.findChild((short) 7);
        press('2');
        press('1');
        press('3');
        assertEquals("23", field.getText());
        hold(CLEAR);
        assertEquals("", field.getText());
        press('4');
        press('5');
        press('6');
        press('7');
        hold(LEFT);                                               // the cursor leaves the end of the full field
        press('8');
        assertEquals("4567", field.getText());
        press('#');
        assertEquals("a server SCROLL_DOWN item scrolls", 14, scroll(form));
    }

    /** The value a field submits, after typing {@code digits} into it and moving the focus on to the text below. */
    static String leave(byte[] screen, String digits) throws Exception {
        pump.dispatchMessage(70, new ByteStream(screen));
        await(50);
        Widget field = ui.topLayer().findChild((short) 7);
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
        press(DOWN);
        assertEquals("the focus moves on", 8, focused());
        ObjectList values = new ObjectList();
        field.collectValues(values, null);
        return (String) values.get(0);
    }

    @Test
    public void leavingANumberFieldClampsItsNumberAndPadsAMaskedOne() throws Exception {
        short[] button = {0, 40, 176, 20, 1 | 256, 8, 0};         // focusable, id 8
        assertEquals("too many digits: the maximum", "500", leave(form(8 | 64, 12, new short[]{500, 0}, button), "99999999999"));
        home();
        assertEquals("masked, zero-padded", "005", leave(form(1 | 8 | 64 | 128, 3, new short[]{999, 0}, button), "5"));
    }
}
