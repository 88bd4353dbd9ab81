package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen canvas: shows DisplayController's frame and hands keys, pointer,
 * visibility, menu commands and text input to the event pump.
 */
public final class ScreenView extends Canvas implements Connection, CommandListener {
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 1);

    private final Connection listener;
    private final Connection input;
    private final Display display;
    private DisplayController view;
    private Command[] commands = new Command[0];
    private TextListener target;
    private byte[] imageData;
    private Image image;

    public ScreenView(Connection listener, Connection logger, Connection owner, Display display, Connection input) {
        this.listener = listener;
        this.input = input;
        this.display = display;
        setFullScreenMode(true);
        setCommandListener(this);
        display.setCurrent(this);
    }

    public final void attachView(DisplayController view) {
        this.view = view;
    }

    protected final void paint(Graphics g) {
        int[] frame = view == null ? null : view.frameBuffer;
        if (frame != null) {
            int w = view.renderer.width;
            g.drawRGB(frame, 0, w, 0, 0, w, view.frameOffset / w, false);
        }
    }

    // Shows the current frame at once.
    public final void flush() {
        repaint();
        serviceRepaints();
    }

    public final void setMenu(String[] labels, byte[] types) {
        for (int i = 0; i < commands.length; i++) {
            removeCommand(commands[i]);
        }
        commands = new Command[labels == null ? 0 : labels.length];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new Command(labels[i], types[i] == 0 ? Command.SCREEN : types[i], i);
            addCommand(commands[i]);
        }
    }

    public final void promptInput(String text, String title, TextListener l, boolean password, int maxLen) {
        TextBox box = new TextBox(title, text, maxLen, password ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(this);
        target = l;
        display.setCurrent(box);
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == this) {
            input.menuCommand(c.getPriority());
        } else {
            if (c == OK) {
                input.deliverText(target, ((TextBox) d).getString());
            }
            display.setCurrent(this);
        }
    }

    // Platform decode of an encoded image of the given length; copies rows [y0, y0+rows) from x0, w wide.
    public final boolean decodeRows(byte[] data, int length, int w, int x0, int y0, int rows, int[] out) {
        if (data != imageData) {
            image = null;
            image = Image.createImage(data, 0, length);
            imageData = data;
        }
        image.getRGB(out, 0, w, x0, y0, w, rows);
        return true;
    }

    public final void releaseMemory() {
        image = null;
        imageData = null;
        System.gc();
    }

    public final void keyPressed(int keyCode) {
        input.keyPressed(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        input.keyRepeated(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.clearPressed();
    }

    public final void pointerPressed(int x, int y) {
        input.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        input.pointerDragged(x, y);
    }

    public final void pointerReleased(int x, int y) {
        input.pointerReleased(x, y);
    }

    public final void showNotify() {
        listener.showNotify();
        listener.setAnimating(true);
    }

    public final void hideNotify() {
        listener.hideNotify();
        listener.setAnimating(false);
    }

    // A new size: a shown screen redraws, and DisplayController lays out again.
    protected final void sizeChanged(int w, int h) {
        listener.setAnimating(isShown());
    }
}
