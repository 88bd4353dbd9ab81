package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Connecting over the socket and over HTTP through MainMidlet against the stand-in, and the link's upkeep. */
public class ConnectTest {
    private StandIn server;

    private void serve(String... args) throws Exception {
        server = new StandIn(args);
    }

    /** The next line printed from `from` on that holds `text`, as an index past it; fails when none comes. */
    private int next(int from, String text, long millis) throws Exception {
        String line = server.await(from, text, millis);
        assertNotNull("stand-in printed " + text, line);
        return server.lines.indexOf(line) + 1;
    }

    private static long sessionId() throws Exception {
        return ((Long) Emulator.get(Emulator.canvas(), "sessionId")).longValue();
    }

    /** Waits for 53: a session id other than none and `old`. */
    private static long awaitSession(final long old) throws Exception {
        assertTrue("53 received: in session", Emulator.waitFor(20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return sessionId() != 0 && sessionId() != old;
            }
        }));
        return sessionId();
    }

    @After
    public void stop() throws Exception {
        if (Emulator.midlet != null)
            MIDletBridge.getMIDletAccess(Emulator.midlet).destroyApp(true);
        Emulator.midlet = null;
        if (server != null)
            server.stop();
    }

    @Test
    public void socketSearchesThenKeepsTheTransportAndHandshakesAtOnceNextTime() throws Exception {
        File home = new File(System.getProperty("java.io.tmpdir"), "ConnectTest-" + System.currentTimeMillis());
        System.setProperty("user.home", home.getPath());
        serve();
        MainMidlet first = Emulator.start("--rms", "file");
        int at = next(0, "== socket connected", 20000);
        assertTrue("a search probe", server.await(at, "<- 66 PROBE", 10000).indexOf("nonce=0") < 0);
        at = next(at, "-> 64 PROBE_OK", 5000);
        next(at, "<- 1 HANDSHAKE", 5000);
        awaitSession(0);
        assertTrue(Emulator.canvas().getConnection() instanceof HttpSession);
        PropertyStore kept = (PropertyStore) Emulator.get(Emulator.canvas(), "recordStore");
        assertEquals("", kept.getString(2));
        assertNotNull(kept.getString(1));
        assertEquals("socket kept", 0, kept.getLong(4).longValue() & 65536);

        final Thread storage = (Thread) Emulator.get(Emulator.canvas(), "storageWorker");
        MIDletBridge.getMIDletAccess(first).destroyApp(true);
        at = next(at, "== socket closed", 5000);
        assertTrue("record store closed", Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return !storage.isAlive();
            }
        }));
        MainMidlet second = Emulator.start("--rms", "file");
        assertNotSame(first, second);
        at = next(at, "== socket connected", 20000);
        assertTrue("handshake first", server.await(at, "<- ", 10000).indexOf("<- 1 HANDSHAKE") >= 0);
        awaitSession(0);
    }

    @Test
    public void httpWhenTheSocketIsClosedWithLongAndShortPolls() throws Exception {
        serve("--no-socket");
        Emulator.start("--rms", "memory");
        int at = next(0, "== POST", 30000);
        at = next(at, "<- 66 PROBE", 5000);
        next(at, "<- 1 HANDSHAKE", 10000);
        awaitSession(0);
        final HttpConnection http = (HttpConnection) Emulator.canvas().getConnection();
        at = next(at, "<- 32 POLL", 10000);      // idle: a long poll the stand-in holds

        server.command("status 8");              // 28, bit 8: one worker, short "p/" polls answered at once
        at = next(at, "-> 28 STATUS", 5000);
        at = next(at, "== POST /p/", 5000);
        next(at, "== POST /p/", 5000);

        final Object worker = Emulator.get(http, "workerA");
        server.command("status 2");              // bit 2: the link closes, and the client opens it again
        assertTrue("reopened", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Object now = Emulator.get(http, "workerA");
                return now != null && now != worker && http.isConnected();
            }
        }));
        assertTrue(Emulator.canvas().getConnection() == http);
    }

    @Test
    public void serverGoneMidSessionBacksOffAndResumesWhenItIsBack() throws Exception {
        serve();
        Emulator.start("--rms", "memory");
        long old = awaitSession(0);
        final GameCanvas canvas = Emulator.canvas();
        server.stop();
        assertTrue("back-off armed", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.get(canvas, "retryScheduled")).booleanValue();
            }
        }));
        serve();
        // the user submits during the back-off: the client connects at once instead of waiting
        ((EventPump) Emulator.get(canvas, "taskRunner")).postRunnable(new Runnable() {
            public void run() {
                canvas.sendBatch(1, 1000, 2000, 0, new ObjectList(), new IntList());
            }
        });
        int at = next(0, "== socket connected", 10000);
        at = next(at, "<- 39 RESEND", 5000);     // it resumes its session; this server does not know it,
        at = next(at, "-> 41 REHANDSHAKE", 5000);
        next(at, "<- 1 HANDSHAKE", 5000);        // so it handshakes again
        awaitSession(old);
    }

    @Test
    public void linkUpkeepOverTheSocket() throws Exception {
        serve();
        Emulator.start("--rms", "memory");
        awaitSession(0);
        int at = server.lines.size();
        server.command("ping");                  // 65 -> 64
        at = next(at, "<- 64 PONG", 5000);
        server.command("nested");                // 45 holding a 65 -> 64
        at = next(at, "<- 64 PONG", 5000);

        server.command("sleep 2");               // 57 -> 58, the link pauses that long and comes back
        at = next(at, "<- 58 SLEEP_ACK", 5000);
        long paused = System.currentTimeMillis();
        at = next(at, "== socket closed", 5000);
        at = next(at, "== socket connected", 10000);
        assertTrue("paused 2 s", System.currentTimeMillis() - paused >= 1800);
        at = next(at, "<- 56 LATENCY", 5000);

        server.command("keepalive 1");           // a screen whose keep-alive is 1 s: an idle socket sends 66 each second
        at = next(at, "(keep-alive)", 5000);
        long first = System.currentTimeMillis();
        next(at, "(keep-alive)", 5000);
        assertTrue("about 1 s apart", System.currentTimeMillis() - first >= 700);
    }
}
