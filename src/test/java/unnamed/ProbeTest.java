package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** The device probes, the image benchmark and the telemetry, through MainMidlet on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProbeTest {
    static StandIn server;
    static GameCanvas g;
    static EventPump pump;
    static long startedAt;

    @BeforeClass
    public static void start() throws Exception {
        server = new StandIn();
        startedAt = System.currentTimeMillis();
        Emulator.start("--rms", "memory");
        assertNotNull(server.await(0, "screen=1 show", 20000));
        g = Emulator.canvas();
        pump = (EventPump) Emulator.get(g, "taskRunner");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Types `command` on the stand-in's console and returns the first line with `reply` it prints after. */
    static String ask(String command, String reply) throws Exception {
        int from = server.lines.size();
        server.command(command);
        String line = server.await(from, reply, 10000);
        assertNotNull(reply, line);
        return line;
    }

    static long[] numbers(String line, String regex) {
        Matcher m = Pattern.compile(regex).matcher(line);
        assertTrue(line, m.find());
        long[] n = new long[m.groupCount()];
        for (int i = 0; i < n.length; i++)
            n[i] = Long.parseLong(m.group(i + 1));
        return n;
    }

    @Test
    public void a_probesAnswerClassesPropertiesAndPointerSupport() throws Exception {
        assertTrue(ask("classes javax.microedition.lcdui.Canvas no.such.Type", "<- 5 CLASSES")
                .endsWith("[javax.microedition.lcdui.Canvas=true, no.such.Type=false]"));
        assertTrue(ask("props MIDlet-Name no.such.key", "<- 6 APP_PROPERTIES")
                .endsWith("[MIDlet-Name=\"Program\", no.such.key=false]"));
        int from = server.lines.size();
        pump.postRunnable(new Runnable() {
            public void run() {
                g.handleRequest((byte) 27, new ByteStream(0)); // the HAS_POINTER_EVENTS item
            }
        });
        assertTrue(server.await(from, "<- 46 POINTER", 5000)
                .endsWith("request=27 hasPointerEvents=" + DeviceFactory.getDevice().hasPointerEvents()));
    }

    @Test
    public void b_benchmarkTimesTheDecodersAndGarbageCollection() throws Exception {
        int from = server.lines.size();
        String line = ask("bench 3", "<- 26 BENCHMARK");
        // no -1 (a failed test), and both decoders ran without an error logged (90 decoder, 112 benchmark)
        long[] t = numbers(line, "tests=12 rendered=true renderMs=(\\d+) decodeMs=(\\d+) zero=0 gcMs=(\\d+)$");
        assertTrue(line, t[0] < 5000 && t[1] < 5000 && t[2] < 5000);
        assertNull(server.await(from, "code=90 ", 0));
        assertNull(server.await(from, "code=112 ", 0));
    }

    @Test
    public void c_telemetrySendsLogLinesAndActivityTimes() throws Exception {
        assertTrue(ask("action 7", "<- 4 LOG").endsWith("level=3 code=116 msg=\",7\""));
        long before = System.currentTimeMillis();
        ((ScreenView) Emulator.get(g, "surface")).showNotify();
        long[] t = numbers(ask("latency", "<- 56 LATENCY"), "sinceInput=(\\d+)ms sinceHidden=(\\d+)ms sinceShown=(\\d+)ms");
        long now = System.currentTimeMillis();
        assertTrue("no input, never hidden: both since the start", t[1] == t[0] && t[0] <= now - startedAt);
        assertTrue("shown just now", t[2] <= now - before && t[2] < t[0]);
    }

    @Test
    public void d_repeatedLinesFoldIntoOneWithTheirCount() throws Exception {
        int from = server.lines.size();
        for (int i = 0; i < 4; i++)
            pump.logMessage((short) 2, (short) 201, "same");
        pump.logMessage((short) 2, (short) 202, "other");
        assertNotNull(server.await(from, "code=202 msg=\"other\"", 5000));
        assertEquals(2, count(from, "code=201 "));
        assertNotNull(server.await(from, "code=201 msg=\"same\"", 0));
        assertNotNull(server.await(from, "code=201 msg=\"(3 times)same\"", 0));
        // at 100 repeats the count goes out and the line starts again
        from = server.lines.size();
        for (int i = 0; i < 102; i++)
            pump.logMessage((short) 2, (short) 203, "many");
        assertNotNull(server.await(from, "code=203 msg=\"(100 times)many\"", 5000));
        assertEquals(2, count(from, "code=203 msg=\"many\""));
    }

    static int count(int from, String text) {
        int n = 0;
        for (int i = from; i < server.lines.size(); i++)
            if (((String) server.lines.elementAt(i)).indexOf(text) >= 0)
                n++;
        return n;
    }

    @Test
    public void e_offlineTheFirstTenLinesWaitAndGoMarked() throws Exception {
        server.stop();
        assertTrue(Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return !GameCanvas.connectionOf(g).isActive();
            }
        }));
        for (int i = 0; i < 12; i++)
            pump.logMessage((short) 2, (short) 204, "q" + i);
        server = new StandIn();
        // something to send wakes the link at once instead of after the retry delay
        pump.postRunnable(new Runnable() {
            public void run() {
                ByteStream remote = new ByteStream(4);
                remote.writeInt(5);
                remote.flip();
                g.handleRequest((byte) 17, remote);
            }
        });
        assertNotNull(server.await(0, "code=204 msg=\"q0 (OFFLINE)\"", 20000));
        Thread.sleep(500);
        assertEquals("ten lines kept", 10, count(0, " (OFFLINE)\""));
        assertNull(server.await(0, "q11", 0));
    }
}
