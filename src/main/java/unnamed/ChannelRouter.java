package unnamed;

/**
 * Sends the data of registered channels through the {@code output}
 * connection in chunks, as requested by incoming records of type 62.
 */
public final class ChannelRouter implements Connection {

    /** Connection the chunk messages are written to. */
    public final Connection owner;

    /** Registered channels: channel id to the {@link Connection} holding the data still to send. */
    public final GlyphMap active;

    /** Channel id to the value reported to {@link #resultSink} once the channel is drained. */
    public final GlyphMap entryIds;

    /** Notified when a channel has been sent completely. */
    private final ResourceCache resultSink;

    /**
     * Both maps start empty; a channel gets chunks only after it is put into active by code
     * outside this class.
     */
    public ChannelRouter(Connection output, ResourceCache resultSink) {
        this.owner = output;
        this.resultSink = resultSink;
        this.active = new GlyphMap((byte) 0);
        this.entryIds = new GlyphMap((byte) 0);
    }

    /**
     * Handles records of type 62:
     * {@code [short channel][byte chunk count][short chunk size]}. The
     * requested chunks are sent via
     * {@link #forward(short, Connection, int, int)} when the channel is
     * registered; other record types are ignored.
     */
    public final void handleCommand(int capturedItemId, Connection incoming) {
        if (capturedItemId == 62) {
            // All three fields are read before the registration check, so a record for an unknown
            // channel is still consumed from incoming.
            short id = incoming.readShort();
            byte kind = incoming.readByte();
            short offset = incoming.readShort();
            // Requests for a channel that is not registered, or that was already drained and
            // removed, are ignored.
            if (active.containsKey(id))
                forward(id, (Connection) active.get(id), kind, offset);
        }
    }

    /**
     * Adds the handled record type (62) to {@code onProgress}.
     */
    public final void registerMessages(IntList onProgress) {
        onProgress.add(62);
    }

    /**
     * Drops every active channel.
     */
    public final void clear() {
        // Only active is emptied; entries in entryIds are left as they are.
        active.clear();
    }

    /**
     * Sends up to {@code dispositionId} chunks of at most {@code onProgress}
     * bytes each from {@code dataReady}, each as a message of type 60 that
     * starts with the channel id. Once the data is drained the channel is
     * unregistered and, if a value is recorded in {@link #entryIds}, it is
     * reported to {@link #resultSink}.
     */
    public final void forward(short encodedChannel, Connection dataReady, int dispositionId, int onProgress) {
        // Stops at the requested chunk count or when the data runs out. For example, 2500 bytes
        // left, count 3 and size 1000 send 1000, 1000 and 500 bytes, then drain the channel. A
        // count of zero or below sends nothing.
        for (int i = 0; i < dispositionId && dataReady.remaining() > 0; i++) {
            Connection msg = new ByteStream();
            owner.writeHeader((byte) 60, msg);
            msg.writeShort(encodedChannel);
            msg.readFrom(dataReady, onProgress);
            owner.getConnection().sendPacket(msg);
        }

        // Also true when the data was already empty on entry, so a request for zero chunks can
        // still finish a channel.
        if (dataReady.remaining() <= 0) {
            active.remove(encodedChannel);
            Integer totalLength;
            if ((totalLength = (Integer) entryIds.get(encodedChannel)) != null) {
                resultSink.update(1, totalLength.intValue());
            }
        }
    }
}
