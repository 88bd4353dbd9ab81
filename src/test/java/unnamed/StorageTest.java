package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Settings and kept resources in a file record store (under a temporary home), across a restart of the MIDlet
 * in the same MicroEmulator (as File > Close MIDlet, then Start: the store stays, the MIDlet is a new instance); uploads.
 */
public class StorageTest {
    static final int DOWN = -2, FIRE = -5;
    static StandIn server;

    static GlyphMap kept() throws Exception {
        return (GlyphMap) Emulator.get(cache(), "records");
    }

    static ResourceCache cache() throws Exception {
        return (ResourceCache) Emulator.get(Emulator.canvas(), "pageManager");
    }

    static PropertyStore settings() throws Exception {
        return (PropertyStore) Emulator.get(Emulator.canvas(), "recordStore");
    }

    static void mainShown() throws Exception {
        assertTrue("main screen shown", Emulator.waitTop(1, 20000));
    }

    @BeforeClass
    public static void startStoreAndRestart() throws Exception {
        File home = File.createTempFile("home-", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        server = new StandIn();
        Emulator.start("--rms", "file");
        mainShown();
        assertTrue("the home (screen 9) received first", Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return cache().findLayer(9, false) != null;
            }
        }));
        final DisplayController d = Emulator.display();
        ((EventPump) Emulator.get(Emulator.canvas(), "taskRunner")).postRunnable(new Runnable() {
            public void run() {
                d.returnHome();                  // what the client shows while it waits: resources are stored meanwhile
            }
        });
        assertTrue("the fonts received are kept", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return kept().containsKey(3) && kept().containsKey(4) && kept().containsKey(5);
            }
        }));
        server.command("set 40 str kept across restarts");
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return "kept across restarts".equals(settings().getString(40));
            }
        }));

        // Close the MIDlet as MicroEmulator does, let it finish (exit screen for the server's delay, then quit)
        final MainMidlet first = Emulator.midlet;
        final EventPump pump = (EventPump) Emulator.get(Emulator.canvas(), "taskRunner");
        MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext());
        assertTrue("the first instance ends", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() {
                return !pump.running;
            }
        }));
        server.stop();

        // Start anew with no server (a silent socket), so that the fonts can only come from the store, and the
        // handshake sent when the link is tried again (after the silent socket closes) goes to a stand-in that knows none
        ServerSocket silent = new ServerSocket(17070, 5, InetAddress.getByName("127.0.0.1"));
        Emulator.start("--rms", "file");
        assertTrue(Emulator.midlet != first);
        silent.setSoTimeout(20000);
        Socket link = silent.accept();
        silent.close();
        assertTrue("kept fonts loaded back", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return cache().fonts.get(3) != null && cache().fonts.get(4) != null && cache().fonts.get(5) != null;
            }
        }));
        server = new StandIn();
        link.close();
        mainShown();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static void press(int key) throws Exception {
        Emulator.key(key);
        Thread.sleep(200);
    }

    @Test
    public void settingSentWith54SurvivesARestartAndIsSentBackBy43() throws Exception {
        assertEquals("kept across restarts", settings().getString(40));
        int from = server.lines.size();
        server.command("action 2");
        String back = server.await(from, "<- 54 SETTINGS", 5000);
        assertNotNull("43 action 2 answers with 54", back);
        assertTrue(back, back.indexOf("40=\"kept across restarts\"") > 0 && back.indexOf("10=1") > 0);
    }

    @Test
    public void fontKeptBeforeIsListedInTheHandshakeNotResentAndDraws() throws Exception {
        String handshake = server.await(0, "<- 1 HANDSHAKE", 1000);
        assertTrue(handshake, handshake.indexOf("fonts=[5, 4, 3, 2, 1]") > 0);
        assertNotNull(server.await(0, "font 3 held by the client, not sent", 1000));
        assertNull("not sent, not asked for", server.await(0, "FONT", 500));
        final DisplayController d = Emulator.display();
        assertTrue("home text drawn in the kept font", Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return StartTest.textPixels(d) > 500;
            }
        }));
    }

    @Test
    public void storageBenchmarkSendsItsResult() throws Exception {
        int from = server.lines.size();
        server.command("action 1");
        String result = server.await(from, "<- 74 STORAGE_BENCHMARK", 10000);
        assertNotNull(result);
        assertTrue(result, result.indexOf("values=[6000, 6000, ") > 0 && result.indexOf(", 3, 3, ") > 0);
    }

    @Test
    public void uploadOfAKeptImageArrivesWholeAndACancelSends61() throws Exception {
        int from = server.lines.size();
        server.command("upload 1 2 512");
        assertTrue(Emulator.waitTop(5, 5000));
        press(FIRE);
        assertNotNull("59 opens the upload", server.await(from, "<- 59 UPLOAD_OPEN", 5000));
        assertNotNull(server.await(from, "(1024/", 5000));
        assertNull("no more than granted", server.await(from, "(1536/", 500));
        server.command("grant 1 3 1000");
        String whole = server.await(from, "COMPLETE", 5000);
        assertTrue(whole, whole.indexOf("(= image 100 as sent)") > 0);
        assertTrue(((ChannelRouter) Emulator.get(Emulator.canvas(), "dispatcher")).active.keys().length == 0);

        from = server.lines.size();
        press(FIRE);
        assertNotNull(server.await(from, "<- 59 UPLOAD_OPEN", 5000));
        press(DOWN);
        press(FIRE);
        assertNotNull("cancel sends 61", server.await(from, "<- 61 UPLOAD_CANCEL", 5000));
        assertNull(server.await(from, "COMPLETE", 300));
    }
}
