package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Persistent key/value store with int keys. The values live in a single
 * {@link GlyphMap} that is persisted as the record
 * {@code "PropertiesStore_v02"} of the backing {@link Connection}.
 * <h3>Bytes layout (v02)</h3>Each entry: {@code [short key][byte type][payload]}
 * where type is 1 (long), 2 (string), 3 (int), 4 (string array), 6 (int
 * array; arrays are preceded by a short count) or 5 ({@link #EMPTY_MARKER},
 * which removes the key when read).
 * <h3>Legacy record</h3>The record {@code "PropertiesStore_v01"} holds
 * string-keyed entries; {@link #loadLegacyProperties()} copies the keys
 * {@code httpcont / bbext / cid / flags / platinf} into keys 1 to 5.
 * <h3>Threading</h3>
 * The getters and putters lock {@link #store}.
 */
public final class PropertyStore implements Connection {

    private final GlyphMap store;

    private static Object EMPTY_MARKER = new Object();

    private final Connection backing;

    private final Connection errorLog;

    /**
     * Constructs an in-memory-only store with no record backing; nothing
     * is loaded and {@link #save()} writes nothing.
     *
     * @param errorSink Error log used by the load paths.
     */
    public PropertyStore(Connection errorSink) {
        store = new GlyphMap((byte) 0);
        errorLog = errorSink;
        backing = null;
    }

    /**
     * Loads the stored v02 record. When it is missing or corrupt, or when
     * {@code httpAddr} is given and differs from the string stored under
     * key 26, the store is refilled:
     * <ol>
     * <li>from {@code stream}, if non-null;</li>
     * <li>from the legacy v01 record ({@link #loadLegacyProperties()});</li>
     * <li>{@code httpAddr}, if non-null, is stored under key 26;</li>
     * <li>the result is saved with {@link #save()}.</li>
     * </ol>
     *
     * @param storage Record storage backing this store.
     * @param stream Stream of wire entries, or {@code null} to skip it.
     * @param errorSink Error log used by every load path.
     * @param httpAddr Value expected under key 26, or {@code null} to skip the check.
     */
    public PropertyStore(Connection storage, InputStream stream, Connection errorSink, String httpAddr) {
        store = new GlyphMap((byte) 0);
        backing = storage;
        errorLog = errorSink;
        // Key 26 is checked only after a successful load. A mismatch refills the loaded map in
        // place, so the loaded entries stay unless overwritten.
        if (!loadStored(store) || httpAddr != null && !httpAddr.equals(getString(26))) {
            if (stream != null) {
                // Order matters: stream entries go in first, legacy keys 1 to 5 then overwrite
                // them, and httpAddr is written last so key 26 always ends up holding it.
                readStream(store, stream);
            }
            loadLegacyProperties();
            if (httpAddr != null) {
                putString(26, httpAddr);
            }
            // putString above may already have saved; this save also covers a refill that changed
            // nothing under key 26.
            save();
        }
    }

    /**
     * Writes every entry of {@code owner}'s map to {@code target} as
     * {@code [short key][byte type][value]}.
     *
     * @param target Sink the entries are written to.
     * @param owner Store whose entries are written.
     * @return The number of bytes written.
     */
    public static int writeAll(Connection target, PropertyStore owner) {
        GlyphMap store = owner.store;
        int start = target.getPosition();
        // Keys are written from the last index down; readAll does not depend on the order because
        // each entry carries its own key.
        int[] k = store.keys();
        for (int i = k.length; --i >= 0;) {
            // Keys are cast to short and readEntry reads them back as short, so only keys in the
            // short range round-trip unchanged. For example, key 70000 would be written as 4464.
            target.writeShort((short) k[i]);
            Object value = store.get(k[i]);
            if (value instanceof Long) {
                target.writeByte((byte) 1);
                target.writeLong(((Long) value).longValue());
            } else if (value instanceof String) {
                target.writeByte((byte) 2);
                target.writeString((String) value);
            } else if (value instanceof Integer) {
                target.writeByte((byte) 3);
                target.writeInt(((Integer) value).intValue());
            } else if (value instanceof String[]) {
                target.writeByte((byte) 4);
                String[] s = (String[]) value;
                // The count is a short, so an array round-trips only with at most 32767 elements.
                target.writeShort((short) s.length);
                // Elements go out last index first; readValue fills its array from the last index
                // down, so the order is kept. For example, {"a","b"} is written as "b","a" and
                // read back as {"a","b"}.
                for (int n = s.length; --n >= 0;) target.writeString(s[n]);
            } else if (value instanceof int[]) {
                target.writeByte((byte) 6);
                int[] ints = (int[]) value;
                target.writeShort((short) ints.length);
                for (int n = ints.length; --n >= 0;) target.writeInt(ints[n]);
            } else if (value == EMPTY_MARKER) {
                target.writeByte((byte) 5);
            }
        }
        return target.getPosition() - start;
    }

    /**
     * Reads the Integer at {@code keyId}. Returns {@code null} when the key is
     * unset or set to a non-Integer value.
     */
    public final Integer getInteger(int keyId) {
        // Reading under the lock keeps the value consistent with concurrent putters. The returned
        // array is the stored instance.
        synchronized (store) {
            Object obj;
            if (!((obj = store.get(keyId)) instanceof Integer)) {
                return null;
            }
            return (Integer) obj;
        }
    }

    /**
     * Reads the int array at {@code keyId}. Returns {@code null} when the key is
     * unset or set to a non-{@code int[]} value.
     */
    public final int[] getIntArray(int keyId) {
        synchronized (store) {
            Object obj;
            if (!((obj = store.get(keyId)) instanceof int[])) {
                return null;
            }
            return (int[]) obj;
        }
    }

    /**
     * Reads the Long at {@code keyId}. Returns {@code null} when
     * the key is unset or set to a non-long value.
     */
    public final Long getLong(int keyId) {
        synchronized (store) {
            Object obj;
            if (!((obj = store.get(keyId)) instanceof Long)) {
                return null;
            }
            return (Long) obj;
        }
    }

    /**
     * Reads the string at {@code keyId}. Returns {@code null} when the key is
     * unset or set to a non-string value.
     */
    public final String getString(int keyId) {
        synchronized (store) {
            Object obj;
            if (!((obj = store.get(keyId)) instanceof String)) {
                return null;
            }
            return (String) obj;
        }
    }

    /**
     * Reads the string[] at {@code keyId}. Returns {@code null} when the key
     * is unset or set to a non-{@code String[]} value.
     */
    public final String[] getStringArray(int keyId) {
        synchronized (store) {
            Object obj;
            if (!((obj = store.get(keyId)) instanceof String[])) {
                return null;
            }
            return (String[]) obj;
        }
    }

    /**
     * Sets {@code keyId -> value} and persists the store when the value
     * changed. Compare, put and save happen under the store lock.
     *
     * @param keyId Key of the entry.
     * @param value The long value to persist.
     * @return {@code true} when the value was unchanged; otherwise the
     *         result of {@link #save()}.
     */
    public final boolean putLong(int keyId, long value) {
        synchronized (store) {
            Long old;
            // getLong locks store again; Java monitors are reentrant, so this does not block. A
            // key holding a value of another type counts as changed and is replaced.
            if ((old = getLong(keyId)) == null || old.longValue() != value) {
                store.put(keyId, new Long(value));
                return save();
            } else {
                // Nothing is written when the value is unchanged, so repeated puts of the same
                // value cost no record write.
                return true;
            }
        }
    }

    /**
     * Sets {@code keyId -> value} and persists the store when the value
     * changed. Compare, put and save happen under the store lock.
     *
     * @param keyId Key of the entry.
     * @param value The string value to persist.
     * @return {@code true} when the value was unchanged; otherwise the
     *         result of {@link #save()}.
     */
    public final boolean putString(int keyId, String value) {
        synchronized (store) {
            String old;
            // A key holding a non-string value counts as changed and is replaced.
            if ((old = getString(keyId)) == null || !old.equals(value)) {
                store.put(keyId, value);
                return save();
            } else {
                return true;
            }
        }
    }

    /**
     * Reads all wire entries of {@code input} into the store and saves it.
     */
    public final void loadFrom(Connection input) {
        synchronized (store) {
            readAll(store, input);
            save();
        }
    }

    /**
     * Walks the stream into the map until no byte is left.
     *
     * @param mapToPopulate Destination map.
     * @param input Connection over a stream of wire entries.
     * @return Always {@code true}.
     */
    private static boolean readAll(GlyphMap mapToPopulate, Connection input) {
        // Each entry must be fully consumed, because the next entry starts right after it. Any
        // exception propagates to the caller.
        while (input.remaining() > 0) {
            readEntry(input, mapToPopulate);
        }
        return true;
    }

    /**
     * Decodes one {@code [short key][type][payload]} entry from
     * {@code input} into {@code destination}. Unknown types are skipped;
     * the removal marker deletes the key.
     */
    private static void readEntry(Connection input, GlyphMap destination) {
        short mediaInfo = input.readShort();
        Object objValue;
        if ((objValue = readValue(input)) != null) {
            if (objValue == EMPTY_MARKER) {
                // Type 5 removes the key, so later entries in a stream can delete keys set by
                // earlier ones.
                destination.remove(mediaInfo);
                return;
            }
            // A null value, from an unknown type byte, leaves the destination unchanged for this
            // key.
            destination.put(mediaInfo, objValue);
        }
    }

    /**
     * Decodes one typed value from {@code stream}: Long for type 1, String
     * for 2, Integer for 3, String[] for 4, int[] for 6,
     * {@link #EMPTY_MARKER} for 5, or {@code null} for any other type byte.
     */
    private static Object readValue(Connection stream) {
        byte createStringArray = stream.readByte();
        if (createStringArray == 1) {
            return new Long(stream.readLong());
        }
        if (createStringArray == 2) {
            return stream.readString();
        }
        if (createStringArray == 3) {
            return new Integer(stream.readInt());
        }
        if (createStringArray == 4) {
            String[] refdef;
            int n;
            // The count is a short; it pairs with the short count written by writeAll.
            n = stream.readShort();
            refdef = new String[n];
            // Filled from the last index down to match the reverse order writeAll uses.
            for (int i = refdef.length; --i >= 0;) refdef[i] = stream.readString();
            return refdef;
        }
        if (createStringArray == 6) {
            int n;
            n = stream.readShort();
            int[] earray = new int[n];
            for (int i = earray.length; --i >= 0;) earray[i] = stream.readInt();
            return earray;
        }
        if (createStringArray == 5) {
            return EMPTY_MARKER;
        }
        return null;
    }

    /**
     * Reads the legacy record {@code "PropertiesStore_v01"}, whose entries
     * are a string key followed by a typed value, and copies the entries
     * with one of the five known keys into the store. Parse errors are
     * logged.
     */
    private void loadLegacyProperties() {
        byte[] result;
        // A missing v01 record is not an error; nothing is logged.
        if ((result = backing.loadRecord("PropertiesStore_v01")) == null) {
            return;
        }
        try {
            Connection stream = new ByteStream(result);
            while (stream.remaining() > 0) {
                String refdef = stream.readString();
                // The value is read even for unknown keys so the stream advances to the next
                // entry.
                Object objValue = readValue(stream);
                int k;
                // Map the legacy string keys onto the integer keys 1 to 5.
                String s1 = refdef;
                if (s1.equals("httpcont")) {
                    k = 1;
                } else if (s1.equals("bbext")) {
                    k = 2;
                } else if (s1.equals("cid")) {
                    k = 3;
                } else if (s1.equals("flags")) {
                    k = 4;
                } else if (s1.equals("platinf")) {
                    k = 5;
                } else {
                    k = -1;
                }
                if (k != -1) {
                    // Overwrites whatever the v02 record or the stream put under keys 1 to 5.
                    store.put(k, objValue);
                }
            }
        } catch (Exception legacyExc) {
            // Entries copied before the failure stay in the store.
            errorLog.logException((short) 118, null, legacyExc);
            return;
        }
    }

    /**
     * Reads the wire entries of {@code input} into {@code synthetic},
     * stopping before the last byte.
     * <p>Failure modes:</p>
     * <ul>
     * <li>{@link IOException} from {@link ResourceCache#readStream} — logged
     * with code 120.</li>
     * <li>{@link Exception} while parsing — logged with code 119.</li>
     * </ul>
     *
     * @return {@code true} when the stream was parsed.
     */
    private boolean readStream(GlyphMap synthetic, InputStream input) {
        InputStream z = input;
        try {
            Connection valuesStream;
            if ((valuesStream = ResourceCache.readStream(z)) == null) {
                // A null stream result returns false without logging.
                return false;
            }
            try {
                while (valuesStream.remaining() > 1) {
                    readEntry(valuesStream, synthetic);
                }
                return true;
            } catch (Exception valuesExc) {
                errorLog.logException((short) 119, null, valuesExc);
                return false;
            }
        } catch (IOException streamExc) {
            errorLog.logException((short) 120, null, streamExc);
            return false;
        }
    }

    /**
     * Loads the v02 record into {@code synthetic}. A record that fails to
     * parse is deleted.
     *
     * @param synthetic Map to populate.
     * @return {@code true} when the record was read and parsed; {@code false} when missing or corrupt.
     */
    private boolean loadStored(GlyphMap synthetic) {
        byte[] result;
        if ((result = backing.loadRecord("PropertiesStore_v02")) != null) {
            try {
                // readAll either returns true or throws, so true here means the whole record
                // parsed.
                return readAll(synthetic, new ByteStream(result));
            } catch (Exception e) {
                // The corrupt record is dropped; entries parsed before the failure stay in
                // synthetic.
                backing.removeRecord("PropertiesStore_v02");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Serializes the store into the v02 record.
     *
     * @return {@code true} without backing storage; otherwise the result of writing the record.
     */
    private boolean save() {
        // The in-memory store has no backing, so puts report success without writing.
        if (backing == null) {
            return true;
        }
        Connection z = new ByteStream();
        // putLong, putString and loadFrom call this while holding the store lock, so the map does
        // not change during serialization.
        writeAll(z, this);
        z.flip();
        return backing.saveRecord("PropertiesStore_v02", z);
    }

}
