// StandInServer: a STAND-IN for the client's server, NOT the real server (which cannot be had).
// It speaks the client's own framing on 127.0.0.1 (socket 17070, HTTP 17080) so the MIDlet can be run and tried.
// Run from the project root: java stubs/StandInServer.java [--socket-port N] [--http-port N] [--no-socket]
// Type `help` on its console for the messages it can send. Formats: README.md.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class StandInServer {
    static final Object LOCK = new Object();
    static final Map<Long, Session> sessions = new HashMap<>();
    static final Random rnd = new Random();
    static Session current;
    static final int MAIN = 1, SECOND = 2, DIALOG = 3, RESULT = 4, UPLOAD = 5, CONNECTING = 6, OFFLINE = 7, EXITSCR = 8, HOME = 9;
    static final int IMAGE_ID = 100;
    static int socketPort = 17070, httpPort = 17080, keepAlive = 30;
    static final int FONT = 3;                      // its own fonts: 3 regular, 4 bold, 5 bold (the bold of 4); 1, 2 are built in
    static byte[][] fonts = new byte[6][];          // BitmapFont.read bytes by font id (version = id)
    static FontMetrics[] metrics = new FontMetrics[6];
    static byte[] imageBlob;                        // CacheEntry blob (see makeImage)
    static int fontHeight;

    // ---------------------------------------------------------------- sessions and framing

    static final class Out {                        // one server frame: [u16 L][u8 type][i32 ack<<16|seq][payload]
        final int type, seq; final byte[] payload; int ack = -1;
        Out(int type, int seq, byte[] payload) { this.type = type; this.seq = seq; this.payload = payload; }
        byte[] bytes(int sessionAck) {
            int a = ack >= 0 ? ack : sessionAck;
            ByteBuffer b = ByteBuffer.allocate(7 + payload.length);
            b.putShort((short) (5 + payload.length)).put((byte) type).putInt(a << 16 | seq).put(payload);
            return b.array();
        }
    }

    static final class Link {                       // a socket connection
        final Socket sock; final OutputStream out;
        Link(Socket s) throws IOException { sock = s; out = new BufferedOutputStream(s.getOutputStream()); }
        void write(byte[] b) throws IOException { out.write(b); out.flush(); }
    }

    static final class Ctx {                        // what one socket / one HTTP request carries
        final Link link; final List<Out> direct = new ArrayList<>(); Session session; boolean unknown;
        Ctx(Link link) { this.link = link; }
        void reply(Out o, String desc) {
            log("-> " + o.type + " " + name(o.type, false) + " seq=0 ack=" + o.ack + " " + desc);
            if (link == null) { direct.add(o); return; }
            try { link.write(o.bytes(0)); } catch (IOException e) { log("   write failed: " + e); }
        }
    }

    static final class Upload { int total; ByteArrayOutputStream data = new ByteArrayOutputStream(); }

    static final class Session {
        long id, clientId; int w = 176, h = 208, outSeq, inSeq; boolean needAck;
        Link link;
        final TreeMap<Integer, byte[]> early = new TreeMap<>();   // client frames ahead of a gap
        final List<Out> window = new ArrayList<>();               // numbered frames not yet acked
        final List<Out> outbox = new ArrayList<>();               // frames waiting for an HTTP response
        final Set<Integer> fontsHeld = new HashSet<>();
        final Map<Integer, byte[]> screens = new HashMap<>();
        final Map<Integer, Upload> uploads = new HashMap<>();
    }

    static void send(Session s, int type, byte[] payload, boolean numbered, String desc) {
        synchronized (LOCK) {
            int seq = 0;
            if (numbered) { seq = s.outSeq = s.outSeq >= 62000 ? 1 : s.outSeq + 1; }
            Out o = new Out(type, seq, payload);
            if (numbered) s.window.add(o);
            log("-> " + type + " " + name(type, false) + " seq=" + seq + " ack=" + s.inSeq + " " + desc);
            deliver(s, o);
        }
    }

    static void deliver(Session s, Out o) {
        if (s.link != null) {
            try { s.link.write(o.bytes(s.inSeq)); s.needAck = false; return; }
            catch (IOException e) { log("   socket write failed (" + e.getMessage() + "), queued"); s.link = null; }
        }
        if (!s.outbox.contains(o)) s.outbox.add(o);
        LOCK.notifyAll();
    }

    static void bind(Session s, Ctx c) {
        c.session = s; current = s;
        if (c.link != null && s.link != c.link) {
            s.link = c.link;
            List<Out> q = new ArrayList<>(s.outbox); s.outbox.clear();
            for (Out o : q) deliver(s, o);
        } else if (c.link == null) s.link = null;
    }

    /** One client frame: [type][i64 session][i32 ack<<16|seq][payload]; type 1 has a longer fixed header. */
    static void onFrame(Ctx c, byte[] f) {
        R r = new R(f);
        int type = r.u8();
        long sid; int pid;
        if (type == 1) { r.pos = 27; sid = r.i64(); pid = r.i32(); } else { sid = r.i64(); pid = r.i32(); }
        int seq = pid & 0xffff, ack = pid >>> 16;
        String head = "<- " + type + " " + name(type, true) + " seq=" + seq + " ack=" + ack;
        if (type == 66 && f.length >= 17 && new R(f).at(13).i32() != 0) {      // search probe (a keep-alive has nonce 0)
            log(head + " session=" + sid + " nonce=" + new R(f).at(13).i32());
            Out o = new Out(64, 0, new byte[0]); o.ack = seq;
            c.reply(o, "(probe answered)");
            return;
        }
        if (type == 1) { handshake(c, r, head, seq); return; }
        Session s = sessions.get(sid);
        if (s == null) {
            log(head + " session=" + sid + (sid == 0 ? " (no session yet, ignored)" : " UNKNOWN session"));
            if (sid != 0 && !c.unknown) {
                c.unknown = true;
                if (c.link != null) {                                           // socket: ask for a new handshake
                    Out o = new Out(41, 0, new W().b(1).l(sid).toByteArray()); o.ack = 0;
                    c.reply(o, "mode=1 session=" + sid + " (unknown session: handshake again)");
                }
            }
            return;
        }
        bind(s, c);
        for (Iterator<Out> it = s.window.iterator(); it.hasNext(); ) if (it.next().seq <= ack) it.remove();
        if (seq != 0) {
            if (seq <= s.inSeq) { log(head + " (duplicate, dropped)"); return; }
            if (seq > s.inSeq + 1) { s.early.put(seq, f); log(head + " (ahead of a gap, held)"); return; }
            s.inSeq = seq; s.needAck = true;
        }
        try { handle(s, c, type, r, head); } catch (RuntimeException e) { log(head + " PARSE ERROR " + e + " bytes=" + hex(f)); }
        byte[] next = s.early.remove(s.inSeq + 1);
        if (next != null) onFrame(c, next);
    }

    static void handshake(Ctx c, R r, String head, int seq) {
        r.pos = 1;
        int version = r.i32(); long clientId = r.i64(), install = r.i64(); int channel = r.i32(); short product = r.i16();
        r.i64(); r.i32();
        Session s = new Session();
        do s.id = rnd.nextLong() & Long.MAX_VALUE; while (s.id == 0 || sessions.containsKey(s.id));
        s.clientId = clientId > 0 ? clientId : 1000 + rnd.nextInt(9000);
        s.inSeq = seq; s.needAck = true;
        s.w = r.i16(); s.h = r.i16();
        long free = r.i64(), peak = r.i64(); r.u8();
        int flags = r.u8(), sigid = r.u8(), nonce = r.i32(), nf = r.i16();
        List<Integer> fl = new ArrayList<>();
        for (int i = 0; i < nf; i++) fl.add(r.i32());
        r.i32(); r.i32(); long time = r.i64();
        String gw = r.u8() == 1 ? r.str() + ":" + r.i16() : "-";
        String name = r.str(); int k33 = r.u8();
        log(head + " v=" + version + " client=" + clientId + " install=" + install + " channel=" + channel + " product=" + product
                + " screen=" + s.w + "x" + s.h + " free=" + free + " peak=" + peak + " flags=" + flags + " sigid=" + sigid
                + " nonce=" + nonce + " fonts=" + fl + " time=" + time + " httpGw=" + gw + " name=\"" + name + "\" k33=" + k33);
        s.fontsHeld.addAll(fl);
        sessions.put(s.id, s);
        bind(s, c);
        send(s, 53, new W().l(s.id).b(4).l(s.clientId).s(1500).b(0).toByteArray(), true,
                "session=" + s.id + " client=" + s.clientId + " exitDelay=1500 drag=0");
        startSession(s);
    }

    static void startSession(Session s) {
        send(s, 52, new W().i(HOME).i(CONNECTING).i(OFFLINE).i(EXITSCR).toByteArray(), true,
                "home=" + HOME + " connecting=" + CONNECTING + " offline=" + OFFLINE + " exit=" + EXITSCR);
        int[][] pal = {{1, 0xFF102040}, {2, 0xFFFFFFFF}, {3, 0xFFFFD040}, {4, 0xFF305080}, {5, 0xFF3C8CDC},
                {6, 0xFFF0F0F0}, {7, 0xFF2A5A8A}, {8, 0xFF000000}, {9, 0xFFFFF0A0}};
        W p = new W().b(pal.length);
        for (int[] e : pal) p.b(e[0]).i(e[1]);
        send(s, 16, p.toByteArray(), true, "palette of " + pal.length);
        for (int id = FONT; id <= FONT + 2; id++) {
            if (s.fontsHeld.contains(id)) log("   font " + id + " held by the client, not sent");
            else sendFont(s, id);
        }
        sendImage(s);
        buildScreens(s);
        sendScreen(s, MAIN, true);
        for (int id : new int[]{HOME, SECOND, DIALOG, CONNECTING, OFFLINE, EXITSCR}) sendScreen(s, id, false);
    }

    static void sendFont(Session s, int id) {
        send(s, 71, new W().s(id).raw(fonts[id]).toByteArray(), true, "font=" + id + " height=" + fontHeight + " bytes=" + fonts[id].length);
    }

    static void sendImage(Session s) {
        send(s, 72, new W().i(IMAGE_ID).raw(imageBlob).toByteArray(), true, "image=" + IMAGE_ID + " blob=" + imageBlob.length + " bytes");
    }

    static void sendScreen(Session s, int id, boolean show) {
        byte[] panel = s.screens.get(id);
        send(s, 70, new W().i(id).b(show ? 1 : 0).raw(panel).toByteArray(), true,
                "screen=" + id + (show ? " show" : "") + " bytes=" + panel.length);
    }

    // ---------------------------------------------------------------- client messages

    static void handle(Session s, Ctx c, int type, R r, String head) {
        String d;
        switch (type) {
            case 2: {
                int layer = r.i32(), cmd = r.i32(), submit = r.i32(); short focus = r.i16(); int n = r.i16();
                List<String> vals = new ArrayList<>(); StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    int t = r.u8(); String v = r.str(); vals.add(v);
                    sb.append(i == 0 ? "" : ", ").append(t).append(":\"").append(v).append('"');
                }
                log(head + " layer=" + layer + " command=" + cmd + " submit=" + submit + " focused=" + focus + " fields=[" + sb + "]");
                s.screens.put(RESULT, resultScreen(s, vals));
                sendScreen(s, RESULT, true);
                return;
            }
            case 4: d = "level=" + r.i16() + " code=" + r.i16() + " msg=\"" + r.str() + "\""; break;
            case 5: case 6: {
                int n = r.i16(); StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    String k = r.str(); boolean ok = r.u8() != 0;
                    sb.append(i == 0 ? "" : ", ").append(k).append('=').append(type == 6 && ok ? "\"" + r.str() + "\"" : ok);
                }
                d = "[" + sb + "]"; break;
            }
            case 7: d = "screen=" + r.i32() + " (shown)"; break;
            case 10: d = "(client closes)"; break;
            case 26: {
                int t = r.i16(); d = "tests=" + t;
                if ((t & 4) != 0) d += " rendered=" + (r.u8() != 0) + " renderMs=" + r.i32() + " decodeMs=" + r.i32();
                if ((t & 8) != 0) d += " zero=" + r.i64() + " gcMs=" + r.i64();
                break;
            }
            case 32: d = ""; break;
            case 33: d = "value=" + r.i32(); break;
            case 39: {
                log(head + " -> resending " + s.window.size() + " unacked frame(s)");
                for (Out o : s.window) deliver(s, o);
                return;
            }
            case 46: d = "request=" + r.u8() + " hasPointerEvents=" + (r.u8() != 0); break;
            case 51: {
                s.w = r.i16(); s.h = r.i16(); int n = r.i16(); StringBuilder sb = new StringBuilder(); List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    ids.add(r.i32());
                    sb.append(" layer ").append(ids.get(i)).append('=');
                    int k = r.i16(); List<String> t = new ArrayList<>();
                    for (int j = 0; j < k; j++) t.add('"' + r.str() + '"');
                    sb.append(t);
                }
                log(head + " size=" + s.w + "x" + s.h + sb);
                buildScreens(s);                                        // laid out again for the new size: the home and the main
                for (int id : new int[]{HOME, MAIN}) if (!ids.contains(id)) sendScreen(s, id, false);   // screen (held by the client)
                for (int id : ids) if (s.screens.containsKey(id)) sendScreen(s, id, true); else log("   no screen " + id);   // and the layers it names, shown in order
                return;
            }
            case 54: d = props(r); break;
            case 56: d = "sinceInput=" + r.i64() + "ms sinceHidden=" + r.i64() + "ms sinceShown=" + r.i64() + "ms"; break;
            case 58: d = "(pausing)"; s.needAck = false; break;     // no ack: a frame would wake the client at once
            case 59: {
                int ch = r.i16(); Upload u = new Upload(); u.total = r.i32(); s.uploads.put(ch, u);
                d = "channel=" + ch + " total=" + u.total; break;
            }
            case 60: {
                int ch = r.i16(); byte[] b = r.rest(); Upload u = s.uploads.get(ch);
                if (u == null) { d = "channel=" + ch + " bytes=" + b.length + " (no such upload)"; break; }
                u.data.write(b, 0, b.length);
                d = "channel=" + ch + " bytes=" + b.length + " (" + u.data.size() + "/" + u.total + ")";
                if (u.data.size() >= u.total) {
                    s.uploads.remove(ch);
                    byte[] all = u.data.toByteArray();
                    d += " COMPLETE size=" + all.length + " crc32=" + crc(all)
                            + (Arrays.equals(all, new W().b(72).i(IMAGE_ID).raw(imageBlob).toByteArray()) ? " (= image " + IMAGE_ID + " as sent)" : "");
                } else d += " (`grant " + ch + " N SIZE` for more)";
                break;
            }
            case 61: { int ch = r.i16(); s.uploads.remove(ch); d = "channel=" + ch + " (cancelled)"; break; }
            case 64: d = "(pong)"; break;
            case 66: d = "nonce=" + r.i32() + " (keep-alive)"; break;
            case 73: {
                int kind = r.u8(), id = r.i32();
                log(head + " kind=" + kind + " id=" + id);
                if (kind == 1 && s.screens.containsKey(id)) sendScreen(s, id, false);
                else if (kind == 2 && id == IMAGE_ID) sendImage(s);
                else if (kind == 3 && id >= FONT && id <= FONT + 2) sendFont(s, id);
                else log("   not held: kind=" + kind + " id=" + id);
                return;
            }
            case 74: d = "values=[" + r.i32() + ", " + r.i32() + ", " + r.i32() + ", " + r.i16() + ", " + r.i16() + ", " + r.i32() + "]"; break;
            default: d = "payload=" + hex(r.rest());
        }
        if (r.left() > 0) d += " +" + r.left() + " unread bytes";
        log(head + " " + d);
    }

    static String props(R r) {
        StringBuilder sb = new StringBuilder("{");
        while (r.left() > 2) {
            int key = r.i16(), t = r.u8(); Object v;
            switch (t) {
                case 1: v = r.i64(); break;
                case 2: v = '"' + r.str() + '"'; break;
                case 3: v = r.i32(); break;
                case 4: { String[] a = new String[r.i16()]; for (int i = a.length; --i >= 0; ) a[i] = r.str(); v = Arrays.toString(a); break; }
                case 6: { int[] a = new int[r.i16()]; for (int i = a.length; --i >= 0; ) a[i] = r.i32(); v = Arrays.toString(a); break; }
                case 5: v = "(deleted)"; break;
                default: v = "?type" + t; r.pos = r.b.length;
            }
            sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(v);
        }
        return sb.append('}').toString();
    }

    static String name(int type, boolean fromClient) {
        Map<Integer, String> m = fromClient ? CLIENT_NAMES : SERVER_NAMES;
        return m.getOrDefault(type, "?");
    }

    static final Map<Integer, String> CLIENT_NAMES = names("1 HANDSHAKE 2 SUBMIT 4 LOG 5 CLASSES 6 APP_PROPERTIES 7 SCREEN_SHOWN 10 CLOSE "
            + "26 BENCHMARK 32 POLL 33 REMOTE_ACTION 39 RESEND 46 POINTER 51 RESIZE 54 SETTINGS 56 LATENCY 58 SLEEP_ACK "
            + "59 UPLOAD_OPEN 60 UPLOAD_CHUNK 61 UPLOAD_CANCEL 64 PONG 66 PROBE 73 REQUEST 74 STORAGE_BENCHMARK");
    static final Map<Integer, String> SERVER_NAMES = names("12 CLASS_CHECK 13 APP_PROPERTIES 16 PALETTE 17 LOG_LEVEL 20 UPGRADE 25 BENCHMARK "
            + "28 STATUS 34 URL_CALL 40 ACK 41 REHANDSHAKE 43 ACTION 45 NESTED 52 SCREEN_IDS 53 SESSION 54 SETTINGS 55 LATENCY "
            + "57 SLEEP 62 UPLOAD_GRANT 63 KEY_SETTINGS 64 PROBE_OK 65 PING 70 SCREEN 71 FONT 72 IMAGE");

    static Map<Integer, String> names(String s) {
        Map<Integer, String> m = new HashMap<>(); String[] t = s.split(" ");
        for (int i = 0; i < t.length; i += 2) m.put(Integer.parseInt(t[i]), t[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- transports

    static void socketServer(ServerSocket ss) {
        while (true) {
            try {
                Socket sock = ss.accept();
                new Thread(() -> serveSocket(sock), "socket").start();
            } catch (IOException e) { log("accept failed: " + e); }
        }
    }

    static void serveSocket(Socket sock) {
        log("== socket connected from " + sock.getRemoteSocketAddress());
        Ctx c = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()))) {
            c = new Ctx(new Link(sock));
            while (true) {
                byte[] f = new byte[in.readUnsignedShort()];
                in.readFully(f);
                synchronized (LOCK) {
                    onFrame(c, f);
                    Session s = c.session;
                    if (in.available() == 0 && s != null && s.needAck && s.link == c.link)
                        send(s, 40, new byte[0], false, "(ack)");
                }
            }
        } catch (IOException e) {
            log("== socket closed (" + (e instanceof EOFException ? "end of stream" : e.getMessage()) + ")");
        } finally {
            synchronized (LOCK) { if (c != null && c.session != null && c.session.link == c.link) c.session.link = null; }
            try { sock.close(); } catch (IOException ignored) { }
        }
    }

    static final Object HTTP_GATE = new Object();

    static void serveHttp(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        List<byte[]> frames = new ArrayList<>();
        boolean pollOnly = true;
        for (int p = 0; p + 2 <= body.length; ) {
            int len = (body[p] & 0xff) << 8 | body[p + 1] & 0xff;
            if (p + 2 + len > body.length) { log("   truncated frame in POST body"); break; }
            byte[] f = Arrays.copyOfRange(body, p + 2, p + 2 + len);
            pollOnly &= f[0] == 32;
            frames.add(f); p += 2 + len;
        }
        log("== POST " + ex.getRequestURI() + " " + body.length + " bytes, " + frames.size() + " frame(s)");
        Ctx c = new Ctx(null);
        List<Out> out = new ArrayList<>();
        int ack = 0;
        synchronized (LOCK) {
            for (byte[] f : frames) onFrame(c, f);
            Session s = c.session;
            if (s != null && pollOnly && !frames.isEmpty() && !ex.getRequestURI().getPath().startsWith("/p/")) {   // long poll; "p/" short polls answer at once
                long end = System.currentTimeMillis() + 10000;
                try {
                    for (long w; s.outbox.isEmpty() && c.direct.isEmpty() && (w = end - System.currentTimeMillis()) > 0; ) LOCK.wait(w);
                } catch (InterruptedException ignored) { }
            }
            out.addAll(c.direct);
            if (s != null) {
                out.addAll(s.outbox); s.outbox.clear(); ack = s.inSeq;
                if (out.isEmpty() && s.needAck) {
                    out.add(new Out(40, 0, new byte[0]));
                    log("-> 40 ACK seq=0 ack=" + ack + " (ack)");
                }
                s.needAck = false;
            }
        }
        if (c.unknown && c.session == null) {
            log("-> HTTP 404 (unknown session: the client handshakes again)");
            ex.sendResponseHeaders(404, -1); ex.close(); return;
        }
        ByteArrayOutputStream resp = new ByteArrayOutputStream();
        boolean numbered = false;
        for (Out o : out) { resp.write(o.bytes(ack)); numbered |= o.seq != 0; }
        synchronized (HTTP_GATE) {            // keep numbered frames out of two responses read at once
            ex.sendResponseHeaders(200, resp.size() == 0 ? -1 : resp.size());
            if (resp.size() > 0) ex.getResponseBody().write(resp.toByteArray());
            ex.close();
            if (numbered) try { Thread.sleep(150); } catch (InterruptedException ignored) { }
        }
    }

    // ---------------------------------------------------------------- screens (Panel.readState format)

    static final int FOCUSABLE = 1, GRAD = 4, FGRAD = 8, FRAME = 16, ID = 256;

    /** A child of a container: kind 1 TextBlock, 2 MContainer (of kids), 3 EditField. */
    static final class Item {
        int kind = 1, x, y, w, h, opt, grad, fgrad, frame, id, action, color = 2, font = FONT, align, valign, hot, fcolor = -1;
        String text = ""; List<Item> kids;
        Item(int y, int w, int h, String text) { this.y = y; this.w = w; this.h = h; this.text = text; }

        void write(W o) {
            o.b(kind);
            o.s(x).s(y).s(w).s(h).s(opt);
            if ((opt & GRAD) != 0) o.word(grad >> 8).word(grad & 255);       // normal start, end
            if ((opt & FGRAD) != 0) o.word(fgrad & 255).word(fgrad >> 8);    // focused end, start
            if ((opt & FRAME) != 0) o.i(frame);
            if ((opt & ID) != 0) o.s(id);
            o.s(action);
            if (kind == 2) { o.s(fontHeight).b(0).b(8).s(kids.size()); for (Item k : kids) k.write(o); return; }   // scroll step, flags
            o.b(color).b(font).b(align).b(valign).s(hot).b(fcolor >= 0 ? 2 : 0).str(text);
            if (fcolor >= 0) o.b(fcolor);
            if (kind == 3)                                                    // EditField: single line, placeholder
                o.b(5).i(0x4000 | 0x200).str("Type here").s(0).s(-8).str("").s(20);
        }
    }

    /** A screen's title: bold, colour 3, centred. */
    static Item heading(int y, int w, int h, String text) {
        Item t = new Item(y, w, h, text);
        t.font = FONT + 1; t.color = 3; t.align = 2;
        return t;
    }

    static Item button(int y, int w, String label, int id, int action) {
        Item b = new Item(y, w, fontHeight + 6, label);
        b.x = 8; b.w = w - 16; b.opt = FOCUSABLE | GRAD | FGRAD | ID; b.grad = 4 << 8 | 4; b.fgrad = 5 << 8 | 5;
        b.id = id; b.action = action; b.align = 2; b.valign = 5; b.fcolor = 3;
        return b;
    }

    /** The panel: MContainer header + children + Panel header. items: {actionId, opcode, args...} as byte arrays. */
    static byte[] panel(Session s, int flags, int y, int h, List<Item> kids, List<byte[]> items, String[][] menu) {
        return panel(s, flags, y, h, kids, items, menu, new int[0][]);
    }

    static byte[] panel(Session s, int flags, int y, int h, List<Item> kids, List<byte[]> items, String[][] menu, int[][] soft) {
        W o = new W();
        o.s(0).s(y).s(s.w).s(h).s(GRAD | FGRAD).word(1).word(7).word(7).word(1);
        o.s(0);                                                    // actionCode
        o.s(fontHeight).b(0).b(8);                                 // scrollStep, splitCount, flags: focus first child
        o.s(kids.size());
        for (Item k : kids) k.write(o);
        o.b(flags).s(0);                                           // flags, initial focus id
        int[][] keys = {{-1, 11}, {-2, 10}, {-5, 12}};
        o.b(keys.length + soft.length); for (int[] k : keys) o.s(k[0]).s(k[1]);      // key-press bindings
        for (int[] k : soft) o.s(k[0]).s(k[1]);
        o.b(2).s(-1).s(11).s(-2).s(10);                                // repeatable keys
        List<byte[]> all = new ArrayList<>(items);
        all.add(item(10, 10, new byte[0])); all.add(item(11, 11, new byte[0])); all.add(item(12, 12, new byte[0]));
        o.s(all.size()); for (byte[] it : all) o.raw(it);
        o.b(menu.length); for (String[] m : menu) o.s(Integer.parseInt(m[0])).b(Integer.parseInt(m[1])).str(m[2]);
        o.b(0);                                                    // swipe triggers
        o.s(keepAlive).s(0).s(0).s(0);                             // keep-alive seconds, show/cover/close actions
        return o.toByteArray();
    }

    static final int[] VAR_ARGS = {5, 6, 15, 22, 26, 28, 29, 34, 39};   // ARG_LENGTHS == -1 (Panel:5)

    static byte[] item(int actionId, int opcode, byte[] args) {
        W o = new W().s(actionId).b(opcode);
        for (int v : VAR_ARGS) if (v == opcode) o.b(args.length);
        return o.raw(args).toByteArray();
    }

    static byte[] changeScreen(int actionId, int screen, int transition) {
        return item(actionId, 3, new W().i(screen).b(transition).toByteArray());
    }

    static int wrappedHeight(String text, int width) {
        FontMetrics fm = metrics[FONT]; int lines = 1, x = 0;
        for (String word : text.split(" ")) {
            int ww = fm.stringWidth(word + " ");
            if (x > 0 && x + ww > width) { lines++; x = 0; }
            x += ww;
        }
        return (lines + 1) * fontHeight;
    }

    static void buildScreens(Session s) {
        int w = s.w, fh = fontHeight;
        // main screen: title, paragraph, image, field, buttons, soft-key menu
        List<Item> k = new ArrayList<>();
        Item title = heading(2, w, fh + 4, "Stand-in server"); k.add(title);
        String para = "This screen comes from a stand-in, not the real server. It is sent in the client's own Panel format: "
                + "a title, this paragraph, long enough to wrap over several lines, a JPEG picture with a soft alpha edge, "
                + "an edit field and buttons. Up and down move the focus, FIRE acts.";
        int y = title.y + title.h;
        Item p = new Item(y, w - 8, wrappedHeight(para, w - 12), para); p.x = 4; k.add(p); y += p.h;
        Item img = new Item(y, w, 76, ""); img.opt = FRAME; img.frame = IMAGE_ID; k.add(img); y += img.h + 4;
        Item field = new Item(y, w - 16, fh + 6, ""); field.kind = 3; field.x = 8; field.id = 7;
        field.opt = FOCUSABLE | GRAD | FGRAD | ID; field.grad = 6 << 8 | 6; field.fgrad = 9 << 8 | 9; field.color = 8;
        field.fcolor = 8; field.valign = 5; k.add(field); y += field.h + 4;
        k.add(button(y, w, "Next screen", 8, 30)); y += fh + 10;
        k.add(button(y, w, "Submit", 9, 20)); y += fh + 10;
        k.add(button(y, w, "Exit", 10, 1));
        List<byte[]> items = List.of(item(1, 1, new byte[0]), item(20, 2, new W().i(1000).i(2000).toByteArray()),
                changeScreen(30, SECOND, 1));
        // the canvas is full-screen, so the soft keys come as keys -6, -7: bound to Send and Exit, labelled below the content
        Item content = new Item(0, w, s.h - fh - 2, ""); content.kind = 2; content.opt = FOCUSABLE; content.kids = k;
        Item left = new Item(s.h - fh - 2, w / 2, fh + 2, "Send"), right = new Item(s.h - fh - 2, w / 2, fh + 2, "Exit");
        left.x = 2; right.x = w / 2 - 2; right.align = 1; left.font = right.font = FONT + 1;
        s.screens.put(MAIN, panel(s, 0, 0, s.h, List.of(content, left, right), items,
                new String[][]{{"20", "4", "Send"}, {"1", "7", "Exit"}}, new int[][]{{-6, 20}, {-7, 1}}));
        // the client's home (message 52): what it shows while it waits (after a submit, for a screen it has not got), stacked,
        // as returnHome shows it only so (showScreen); a screen sent to show while it is on top pops it (showLayer)
        s.screens.put(HOME, dialog(s, "Please wait", "Waiting for the stand-in server...", null, 0));

        // second screen: back, a dialog, a link, pointer probe
        k = new ArrayList<>();
        k.add(heading(2, w, fh + 4, "Second screen"));
        Item p2 = new Item(fh + 8, w - 8, 3 * fh, "Opened with CHANGE_SCREEN (opcode 3) and a slide."); p2.x = 4; k.add(p2);
        y = 4 * fh + 12;
        String[][] b2 = {{"Back", "31"}, {"Open a dialog", "32"}, {"Open a URL", "33"}, {"Pointer?", "34"}};
        for (int i = 0; i < b2.length; i++) { k.add(button(y, w, b2[i][0], 11 + i, Integer.parseInt(b2[i][1]))); y += fh + 10; }
        items = List.of(changeScreen(31, MAIN, 2), changeScreen(32, DIALOG, 0),
                item(33, 6, new W().str("http://127.0.0.1:" + httpPort + "/link").b(0).toByteArray()), item(34, 27, new byte[0]));
        s.screens.put(SECOND, panel(s, 0, 0, s.h, k, items, new String[][]{{"31", "2", "Back"}}));

        s.screens.put(DIALOG, dialog(s, "A dialog", "It lies over the screen below; Close goes back to it.", "Close", 4));
        s.screens.put(CONNECTING, dialog(s, "Connecting", "Looking for the stand-in server...", null, 0));
        s.screens.put(OFFLINE, dialog(s, "Offline", "The link is down. Retry connects again.", "Retry", 14));   // 14 RECONNECT
        k = new ArrayList<>();
        Item bye = new Item(s.h / 3, w, 2 * fh, "Goodbye (exit screen)"); bye.align = 2; bye.color = 3; k.add(bye);
        s.screens.put(EXITSCR, panel(s, 1, 0, s.h, k, List.of(), new String[0][]));   // stacked: showScreen shows no other
        s.screens.putIfAbsent(RESULT, resultScreen(s, List.of()));
        s.screens.put(UPLOAD, uploadScreen(s, 1, 2, 512));
    }

    static byte[] dialog(Session s, String title, String text, String button, int opcode) {   // button: its action, or none
        int fh = fontHeight, h = 7 * fh, y = (s.h - h) / 2;
        List<Item> k = new ArrayList<>();
        k.add(heading(4, s.w, fh + 2, title));
        Item p = new Item(fh + 8, s.w - 8, 3 * fh, text); p.x = 4; k.add(p);
        if (button != null) k.add(button(5 * fh, s.w, button, 20, 40));
        return panel(s, 1 | 4, y, h, k, button != null ? List.of(item(40, opcode, new byte[0])) : List.of(),
                button != null ? new String[][]{{"40", "2", button}} : new String[0][]);
    }

    static byte[] resultScreen(Session s, List<String> values) {
        List<Item> k = new ArrayList<>();
        k.add(heading(2, s.w, fontHeight + 4, "Received"));
        int y = fontHeight + 8;
        for (String v : values) {
            String text = "Field: \"" + v.replace("\\", "\\/") + "\"";
            Item l = new Item(y, s.w - 8, wrappedHeight(text, s.w - 12), text); l.x = 4; k.add(l); y += l.h;
        }
        if (values.isEmpty()) { k.add(new Item(y, s.w, fontHeight * 2, "(no fields)")); y += fontHeight * 2; }
        k.add(button(y + 4, s.w, "Back", 21, 31));
        return panel(s, 0, 0, s.h, k, List.of(changeScreen(31, MAIN, 2)), new String[][]{{"31", "2", "Back"}});
    }

    static byte[] uploadScreen(Session s, int channel, int chunks, int size) {
        List<Item> k = new ArrayList<>();
        k.add(heading(2, s.w, fontHeight + 4, "Upload"));
        Item p = new Item(fontHeight + 8, s.w - 8, 3 * fontHeight, "Upload image " + IMAGE_ID + " on channel " + channel
                + ", " + chunks + " chunk(s) of " + size + " bytes first."); p.x = 4; k.add(p);
        int y = 4 * fontHeight + 12;
        k.add(button(y, s.w, "Upload", 22, 50)); y += fontHeight + 10;
        k.add(button(y, s.w, "Cancel upload", 23, 51)); y += fontHeight + 10;
        k.add(button(y, s.w, "Back", 24, 31));
        return panel(s, 0, 0, s.h, k, List.of(
                item(50, 35, new W().b(2).i(IMAGE_ID).s(channel).b(chunks).s(size).toByteArray()),
                item(51, 36, new W().s(channel).toByteArray()), changeScreen(31, MAIN, 2)), new String[][]{{"31", "2", "Back"}});
    }

    // ---------------------------------------------------------------- font and image

    /** BitmapFont.read format: i32 version, i16 height, u8 rleLow, u8 rleHigh, string chars, per char: i8 width + RLE. */
    static byte[] renderFont(int id, int style) {
        final int LOW = 32, HIGH = 223;
        Font font = new Font(Font.SANS_SERIF, style, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        metrics[id] = fm;
        int h = fontHeight = fm.getAscent() + fm.getDescent();
        StringBuilder chars = new StringBuilder();
        for (char ch = 32; ch < 127; ch++) chars.append(ch);
        chars.append("\u00e9\u00e8\u00e0\u00fc\u00f6\u00e4\u00a9\u2026\u2751\u2752");
        W o = new W().i(id).s(h).b(LOW).b(HIGH).str(chars.toString());
        for (int i = 0; i < chars.length(); i++) {
            char ch = chars.charAt(i);
            boolean box = ch == '\u2751' || ch == '\u2752';
            int w = box ? h - 2 : Math.max(1, Math.min(127, fm.charWidth(ch)));
            BufferedImage g = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D gr = g.createGraphics();
            gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            gr.setColor(Color.WHITE);
            if (box) { gr.drawRect(1, 2, w - 4, w - 4); if (ch == '\u2752') gr.fillRect(3, 4, w - 7, w - 7); }
            else { gr.setFont(font); gr.drawString(String.valueOf(ch), 0, fm.getAscent()); }
            o.b(w);
            int[] v = new int[w * h];
            for (int p = 0; p < v.length; p++) v[p] = g.getRGB(p % w, p / w) & 0xff;
            for (int p = 0; p < v.length; ) {
                int run = 1;
                if (v[p] < LOW) { while (p + run < v.length && v[p + run] < LOW && run < LOW) run++; o.b(run - 1); }
                else if (v[p] > HIGH) { while (p + run < v.length && v[p + run] > HIGH && run < 255 - HIGH) run++; o.b(256 - run); }
                else o.b(v[p]);
                p += run;
            }
        }
        return o.toByteArray();
    }

    /** CacheEntry blob: u16 w, u16 h, i16 offX, i16 offY, i32 alphaLength, JPEG, alpha RLE. */
    static byte[] makeImage() throws IOException {
        int w = 112, h = 72, r = 14, feather = 6;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x4090E0), 0, h, new Color(0xC0E8FF))); g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFFD020)); g.fillOval(70, 8, 26, 26);
        g.setColor(new Color(0x308030)); g.fillOval(-30, 44, 110, 60); g.setColor(new Color(0x40A040)); g.fillOval(40, 50, 110, 60);
        g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14)); g.drawString("JPEG", 10, 24);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", jpeg);
        W alpha = new W();
        int[] lv = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {                      // rounded rectangle with a feathered edge
                double dx = Math.max(0, Math.max(r - x, x - (w - 1 - r))), dy = Math.max(0, Math.max(r - y, y - (h - 1 - r)));
                double d = r - Math.hypot(dx, dy);
                lv[y * w + x] = (int) Math.round(63 * Math.max(0, Math.min(1, d / feather)));
            }
        for (int p = 0; p < lv.length; ) {
            int run = 1;
            while (p + run < lv.length && lv[p + run] == lv[p] && run < 255) run++;
            if (run == 1) alpha.b(lv[p]); else alpha.b(0x40 | lv[p]).b(run);
            p += run;
        }
        byte[] a = alpha.toByteArray();
        return new W().s(w).s(h).s(-1).s(-1).i(a.length).raw(jpeg.toByteArray()).raw(a).toByteArray();
    }

    // ---------------------------------------------------------------- console

    static final String HELP = String.join("\n",
            "commands (sent to the last active session):",
            "  url URL [exit]        34 open a URL (mode 1)        call NUMBER      34 place a call (mode 0)",
            "  upgrade [URL]         20 new-version prompt (soft keys -6 Download, -7 Exit)",
            "  set KEY long|str|int VALUE | set KEY del    54 one setting to keep",
            "  action 1|2            43 (1 storage benchmark, 2 send settings back as 54)",
            "  keys [BLOCKED,..] [LEFT RIGHT CLEAR]        63 key settings (+ gateway lists 5-8 at 127.0.0.1)",
            "  loglevel N            17 log threshold          rehandshake      41 handshake again",
            "  grant CH N SIZE       62 upload N more chunks   upload [CH N SIZE]  70 a screen with an upload item",
            "  classes NAME..        12 class check            props KEY..      13 application properties",
            "  bench [GCROUNDS]      25 benchmark with the image   latency      55",
            "  sleep N               57 pause the link N s     ping             65",
            "  keepalive N           70 the main screen again, its socket keep-alive (66) every N s",
            "  nested                45 wrapping a 65 ping     status BITS      28 (8 short polling, 4 flag, 2 close)",
            "  screen ID [show]      70 resend a held screen   main             show the main screen again",
            "  sessions | help | quit");

    static void command(String line) {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty()) return;
        if (a[0].equals("help")) { System.out.println(HELP); return; }
        if (a[0].equals("quit")) System.exit(0);
        if (a[0].equals("sessions")) { synchronized (LOCK) { for (Session s : sessions.values()) log("   session " + s.id
                + (s == current ? " (current)" : "") + " via " + (s.link != null ? "socket" : "http") + " out=" + s.outSeq + " in=" + s.inSeq
                + " unacked=" + s.window.size()); } return; }
        Session s;
        synchronized (LOCK) { s = current; }
        if (s == null) { log("no session yet"); return; }
        String rest = line.trim().substring(a[0].length()).trim();
        W o = new W();
        switch (a[0]) {
            case "url": send(s, 34, o.b(1).str(a[1]).b(a.length > 2 ? 1 : 0).toByteArray(), true, "mode=1 url=" + a[1]); break;
            case "call": send(s, 34, o.b(0).str(rest).b(0).toByteArray(), true, "mode=0 number=" + rest); break;
            case "upgrade": {
                String u = a.length > 1 ? a[1] : "http://127.0.0.1:" + httpPort + "/new.jad";
                send(s, 20, o.str(u).s(-6).s(-7).toByteArray(), true, "url=" + u + " downloadKey=-6 exitKey=-7"); break;
            }
            case "set": {
                o.s(Integer.parseInt(a[1]));
                switch (a[2]) {
                    case "long": o.b(1).l(Long.parseLong(a[3])); break;
                    case "int": o.b(3).i(Integer.parseInt(a[3])); break;
                    case "del": o.b(5); break;
                    default: o.b(2).str(rest.substring(rest.indexOf(a[2]) + a[2].length()).trim());
                }
                send(s, 54, o.toByteArray(), true, props(new R(o.toByteArray()))); break;
            }
            case "action": send(s, 43, o.s(1).s(Integer.parseInt(a[1])).toByteArray(), true, "actions=[" + a[1] + "]"); break;
            case "keys": {
                String[] bl = a.length > 1 && !a[1].equals("-") ? a[1].split(",") : new String[0];
                o.s(1).b(6).s(bl.length);
                for (int i = bl.length; --i >= 0; ) o.i(Integer.parseInt(bl[i]));
                if (a.length > 4) for (int i = 0; i < 3; i++) o.s(2 + i).b(3).i(Integer.parseInt(a[2 + i]));
                o.s(5).b(4).s(1).str("127.0.0.1").s(6).b(6).s(1).i(socketPort);
                o.s(7).b(4).s(1).str("127.0.0.1").s(8).b(6).s(1).i(httpPort);
                send(s, 63, o.toByteArray(), true, props(new R(o.toByteArray()))); break;
            }
            case "loglevel": send(s, 17, o.b(Integer.parseInt(a[1])).toByteArray(), true, "threshold=" + a[1]); break;
            case "rehandshake": send(s, 41, o.b(1).l(s.id).toByteArray(), true, "mode=1 session=" + s.id); break;
            case "grant": send(s, 62, o.s(Integer.parseInt(a[1])).b(Integer.parseInt(a[2])).s(Integer.parseInt(a[3])).toByteArray(),
                    true, "channel=" + a[1] + " chunks=" + a[2] + " size=" + a[3]); break;
            case "upload": {
                int ch = a.length > 1 ? Integer.parseInt(a[1]) : 1, n = a.length > 2 ? Integer.parseInt(a[2]) : 2,
                        sz = a.length > 3 ? Integer.parseInt(a[3]) : 512;
                synchronized (LOCK) { s.screens.put(UPLOAD, uploadScreen(s, ch, n, sz)); }
                sendScreen(s, UPLOAD, true); break;
            }
            case "classes": case "props": {
                o.s(a.length - 1);
                for (int i = 1; i < a.length; i++) o.str(a[i]);
                send(s, a[0].equals("classes") ? 12 : 13, o.toByteArray(), true, Arrays.toString(Arrays.copyOfRange(a, 1, a.length))); break;
            }
            case "bench": {
                int gc = a.length > 1 ? Integer.parseInt(a[1]) : 5;
                send(s, 25, o.s(4 | 8).s(imageBlob.length).raw(imageBlob).i(0).i(gc).toByteArray(), true,
                        "tests=12 image=" + imageBlob.length + " bytes gcRounds=" + gc); break;
            }
            case "latency": send(s, 55, new byte[0], true, ""); break;
            case "sleep": send(s, 57, o.i(Integer.parseInt(a[1])).toByteArray(), true, "seconds=" + a[1]); break;
            case "ping": send(s, 65, new byte[0], true, ""); break;
            case "keepalive": synchronized (LOCK) { keepAlive = Integer.parseInt(a[1]); buildScreens(s); } sendScreen(s, MAIN, true); break;
            case "nested": send(s, 45, o.b(65).toByteArray(), true, "inner=65 PING"); break;
            case "status": send(s, 28, o.b(Integer.parseInt(a[1])).toByteArray(), true, "bits=" + a[1]); break;
            case "screen": {
                int id = Integer.parseInt(a[1]);
                if (s.screens.containsKey(id)) sendScreen(s, id, a.length > 2); else log("no screen " + id);
                break;
            }
            case "main": sendScreen(s, MAIN, true); break;
            default: log("unknown command (try help)");
        }
    }

    // ---------------------------------------------------------------- helpers

    static final class W extends ByteArrayOutputStream {      // big-endian writer, as ByteStream writes
        W b(int v) { write(v); return this; }
        W s(int v) { return b(v >> 8).b(v); }
        W i(int v) { return s(v >> 16).s(v); }
        W l(long v) { return i((int) (v >> 32)).i((int) v); }
        W word(int v) { return b(v); }                         // a palette index: one byte, as Widget reads it
        W raw(byte[] a) { write(a, 0, a.length); return this; }
        W str(String v) { byte[] u = v.getBytes(StandardCharsets.UTF_8); return s(u.length).raw(u); }
    }

    static final class R {                                     // big-endian reader
        final byte[] b; int pos;
        R(byte[] b) { this.b = b; }
        R at(int p) { pos = p; return this; }
        int u8() { return b[pos++] & 0xff; }
        short i16() { return (short) (u8() << 8 | u8()); }
        int i32() { return i16() << 16 | i16() & 0xffff; }
        long i64() { return (long) i32() << 32 | i32() & 0xffffffffL; }
        String str() { int n = i16() & 0xffff; String v = new String(b, pos, n, StandardCharsets.UTF_8); pos += n; return v; }
        byte[] rest() { byte[] r = Arrays.copyOfRange(b, pos, b.length); pos = b.length; return r; }
        int left() { return b.length - pos; }
    }

    static String hex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(a.length, 48); i++) sb.append(String.format("%02x", a[i] & 0xff));
        return a.length > 48 ? sb + "..(" + a.length + ")" : sb.toString();
    }

    static String crc(byte[] a) { CRC32 c = new CRC32(); c.update(a); return String.format("%08x", c.getValue()); }

    static void log(String s) { synchronized (System.out) { System.out.println(s); } }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        boolean noSocket = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--socket-port")) socketPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--http-port")) httpPort = Integer.parseInt(args[++i]);
            else if (args[i].equals("--no-socket")) noSocket = true;
            else { System.err.println("usage: java stubs/StandInServer.java [--socket-port N] [--http-port N] [--no-socket]"); System.exit(2); }
        }
        fonts[FONT] = renderFont(FONT, Font.PLAIN);
        fonts[FONT + 1] = renderFont(FONT + 1, Font.BOLD);
        fonts[FONT + 2] = renderFont(FONT + 2, Font.BOLD);
        imageBlob = makeImage();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        if (!noSocket) {
            ServerSocket ss = new ServerSocket(socketPort, 50, lo);
            Thread t = new Thread(() -> socketServer(ss), "accept"); t.setDaemon(true); t.start();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", ex -> { try { serveHttp(ex); } catch (IOException | RuntimeException e) { log("   HTTP error: " + e); ex.close(); } });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("Stand-in server (NOT the real server): socket " + (noSocket ? "closed" : "127.0.0.1:" + socketPort)
                + ", HTTP 127.0.0.1:" + httpPort + "; font height " + fontHeight + ", font bytes " + fonts[FONT].length + "/" + fonts[FONT + 1].length
                + ", image blob " + imageBlob.length + " bytes. Type help.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try { command(line); } catch (RuntimeException e) { log("bad command: " + e); }
        }
        Thread.currentThread().join();                         // stdin closed: keep serving
    }
}
