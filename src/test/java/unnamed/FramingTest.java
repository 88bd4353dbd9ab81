package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

/**
 * The framing rules both transports rest on (AbstractConnection): the resend window, the acks, the reordering of
 * server frames and the resend request 39. Driven directly, as the socket reader and writer threads drive it.
 */
public class FramingTest {
    /** The connection's collaborators: GameCanvas's header (session 7) and EventPump's delivery, recorded. */
    static final class Peer implements Connection {
        final Vector delivered = new Vector();

        public void writeHeader(byte type, Connection data) {
            data.writeShort((short) 0);
            data.writeByte(type);
            data.writeLong(7L);
            data.writeInt(0);
        }

        public boolean consumePendingRetry() {
            return false;
        }

        public void dispatchMessage(int type, Connection packet) {
            delivered.addElement(new Integer(type));
        }
    }

    /** A connection that is open (state 2) and whose writer is any thread. */
    static final class Link extends AbstractConnection {
        Link(Peer peer) {
            super(peer, peer, peer, peer, null, peer, null);
            state = 2;
        }

        protected boolean setState(int newState) {
            state = newState;
            return true;
        }

        protected long getWaitTimeout() {
            return 0;
        }

        protected boolean isOwnerThread(Thread thread) {
            return true;
        }
    }

    final Peer peer = new Peer();
    final Link link = new Link(peer);

    void send(int type) {
        Connection packet = new ByteStream(40);
        peer.writeHeader((byte) type, packet);
        link.sendPacket(packet);
    }

    /** What the writer sends next: {type, ack, seq}, or null when nothing is due. */
    int[] take() {
        Connection p = link.takeNextPacket(0x7fffffff, Thread.currentThread());
        if (p == null)
            return null;
        byte[] b = p.getArray();
        int at = p.getPosition();
        int id = (b[at + 11] & 0xff) << 24 | (b[at + 12] & 0xff) << 16 | (b[at + 13] & 0xff) << 8 | b[at + 14] & 0xff;
        return new int[]{b[at + 2], id >>> 16, id & 0xffff};
    }

    /** A server frame as the reader hands it over: [type][i32 ack<<16|seq]. */
    void receive(int type, int ack, int seq) {
        ByteStream frame = new ByteStream(5);
        frame.writeByte((byte) type);
        frame.writeInt(ack << 16 | seq);
        frame.flip();
        link.dispatchPacket(frame);
    }

    void assertPacket(int type, int ack, int seq, int[] packet) {
        assertEquals("type", type, packet[0]);
        assertEquals("ack", ack, packet[1]);
        assertEquals("seq", seq, packet[2]);
    }

    @Test
    public void sentPacketsStayUntilAckedAndNumberingRestartsOnReset() throws Exception {
        send(2);
        send(2);
        send(2);
        assertPacket(2, 0, 1, take());
        assertPacket(2, 0, 2, take());
        assertPacket(2, 0, 3, take());
        assertNull(take());
        receive(40, 2, 0);                   // the server has 1 and 2
        link.signalRetry();                  // a reconnect sends the window again: only 3 is left
        assertPacket(2, 0, 3, take());
        assertNull(take());
        receive(40, 3, 1);
        send(10);                            // a CLOSE queued on the old session
        link.reset();                        // a handshake starts the numbering again both ways
        send(2);
        assertPacket(2, 0, 1, take());
    }

    @Test
    public void framesAheadWaitForTheMissingOneAndDuplicatesAreDropped() throws Exception {
        receive(70, 0, 2);
        receive(71, 0, 3);
        assertEquals(0, peer.delivered.size());
        receive(40, 0, 0);                   // unnumbered: at once
        receive(72, 0, 1);
        assertEquals("[40, 72, 70, 71]", peer.delivered.toString());
        receive(70, 0, 2);
        assertEquals(4, peer.delivered.size());
        send(2);                             // what it sends acks the three numbered frames
        assertPacket(2, 3, 1, take());
    }

    @Test
    public void numberingWrapsAfter62000AsTheReceivingSideExpects() throws Exception {
        for (int i = 0; i < 62001; i++) {    // each frame the client sends, handed back as the server's own
            send(2);
            int[] sent = take();
            receive(70, sent[2], sent[2]);
        }
        assertEquals(62001, peer.delivered.size());
    }

    @Test
    public void aGapBeyondTheReorderWindowAsksForAResend() throws Exception {
        link.markWritable();                 // in session
        send(2);
        take();
        receive(70, 0, 21);                  // 20 frames missing
        assertEquals(0, peer.delivered.size());
        assertPacket(39, 0, 0, take());      // unnumbered resend request first,
        assertPacket(2, 0, 1, take());       // then the unacked window again
        assertNull(take());
    }
}
