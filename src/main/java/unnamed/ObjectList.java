/*
 * A growable list of object references with the same 75 percent growth as IntList; size and items
 * are public, so callers can read the backing array directly. Unlike IntList, clear and removeAt
 * set vacated slots to null, so the list no longer refers to those objects.
 */
package unnamed;

public final class ObjectList {

    private static final int EXPAND_PERCENT = 75;
    /**
     * Number of used slots at the front of items.
     */
    public int size;
    public Object items[];

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity, byte dummy) {
        this(capacity);
    }

    private ObjectList(int capacity) {
        this.items = new Object[capacity];
    }

    public final void add(Object obj) {
        if (this.size >= this.items.length) {
            this.grow();
        }
        this.items[this.size] = obj;
        this.size++;
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.items[i] = null;
        }
        this.size = 0;
    }

    public final Object get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        }
        return this.items[index];
    }

    /**
     * Compares using each stored item's equals, in index order, and returns the first match or -1.
     */
    public final int indexOf(Object obj) {
        for (int i = 0; i < this.size; i++) {
            if (this.items[i].equals(obj)) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isEmpty() {
        if (this.size == 0) {
            return true;
        }
        return false;
    }

    public final Object removeAt(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        }
        Object obj = this.items[index];
        index++;
        while (index < this.size) {
            this.items[index - 1] = this.items[index];
            index++;
        }
        this.size--;
        this.items[this.size] = null;
        return obj;
    }

    /**
     * Same step as IntList but in int arithmetic; length 0 or 1 gains one slot, and 10 becomes 17.
     */
    public final void grow() {
        int capacity = this.items.length;
        int newCapacity = capacity + capacity * EXPAND_PERCENT / 100;
        if (newCapacity == capacity) {
            newCapacity++;
        }
        Object[] arr = new Object[newCapacity];
        System.arraycopy(this.items, 0, arr, 0, this.size);
        this.items = arr;
    }

}
