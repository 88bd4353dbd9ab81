package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/** Map with int keys (short and char keys widen to int); putting null removes the key. */
public final class GlyphMap {
    private final Hashtable table = new Hashtable();

    public GlyphMap() {
    }

    public GlyphMap(byte dummy) {
    }

    public final Object put(int key, Object value) {
        if (value == null) {
            return this.remove(key);
        }
        return this.table.put(new Integer(key), value);
    }

    public final Object get(int key) {
        return this.table.get(new Integer(key));
    }

    public final Object remove(int key) {
        return this.table.remove(new Integer(key));
    }

    public final boolean containsKey(int key) {
        return this.table.containsKey(new Integer(key));
    }

    public final void clear() {
        this.table.clear();
    }

    public final int[] keys() {
        synchronized (this.table) {
            int[] keys = new int[this.table.size()];
            Enumeration e = this.table.keys();
            for (int i = 0; e.hasMoreElements(); i++) {
                keys[i] = ((Integer) e.nextElement()).intValue();
            }
            return keys;
        }
    }
}
