package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import org.junit.Test;

/** The rules of PropertyStore: entries (as in /p, 54 and 63), the delete marker, the kept record and /p. */
public class PropertyStoreTest {
    /** The record stores, as MainMidlet keeps them: one record per named store. */
    static final class Records implements Connection {
        final Hashtable stores = new Hashtable();

        public byte[] loadRecord(String name) {
            return (byte[]) stores.get(name);
        }

        public boolean saveRecord(String name, Connection data) {
            byte[] b = new byte[data.remaining()];
            System.arraycopy(data.getArray(), data.getPosition(), b, 0, b.length);
            stores.put(name, b);
            return true;
        }

        public boolean removeRecord(String name) {
            return stores.remove(name) != null;
        }
    }

    final Records records = new Records();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    PropertyStore open(String version) {
        return new PropertyStore(records, getClass().getResourceAsStream("/p"), new Connection() {
        }, version);
    }

    ByteStream entries() {
        ByteStream b = new ByteStream(bytes.toByteArray());
        bytes.reset();
        return b;
    }

    @Test
    public void eachEntryTypeIsReadKeptAndReadBackAtTheNextStart() throws Exception {
        PropertyStore store = open("1.0");
        out.writeShort(40); out.writeByte(1); out.writeLong(1L << 40);
        out.writeShort(41); out.writeByte(2); out.writeUTF("text é");
        out.writeShort(42); out.writeByte(3); out.writeInt(-7);
        out.writeShort(43); out.writeByte(4); out.writeShort(2); out.writeUTF("second"); out.writeUTF("first");
        out.writeShort(44); out.writeByte(6); out.writeShort(3); out.writeInt(3); out.writeInt(2); out.writeInt(1);
        store.loadFrom(entries());
        for (int i = 0; i < 2; i++, store = open("1.0")) {
            assertEquals(new Long(1L << 40), store.getLong(40));
            assertEquals("text é", store.getString(41));
            assertEquals(new Integer(-7), store.getInteger(42));
            assertArrayEquals("arrays come last element first", new String[] {"first", "second"}, store.getStringArray(43));
            assertArrayEquals(new int[] {1, 2, 3}, store.getIntArray(44));
        }
    }

    @Test
    public void deleteMarkerRemovesTheKeyFromTheKeptRecord() throws Exception {
        PropertyStore store = open("1.0");
        out.writeShort(40); out.writeByte(2); out.writeUTF("soon gone");
        store.loadFrom(entries());
        out.writeShort(40); out.writeByte(5);
        store.loadFrom(entries());
        assertNull(store.getString(40));
        assertNull(open("1.0").getString(40));
    }

    @Test
    public void resourcePIsMergedOnTheFirstStartAndWhenTheVersionChanges() throws Exception {
        PropertyStore store = open("1.0");
        assertEquals("1.0", store.getString(26));
        assertArrayEquals(new int[] {17070}, store.getIntArray(30));
        out.writeShort(20); out.writeByte(2); out.writeUTF("changed by the server");
        out.writeShort(40); out.writeByte(2); out.writeUTF("only the server's");
        store.loadFrom(entries());

        assertEquals("same version: p is not read", "changed by the server", open("1.0").getString(20));
        store = open("1.1");
        assertEquals("new version: p wins", "Loading", store.getString(20));
        assertEquals("keys p does not name stay", "only the server's", store.getString(40));
        assertEquals("1.1", store.getString(26));
    }

    @Test
    public void corruptRecordIsDroppedAndRefilledFromP() throws Exception {
        out.writeShort(40); out.writeByte(2); out.writeShort(9); out.writeByte('x');
        records.stores.put("PropertiesStore_v02", bytes.toByteArray());

        PropertyStore store = open("1.0");
        assertArrayEquals(new String[] {"127.0.0.1"}, store.getStringArray(29));
        assertEquals("1.0", store.getString(26));
        assertArrayEquals("kept whole again", new int[] {17070},
                new PropertyStore(records, null, new Connection() {
                }, "1.0").getIntArray(30));
    }
}
