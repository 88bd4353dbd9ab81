package unnamed;

// Rectangles are int[6]: x, y, width, height, right, bottom.
final class RectOps {

    static void setRect(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
        r[4] = x + w;
        r[5] = y + h;
    }

    static void copyRect(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, 6);
    }

    // Bounding box of a and b into out.
    static void mergeRects(int[] a, int[] b, int[] out) {
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        setRect(out, x, y, Math.max(a[4], b[4]) - x, Math.max(a[5], b[5]) - y);
    }
}
