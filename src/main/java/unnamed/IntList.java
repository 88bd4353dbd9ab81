/*
 * A growable list of primitive ints whose backing array grows by 75 percent when full, with
 * index-checked get, set and removeAt. clear only resets the count, so the array keeps its size
 * for reuse.
 */
package unnamed;

public final class IntList {

    /**
     * Growth step as a percentage of the current length; for example, 10 slots become 17, then 29.
     */
    private static final int EXPAND_PERCENT = 75;
    /**
     * A zero capacity shares this empty array, so nothing is allocated until the first add.
     */
    private static final int[] EMPTY = {};
    private int values[];
    private int count;

    public IntList() {
        this(10);
    }

    /**
     * Public route to the private constructor; the byte argument is ignored.
     */
    public IntList(int capacity, byte dummy) {
        this(capacity);
    }

    private IntList(int capacity) {
        this.values = capacity == 0 ? EMPTY : new int[capacity];
    }

    public final void add(int value) {
        if (this.count >= this.values.length) {
            this.grow();
        }
        this.values[this.count] = value;
        this.count++;
    }

    public final void clear() {
        this.count = 0;
    }

    public final int get(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        return this.values[index];
    }

    public final int indexOf(int value) {
        for (int i = 0; i < this.count; i++) {
            if (this.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts every later element one slot left, so the cost grows with the number of elements
     * after index.
     */
    public final int removeAt(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        int value = this.values[index];
        index++;
        while (index < this.count) {
            this.values[index - 1] = this.values[index];
            index++;
        }
        this.count--;
        return value;
    }

    public final int set(int index, int value) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        int existing = this.values[index];
        this.values[index] = value;
        return existing;
    }

    public final int size() {
        return this.count;
    }

    /**
     * Adds 75 percent in long arithmetic so the comparison with Integer.MAX_VALUE sees an
     * overflow. When that adds nothing, as for length 0 or 1 (1*75/100 = 0), the length grows by
     * one so add always gains a slot. Only the count used slots are copied.
     */
    private void grow() {
        long length = this.values.length;
        long newLength = length + (long) this.values.length * EXPAND_PERCENT / 100L;
        if (newLength == length) {
            newLength++;
        }
        if (newLength > 2147483647L) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int[] arr = new int[(int) newLength];
        System.arraycopy(this.values, 0, arr, 0, this.count);
        this.values = arr;
    }

}
