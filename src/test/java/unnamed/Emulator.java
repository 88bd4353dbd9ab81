package unnamed;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator's headless mode, as the host does, and reads the client's state. */
final class Emulator {
    static MainMidlet midlet;

    static MainMidlet start(String... args) throws Exception {
        String[] all = new String[args.length + 5];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "--appclassloader";
        all[args.length + 1] = "system";
        all[args.length + 2] = "unnamed.MainMidlet";
        // the MIDlet's properties (MIDlet-Version) from the JAD that the build writes beside classes/
        all[args.length + 3] = "--propertiesjad";
        all[args.length + 4] = new File(MainMidlet.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent() + "/program.jad";
        Headless.main(all);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m instanceof MainMidlet && get(m, "controller") != null)
                return midlet = (MainMidlet) m;
        }
        throw new AssertionError("MainMidlet did not start");
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static GameCanvas canvas() throws Exception {
        return (GameCanvas) get(midlet, "controller");
    }

    static DisplayController display() throws Exception {
        return (DisplayController) get(canvas(), "uiManager");
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until screen {@code id} is on top. */
    static boolean waitTop(final int id, long millis) throws Exception {
        return waitFor(millis, new Condition() {
            public boolean holds() throws Exception {
                return display().topId() == id;
            }
        });
    }

    /** A key pressed and released on the MIDlet's canvas, as the host hands it on. */
    static void key(int code) throws Exception {
        ScreenView view = (ScreenView) get(canvas(), "surface");
        view.keyPressed(code);
        view.keyReleased(code);
    }

    static boolean waitFor(long millis, Condition c) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            if (c.holds())
                return true;
        return c.holds();
    }
}
