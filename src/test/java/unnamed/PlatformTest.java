package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/** Links and calls, exit, the upgrade prompt and a screen resize, through MainMidlet on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {
    static StandIn server;
    /** The URLs MicroEmulator was asked to handle (platformRequest reports each as a message). */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandIn();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.indexOf("following URL: ") >= 0)
                    requests.addElement(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Each test has a MainMidlet of its own with a session and the home screen (an exit ends the last one). */
    @Before
    public void start() throws Exception {
        int from = server.lines.size();
        Emulator.start("--rms", "memory");
        assertNotNull(server.await(from, "screen=1 show", 20000));
        assertTrue(Emulator.waitTop(1, 5000));
    }

    static boolean destroyed() throws Exception {
        return ((Boolean) Emulator.get(Emulator.midlet, "destroyed")).booleanValue();
    }

    static long setting5() throws Exception {
        Long v = ((PropertyStore) Emulator.get(Emulator.canvas(), "recordStore")).getLong(5);
        return v == null ? 0 : v.longValue();
    }

    static void onEventThread(Runnable r) throws Exception {
        ((EventPump) Emulator.get(Emulator.canvas(), "taskRunner")).postRunnable(r);
    }

    static boolean requested(final String url) throws Exception {
        return Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return requests.contains(url);
            }
        });
    }

    @Test
    public void a_linkAndCallGoToThePlatformAndSetSetting5() throws Exception {
        server.command("url http://127.0.0.1:17080/page");
        assertTrue(requested("http://127.0.0.1:17080/page"));
        // MicroEmulator's platformRequest answers false (no need to exit): the URL bits 2-3 say so (8)
        assertTrue(Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return setting5() == 8;
            }
        }));
        server.command("call 5551234");
        assertTrue(requested("tel:5551234"));
        assertTrue("call bits 0-1 (2) join the URL bits", Emulator.waitFor(2000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return setting5() == 10;
            }
        }));
        assertTrue("neither asked to exit", !destroyed());
    }

    @Test
    public void b_exitFromTheMessageDialogSendsCloseAndQuitsAtOnce() throws Exception {
        final DisplayController d = Emulator.display();
        onEventThread(new Runnable() {
            public void run() {
                d.showMessage("Network access was not allowed", null); // no help URL: "Press * to exit" (item opcode 1)
            }
        });
        assertTrue(Emulator.waitTop(98, 2000));
        int from = server.lines.size();
        ((ScreenView) Emulator.get(Emulator.canvas(), "surface")).keyPressed('*');
        assertNotNull(server.await(from, "<- 10 CLOSE", 5000));
        assertTrue("quit without the exit screen", Emulator.waitFor(1000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return destroyed();
            }
        }));
    }

    @Test
    public void c_upgradePromptDownloadsThenExitsAfterTheExitScreen() throws Exception {
        final DisplayController d = Emulator.display();
        int from = server.lines.size();
        server.command("upgrade http://127.0.0.1:17080/new.jad");
        assertNotNull("the link closes for the prompt", server.await(from, "<- 10 CLOSE", 5000));
        assertTrue(Emulator.waitTop(102, 2000));
        ((ScreenView) Emulator.get(Emulator.canvas(), "surface")).keyPressed(-6); // Download, the left soft key
        assertTrue(requested("http://127.0.0.1:17080/new.jad"));
        assertTrue("exit screen of message 52", Emulator.waitTop(d.exitScreenId, 2000));
        long shown = System.currentTimeMillis();
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return destroyed();
            }
        }));
        assertTrue("quits after the delay of message 53 (1500 ms)", System.currentTimeMillis() - shown > 1200);
    }

    @Test
    public void d_resizeSendsTheNewSizeAndTheServerLaysOutAgain() throws Exception {
        final DisplayController d = Emulator.display();
        server.command("screen 2 show");
        assertTrue(Emulator.waitTop(2, 3000));
        final Panel before = d.topLayer();
        int from = server.lines.size();
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 160, 150));
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.sizeChanged();
        String resize = server.await(from, "<- 51 RESIZE", 5000);
        assertTrue(resize, resize.indexOf("size=160x150 layer 2=[]") > 0);
        assertTrue("screen 2 again, laid out for 160x150", Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() {
                return d.topId() == 2 && d.topLayer() != before && d.renderer.width == 160 && d.renderer.height == 150;
            }
        }));
    }
}
