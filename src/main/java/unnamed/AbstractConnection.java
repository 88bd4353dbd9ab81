/*
 * Implements an ordered, acknowledged packet layer on top of a connection state that subclasses
 * change through setState. Outgoing packets are stamped with a length and a 32-bit id by
 * stampHeader. They are kept in the parallel sentQueue/timeQueue lists and handed one at a time to
 * an owning worker thread by takeNextPacket. windowHead marks the next one to hand out and is
 * rewound by signalRetry so unacknowledged packets are resent. Incoming packets pass through
 * dispatchPacket, which uses the acknowledged counter in their id to drop sent packets and a
 * 20-slot reorder buffer to deliver numbered packets to sink in counter order. queueLock guards
 * the queues, idLock the counters and stateLock the state.
 */
package unnamed;

public abstract class AbstractConnection implements Connection {
    /**
     * One bit per state 0 to 6, so a subclass can describe allowed transitions as bit masks.
     */
    static final int[] powersOfTwo = new int[]{1, 2, 4, 8, 16, 32, 64};
    final SocketFactory config;
    int state = 0;
    final Object stateLock = new Object();
    final Connection sink;
    final Connection logger;
    final Connection allocator;
    final Object waitLock = new Object();
    final Object queueLock = new Object();
    final Connection scheduler;
    final Connection packetBuilder;
    private boolean ready = false;
    private final Object readyLock = new Object();
    private boolean paused = false;
    /**
     * Reorder buffer: slot n holds the incoming packet whose counter is n past the last delivered
     * one, and pendingIds holds the target byte read for that same slot.
     */
    private final Connection[] pendingPackets = new Connection[20];
    private final int[] pendingIds = new int[20];
    /**
     * Counter of the last in-order incoming packet delivered, wrapped below 62000 by
     * dispatchPacket and sent back in the upper 16 bits of each outgoing id as an acknowledgement.
     */
    private int sequenceBase = 0;
    /**
     * Set once a type 10 packet is queued; queueOutgoing then drops every later packet.
     */
    private boolean closeQueued = false;
    private final Object idLock = new Object();
    private int nextId = 1;
    /**
     * sentQueue and timeQueue are parallel: entry i of timeQueue is the 16-bit counter stamped
     * into packet i, 0 for unnumbered types.
     */
    private final ObjectList sentQueue = new ObjectList();
    private final IntList timeQueue = new IntList();
    /**
     * Index into sentQueue of the next packet to hand out, or negative when nothing is waiting to
     * be sent.
     */
    private int windowHead = -1;
    private boolean retryRequested = false;
    private boolean active = false;
    /**
     * Sum of the capacities of packets held in the reorder buffer, which queuePacket keeps at or
     * under 70000 when buffering out-of-order packets.
     */
    private int pendingBytes = 0;
    private ConnectionListener listener;

    protected AbstractConnection(Connection logger, Connection allocator, Connection packetBuilder, Connection sink, SocketFactory config, Connection scheduler, ConnectionListener listener) {
        this.logger = logger;
        this.allocator = allocator;
        this.packetBuilder = packetBuilder;
        this.sink = sink;
        this.config = config;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    public final boolean isActive() {
        if (this.isConnected() && this.active) {
            return true;
        }
        return false;
    }

    public final void pauseAndWait() {
        this.waitForQueue();
        this.setState(3);
    }

    /**
     * Only in closing state 5 does it first wait, up to the timeout, for queued packets to drain
     * before moving to 6.
     */
    public final void closeWait() {
        if (this.isClosingState()) {
            this.waitForQueue();
        }

        this.setState(6);
    }

    /**
     * States 1 and 2 always queue the packet and states 3 and 4 queue it after polling the
     * builder. In any other state it is queued only if consumePendingRetry returns true.
     */
    public final void sendPacket(Connection packet) {
        int state = this.getState();
        boolean poll = false;
        if (state != 2 && state != 1) {
            poll = this.packetBuilder.consumePendingRetry();
        }

        if (state == 2 || state == 3 || state == 4 || state == 1 || poll) {
            packet.flip();
            this.queueOutgoing(packet);
        }
    }

    public final boolean isPaused() {
        boolean result;
        synchronized (this.queueLock) {
            result = this.paused;
        }

        return result;
    }

    public final ConnectionListener getListener() {
        return this.listener;
    }

    public final boolean isConnected() {
        if (this.getState() == 2) {
            return true;
        }
        return false;
    }

    /**
     * Goes through closing state 5 first, because HttpConnection's masks accept 6 only from 5.
     */
    public final void forceClose() {
        this.setState(5);
        this.setState(6);
    }

    public final void markWritable() {
        synchronized (this.queueLock) {
            this.active = true;
            // Wakes one thread waiting on queueLock now that sending is allowed.
            this.queueLock.notify();
        }
    }

    /**
     * Drops every queued and buffered packet and restarts both numbering sequences, leaving the
     * connection state unchanged.
     */
    public final void reset() {
        synchronized (this.queueLock) {
            this.paused = false;
            this.retryRequested = false;
            this.active = false;
            this.closeQueued = false;
            this.sentQueue.clear();
            this.timeQueue.clear();
            this.windowHead = -1;

            for (int slot = 0; slot < 20; ++slot) {
                this.pendingPackets[slot] = null;
            }

            this.pendingBytes = 0;
            synchronized (this.idLock) {
                this.nextId = 1;
                this.sequenceBase = 0;
            }
        }
    }

    public final void setListener(ConnectionListener newListener) {
        this.listener = newListener;
    }

    public final void sendClose() {
        // Read before moving to state 5, because isConnected is true only in state 2.
        boolean connected = this.isConnected();
        this.setState(5);
        if (connected && this.active) {
            Connection packet = new ByteStream(40);
            // Header type 10 is the value queueOutgoing treats as a close; once it is queued,
            // nothing after it is accepted.
            this.packetBuilder.writeHeader((byte) 10, packet);
            packet.flip();
            this.queueOutgoing(packet);
            return;
        }
        // Nothing can be sent, so closing finishes at once without a drain.
        this.setState(6);
    }

    protected abstract boolean setState(int newState);

    protected abstract long getWaitTimeout();

    protected abstract boolean isOwnerThread(Thread thread);

    protected final void markReady() {
        synchronized (this.readyLock) {
            this.ready = true;
        }
    }

    protected final boolean isReady() {
        boolean result;
        synchronized (this.readyLock) {
            result = this.ready;
        }

        return result;
    }

    protected final int getState() {
        int result;
        synchronized (this.stateLock) {
            result = this.state;
        }

        return result;
    }

    /**
     * Threads that are not the current owner get null. A pending retry request takes priority and
     * yields a fresh type 39 packet. Otherwise the packet at windowHead is returned if it fits in
     * maxSize; if it does not, null is returned and the packet stays for a later call. Unnumbered
     * packets (counter 0) are removed as they are sent, since no acknowledgement will clear them.
     * Numbered ones stay for a possible resend, and the head just moves past them.
     */
    protected final Connection takeNextPacket(int maxSize, Thread thread) {
        boolean retry = false;
        synchronized (this.stateLock) {
            synchronized (this.queueLock) {
                if (!this.isOwnerThread(thread)) {
                    return null;
                }

                if (this.retryRequested) {
                    this.retryRequested = false;
                    retry = true;
                }
            }
        }

        synchronized (this.queueLock) {
            if (retry) {
                return this.createPacket((byte) 39);
            }

            if (this.windowHead < 0) {
                return null;
            }

            Connection packet = (Connection) this.sentQueue.get(this.windowHead);
            if (packet.remaining() > maxSize) {
                return null;
            }

            if (this.timeQueue.get(this.windowHead) == 0) {
                this.sentQueue.removeAt(this.windowHead);
                this.timeQueue.removeAt(this.windowHead);
            } else {
                ++this.windowHead;
            }

            // Past the end of the queue, nothing is left to send until queueOutgoing or
            // signalRetry sets the head again.
            if (this.sentQueue.size <= this.windowHead) {
                this.windowHead = -1;
            }

            return packet;
        }
    }

    protected final boolean isQueueEmpty() {
        boolean result;
        synchronized (this.queueLock) {
            result = this.windowHead < 0 && !this.retryRequested;
        }

        return result;
    }

    protected final boolean hasWindowSlot() {
        boolean result;
        synchronized (this.queueLock) {
            result = this.windowHead >= 0;
        }

        return result;
    }

    protected final boolean isWritable() {
        return this.active;
    }

    /**
     * Reads the target byte and 32-bit sequence at the packet's position. Unnumbered packets go
     * straight to the sink. Otherwise queuePacket buffers the packet and every packet now
     * contiguous from slot 0 is delivered in order. Example: last delivered is 10, slots 0 and 1
     * hold 11 and 12 and slot 2 is empty, so both are delivered, the buffer shifts left by 2 and
     * sequenceBase becomes 12.
     */
    protected final void dispatchPacket(Connection packet) {
        byte target = packet.readByte();
        int sequence = packet.readInt();
        if (this.queuePacket(target, sequence, packet)) {
            this.sink.dispatchMessage(target, packet);
            return;
        }

        int delivered = 0;
        Connection next;
        while (delivered < this.pendingPackets.length && (next = this.pendingPackets[delivered]) != null) {
            this.pendingBytes -= next.getCapacity();
            this.sink.dispatchMessage(this.pendingIds[delivered++], next);
        }

        synchronized (this.idLock) {
            if (delivered != 0) {
                System.arraycopy(this.pendingPackets, delivered, this.pendingPackets, 0, this.pendingPackets.length - delivered);
                System.arraycopy(this.pendingIds, delivered, this.pendingIds, 0, this.pendingIds.length - delivered);
                int length = this.pendingPackets.length;

                for (int slot = length - delivered; slot < length; ++slot) {
                    this.pendingPackets[slot] = null;
                }

                this.sequenceBase += delivered;
            }

            // Counters run 1 to 62000, so the base wraps the same way: 61999 plus 3 delivered
            // gives 62002, stored as 2.
            if (this.sequenceBase >= 62000) {
                this.sequenceBase -= 62000;
            }
        }
    }

    protected final Connection createPacket(byte type) {
        Connection packet = new ByteStream(40);
        this.packetBuilder.writeHeader(type, packet);
        packet.flip();
        this.stampHeader(packet);
        return packet;
    }

    /**
     * Requests a type 39 packet (only while active) and rewinds windowHead to 0 so every packet
     * not yet acknowledged is handed out again.
     */
    protected final void signalRetry() {
        synchronized (this.queueLock) {
            if (this.active) {
                this.retryRequested = true;
            }

            if (!this.sentQueue.isEmpty()) {
                this.windowHead = 0;
            }

            this.queueLock.notifyAll();
        }
    }

    protected final void setPaused(boolean value) {
        synchronized (this.queueLock) {
            this.paused = value;
        }
    }

    protected final void clearFlags() {
        synchronized (this.queueLock) {
            this.retryRequested = false;
            this.paused = false;
        }

        this.active = false;
    }

    /**
     * Drops packets from the front of sentQueue that the peer has acknowledged, decrementing
     * windowHead so it stays on the same packet. A front counter is removed if it lies at or up to
     * 2000 below acknowledged, or at least 2000 above it, which counts as from before the wrap.
     * Example: acknowledged 100 with front counters 98, 99, 100, 101 removes three, and
     * acknowledged 5 also removes a front 61990.
     */
    private void expireOldPackets(int acknowledged) {
        synchronized (this.queueLock) {
            boolean hadHead = this.windowHead >= 0;

            while (!this.sentQueue.isEmpty() && (this.timeQueue.get(0) <= acknowledged && this.timeQueue.get(0) + 2000 >= acknowledged || this.timeQueue.get(0) >= acknowledged + 2000)) {
                this.sentQueue.removeAt(0);
                this.timeQueue.removeAt(0);
                --this.windowHead;
            }

            // If the head was on a packet that has now been removed, restart it at the first
            // remaining one.
            if (hadHead && !this.sentQueue.isEmpty() && this.windowHead < 0) {
                this.windowHead = Math.max(this.windowHead, 0);
            }
        }
    }

    private boolean isClosingState() {
        boolean result;
        synchronized (this.stateLock) {
            result = this.state == 5;
        }

        return result;
    }

    /**
     * Builds a 32-bit id with sequenceBase in the upper half and the send counter in the lower
     * half; with base 5 and counter 7 the id is 0x00050007.
     */
    private int nextPacketId(boolean numbered) {
        int packetId;
        synchronized (this.idLock) {
            int counter;
            // Numbered counters run 1 to 62000 and then restart at 1, while unnumbered packets get
            // counter 0.
            if (numbered) {
                if (this.nextId > 62000) {
                    this.nextId = 1;
                }

                counter = this.nextId++;
            } else {
                counter = 0;
            }

            // upper 16 bits carry the received sequence base, lower 16 bits the packet counter
            packetId = this.sequenceBase << 16 & ~0xffff | counter;
        }

        return packetId;
    }

    /**
     * Expects the read position at the packet start. Writes remaining minus 2 as a 16-bit length,
     * then reads the type byte. It then moves past 34 bytes for type 1 or 8 bytes otherwise,
     * writes the 4-byte id there and restores the position. Types 39 and 32 are unnumbered.
     * Returns the 16-bit counter part of the id.
     */
    private int stampHeader(Connection packet) {
        short length = (short) (packet.remaining() - 2);
        int position = packet.getPosition();
        packet.writeShort(length);
        byte type = packet.readByte();
        boolean numbered = type != 39 && type != 32;
        if (type == 1) {
            packet.readInt();
            packet.readLong();
            packet.readLong();
            packet.readInt();
            packet.readShort();
            packet.readLong();
        } else {
            packet.readLong();
        }

        int packetId = this.nextPacketId(numbered);
        packet.writeInt(packetId);
        packet.setPosition(position);
        return packetId & 0xffff;
    }

    /**
     * Returns true only for unnumbered packets (counter 0), which bypass ordering. The upper 16
     * bits of sequence acknowledge our own sent packets. A numbered packet is stored at its
     * distance from the expected counter. One too far ahead, or one that would push buffered bytes
     * over 70000, triggers signalRetry instead. Duplicates of a filled slot are ignored.
     */
    private boolean queuePacket(int id, int sequence, Connection packet) {
        int counter = sequence & 0xffff;
        this.expireOldPackets(sequence >> 16 & 0xffff);
        synchronized (this.idLock) {
            int expected = this.sequenceBase == 62000 ? 1 : this.sequenceBase + 1;
            if (counter == 0) {
                return true;
            }

            if (expected == counter) {
                this.pendingPackets[0] = packet;
                this.pendingIds[0] = id;
                this.pendingBytes += packet.getCapacity();
                return false;
            }

            int offset;
            // Offset in the reorder buffer. A counter more than 2000 below expected is taken as
            // wrapped: expected 61999 and counter 3 give 62000 - 61999 + 3 = 4, since 62000, 1, 2,
            // 3 follow. A smaller gap below expected marks an old packet, offset -1, which is not
            // stored.
            if (counter >= expected) {
                offset = counter - expected;
            } else if (expected - counter > 2000) {
                offset = 62000 - expected + counter;
            } else {
                offset = -1;
            }

            if (offset < 20 && this.pendingBytes + packet.getCapacity() <= 70000) {
                if (offset >= 0 && this.pendingPackets[offset] == null) {
                    this.pendingPackets[offset] = packet;
                    this.pendingIds[offset] = id;
                    this.pendingBytes += packet.getCapacity();
                }
            } else {
                this.signalRetry();
            }

            return false;
        }
    }

    /**
     * Stamps the packet, then reads the type just after the 2-byte length to detect a close. At
     * 100 queued packets the oldest is expired as if acknowledged, which removes at least the
     * front entry. If no packet was waiting, the new one becomes the head and one waiting thread
     * is woken.
     */
    private void queueOutgoing(Connection packet) {
        int packetId = this.stampHeader(packet);
        int position = packet.getPosition();
        packet.skip(2);
        byte type = packet.readByte();
        packet.setPosition(position);
        boolean closing = type == 10;
        synchronized (this.queueLock) {
            if (this.closeQueued) {
                return;
            }

            this.closeQueued = closing;
            if (this.sentQueue.size >= 100) {
                this.expireOldPackets(this.timeQueue.get(0));
            }

            this.sentQueue.add(packet);
            this.timeQueue.add(packetId);
            if (this.windowHead < 0) {
                this.windowHead = this.sentQueue.size - 1;
                this.queueLock.notify();
            }
        }
    }

    /**
     * Waits at most getWaitTimeout milliseconds, and not at all if the send queue is already
     * empty; a notify on waitLock or an interrupt ends the wait early.
     */
    private void waitForQueue() {
        synchronized (this.waitLock) {
            boolean empty;
            synchronized (this.queueLock) {
                empty = this.sentQueue.isEmpty();
            }

            if (!empty) {
                try {
                    this.waitLock.wait(this.getWaitTimeout());
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
