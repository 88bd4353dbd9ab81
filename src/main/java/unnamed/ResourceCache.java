package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds what the server sends to draw with: screens (70), fonts (71) and images (72), asks the server for what is
 * missing (73), keeps fonts and images in the record store through the storage worker and loads them back at the
 * next start. A kept resource is stored as [u8 message type][message body]; fonts and images share one id space there.
 */
public final class ResourceCache implements Connection {
    private static final String INDEX = "ResourceIndex_v01";
    private final Connection logger;
    private final Connection host;
    private final Connection memory;
    private final Connection platform;
    private Connection storage;
    public DisplayController callbacks;
    public DisplayController listener;
    public final GlyphMap fonts = new GlyphMap();
    /** [0] screens (Panel) of this session, [1] images (CacheEntry), [2] fonts' and images' bytes as kept. */
    public final GlyphMap[] caches = {new GlyphMap(), new GlyphMap(), new GlyphMap()};
    /** Resource id to the record id it is stored under. */
    private final GlyphMap records = new GlyphMap();
    /** Requests (73) sent and not yet answered. */
    private final Hashtable requested = new Hashtable();
    private boolean storing = true;
    private int frameLimit = 40000;

    public ResourceCache(Connection logger, Connection host, Connection memory, Connection platform) {
        this.logger = logger;
        this.host = host;
        this.memory = memory;
        this.platform = platform;
        byte[] index = platform.loadRecord(INDEX);
        if (index != null) {
            Connection in = new ByteStream(index);
            while (in.remaining() > 0) {
                records.put(in.readInt(), new Long(in.readLong()));
            }
        }
    }

    public static Connection readStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        Connection out = new ByteStream(1024);
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.writeBytes(buf, 0, n);
        }
        in.close();
        out.flip();
        return out;
    }

    public final void setSession(Connection session) {
        this.storage = session;
    }

    /** The built-in fonts 1 and 2 (bold), the logo (image 101), and the kept resources not held. */
    public final void loadInitial() {
        try {
            InputStream[] streams = platform.getFontStreams();
            for (int i = 0; i < streams.length; i++) {
                Connection data = readStream(streams[i]);
                if (data != null) {
                    fonts.put(i + 1, BitmapFont.read((BitmapFont) fonts.get(i + 1), data));
                }
            }
            Connection logo = readStream(platform.getLogoStream());
            if (logo != null) {
                byte[] jpeg = logo.readRemaining();
                int p = 2;
                while ((jpeg[p + 1] & 0xFF) != 0xC0) {
                    p += 2 + ((jpeg[p + 2] & 0xFF) << 8 | jpeg[p + 3] & 0xFF);
                }
                Connection record = new ByteStream(jpeg.length + 17);
                record.writeByte((byte) 72);
                record.writeInt(101);
                record.writeShort((short) ((jpeg[p + 7] & 0xFF) << 8 | jpeg[p + 8] & 0xFF));
                record.writeShort((short) ((jpeg[p + 5] & 0xFF) << 8 | jpeg[p + 6] & 0xFF));
                record.writeShort((short) -1);
                record.writeShort((short) -1);
                record.writeInt(0);
                record.writeBytes(jpeg, 0, jpeg.length);
                load(record.getArray());
            }
        } catch (IOException e) {
            logger.logException((short) 120, null, e);
        }
        if (storage != null) {
            storage.requestStatus();
            int[] ids = records.keys();
            for (int i = 0; i < ids.length; i++) {
                if (caches[2].get(ids[i]) == null) {
                    storage.requestLoad(((Long) records.get(ids[i])).longValue(), ids[i]);
                }
            }
        }
    }

    public final void initLists() {
        requested.clear();
    }

    public final void registerMessages(IntList list) {
        list.add(70);
        list.add(71);
        list.add(72);
    }

    public final void handleCommand(int type, Connection data) {
        if (type == 70) {
            int id = data.readInt();
            boolean replace = (data.readByte() & 1) != 0;
            Panel panel = new Panel(callbacks);
            panel.readState(data);
            caches[0].put(id, panel);
            requested.remove(key(1, id));
            callbacks.showLayer(id, panel, replace, true);
        } else {
            byte[] record = new byte[data.remaining() + 1];
            record[0] = (byte) type;
            System.arraycopy(data.getArray(), data.getPosition(), record, 1, record.length - 1);
            int id = load(record);
            persist(id);
            listener.onFrameChanged(id);
        }
        if (storage != null) {
            storage.wakeDeferred();
        }
    }

    /** Reads a kept font or image into the caches and returns its id. */
    private int load(byte[] record) {
        Connection data = new ByteStream(record);
        int id;
        if (data.readByte() == 71) {
            id = data.readShort();
            fonts.put(id, BitmapFont.read((BitmapFont) fonts.get(id), data));
            requested.remove(key(3, id));
        } else {
            id = data.readInt();
            CacheEntry image = CacheEntry.fromBytes(id, data.readRemaining());
            CacheEntry.readHeader(image);
            caches[1].put(id, image);
            requested.remove(key(2, id));
        }
        caches[2].put(id, record);
        return id;
    }

    private void persist(int id) {
        if (storage != null && storing && records.get(id) == null) {
            storage.requestStore(id);
        }
    }

    private void saveIndex() {
        int[] ids = records.keys();
        Connection out = new ByteStream(ids.length * 12);
        for (int i = 0; i < ids.length; i++) {
            out.writeInt(ids[i]);
            out.writeLong(((Long) records.get(ids[i])).longValue());
        }
        out.flip();
        platform.saveRecord(INDEX, out);
    }

    private static Long key(int kind, int id) {
        return new Long((long) kind << 32 | id & 0xFFFFFFFFL);
    }

    /** Sends REQUEST 73 for a screen (1), image (2) or font (3), once until it arrives. */
    private void request(int kind, int id) {
        Connection link = host.getConnection();
        Long key = key(kind, id);
        if (link != null && requested.put(key, key) == null) {
            Connection packet = new ByteStream(20);
            host.writeHeader((byte) 73, packet);
            packet.writeByte((byte) kind);
            packet.writeInt(id);
            link.sendPacket(packet);
        }
    }

    public final Panel findLayer(int id, boolean load) {
        Panel panel = (Panel) caches[0].get(id);
        if (panel == null && load) {
            request(1, id);
        }
        return panel;
    }

    public final BitmapFont getFont(int id) {
        BitmapFont font = (BitmapFont) fonts.get(id);
        if (font == null) {
            request(3, id);
        }
        return font;
    }

    public final byte[] getGlyphBytes(int fontId, char c) {
        BitmapFont font = getFont(fontId);
        return font == null ? null : font.getGlyph(c);
    }

    public final Connection getFrame(int id) {
        Connection image = (Connection) caches[1].get(id);
        if (image == null) {
            byte[] record = (byte[]) caches[2].get(id);
            if (record != null && record[0] == 72) {
                load(record);
                image = (Connection) caches[1].get(id);
            } else {
                request(2, id);
            }
        }
        return image;
    }

    /** The font of soft-key labels: the built-in bold font, or -1 before it is loaded. */
    public final byte getLabelFontId() {
        return (byte) (fonts.get(2) != null ? 2 : -1);
    }

    /** The memory that drawing a frame may still need. */
    public final void setFrameLimit(int bytes) {
        frameLimit = bytes;
    }

    /** Makes room for {@code bytes} beside the frame limit by dropping decoded images (they are read again from their kept bytes). */
    public final void ensureCapacity(int bytes) {
        if (memory.updateMemoryEstimate() < bytes + frameLimit) {
            caches[1].clear();
            System.gc();
        }
    }

    /** The bytes of a held font or image, as kept: what the worker stores and an upload sends. */
    public final byte[] getEntryData(int id, byte type) {
        return (byte[]) caches[2].get(id);
    }

    /** FLUSH_RESOURCE: flag 0 drops resource {@code id} from the store, any other flag keeps it there. */
    public final void sendFlagValue(byte flag, int id) {
        Long record = (Long) records.get(id);
        if (flag != 0) {
            persist(id);
        } else if (record != null && storage != null) {
            storage.requestDelete(record.longValue(), id, flag);
        }
    }

    /** An upload of entry {@code id} has been sent whole. */
    public final void update(int kind, int id) {
        logger.logMessageWithValue((short) 5, (short) 35, null, id);
    }

    // Results of the storage worker, through EventPump.

    public final void onLoaded(long recordId, byte[] data, int id, byte type) {
        listener.onFrameChanged(load(data));
    }

    /** Load failed: the record is gone. */
    public final void onLoadFailed(long recordId, int id, byte type) {
        records.remove(id);
        saveIndex();
    }

    public final void onDeleted(long recordId, int id, byte type) {
        records.remove(id);
        saveIndex();
    }

    public final void onStored(long recordId, int id, byte type) {
        records.put(id, new Long(recordId));
        saveIndex();
    }

    /** Store failed: the store is full. */
    public final void onStoreFailed(int id, byte type) {
        storing = false;
    }

    /** Flushed: the store is open again. */
    public final void onFlushed() {
        storing = true;
    }

    /** The store is unavailable. */
    public final void onUnavailable() {
        storing = false;
    }

    /** Status: the bytes free in the store. */
    public final void onStatus(int free) {
        storing = free > 0;
    }

    /** Storage benchmark result: sent to the server as 74. */
    public final void onBenchmark(int readBytes, int storedBytes, int readMs, short readCount, short storedCount, int storeMs) {
        Connection packet = new ByteStream(40);
        host.writeHeader((byte) 74, packet);
        packet.writeInt(readBytes);
        packet.writeInt(storedBytes);
        packet.writeInt(readMs);
        packet.writeShort(readCount);
        packet.writeShort(storedCount);
        packet.writeInt(storeMs);
        Connection link = host.getConnection();
        if (link != null) {
            link.sendPacket(packet);
        }
    }
}
