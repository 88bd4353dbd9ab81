package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * The record store that {@link WorkQueueThread} keeps cached resources in.
 * A record is addressed by its record id. Failures are logged to the logger;
 * a store that fails is closed and stays unavailable until it is flushed.
 */
public final class PlatformSupport {
    private static final String STORE_NAME = "ResourceStore_v01";
    private final Connection logger;
    private RecordStore store;

    public PlatformSupport(Connection logger) {
        this.logger = logger;
        open();
    }

    /** Whether the store is open and usable. */
    public final synchronized boolean isAvailable() {
        return store != null;
    }

    /** Adds a record; returns its id, or -1 when it cannot be stored. */
    public final synchronized long addRecord(byte[] data) {
        try {
            return store.addRecord(data, 0, data.length);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
            fail(e);
        }
        return -1L;
    }

    /** Returns the record, or null when it is missing. */
    public final synchronized byte[] readRecord(long id) {
        try {
            return store == null ? null : store.getRecord((int) id);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
            fail(e);
        }
        return null;
    }

    public final synchronized void deleteRecord(long id) {
        try {
            if (store != null) {
                store.deleteRecord((int) id);
            }
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
            fail(e);
        }
    }

    /** Closes and reopens the store, which commits what was written. */
    public final synchronized void flushStorage() {
        shutdown();
        open();
    }

    public final synchronized void shutdown() {
        if (store != null) {
            closeStore(logger, store);
            store = null;
        }
    }

    /** The number of bytes still free in the store, 0 when unavailable. */
    public final synchronized int getStatus() {
        try {
            return store == null ? 0 : store.getSizeAvailable();
        } catch (RecordStoreException e) {
            fail(e);
        }
        return 0;
    }

    public static boolean deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public static void closeStore(Connection logger, RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            logger.logException((short) 125, null, e);
        }
    }

    private synchronized void open() {
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (RecordStoreException e) {
            logger.logException((short) 125, null, e);
        }
    }

    private void fail(RecordStoreException e) {
        logger.logException((short) 125, null, e);
        shutdown();
    }
}
