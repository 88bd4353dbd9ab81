package unnamed;

/**
 * One queued event or command. EventPump switches on {@code type} and WorkQueueThread on
 * {@code code}, so each constructor sets both (and {@code time}/{@code key}, {@code mode}/{@code flag}).
 */
public final class ActionHandler {
    public int type;
    public short code;
    public int value;
    public long key;
    public byte flag;
    public long deadline;
    public long time;
    public byte mode;
    public int y;
    public Connection packet;
    public String text;
    public short subCode;
    public Panel handler;
    public int id;
    public boolean first;
    public boolean second;
    public int last;
    public Connection target;
    public Runnable task;
    public TextListener textListener;
    public byte[] data;
    public int extra;
    public Throwable cause;

    public ActionHandler(int type) {
        this.type = type;
        this.code = (short) type;
    }

    public ActionHandler(int type, int value) {
        this(type);
        this.value = value;
    }

    public ActionHandler(int type, int x, int y) {
        this(type, x);
        this.y = y;
    }

    public ActionHandler(int type, int value, byte mode) {
        this(type, value);
        this.mode = this.flag = mode;
    }

    public ActionHandler(int type, long time, int value, byte mode) {
        this(type, value, mode);
        this.time = this.key = time;
    }

    public ActionHandler(long time, byte[] data, int value, byte mode) {
        this(51, time, value, mode);
        this.data = data;
    }

    public ActionHandler(int value, int y, int extra, short code, short subCode, int last) {
        this(55, value, y);
        this.extra = extra;
        this.code = code;
        this.subCode = subCode;
        this.last = last;
    }

    public ActionHandler(boolean first, boolean second) {
        this(8);
        this.first = first;
        this.second = second;
    }

    public ActionHandler(boolean first) {
        this(60);
        this.first = first;
    }

    public ActionHandler(Runnable task) {
        this(40);
        this.task = task;
    }

    public ActionHandler(int y, Connection z) {
        this(4);
        this.y = y;
        this.packet = z;
    }

    public ActionHandler(short code, String text, Throwable cause) {
        this(20);
        this.code = code;
        this.text = text;
        this.cause = cause;
    }

    public ActionHandler(int type, short level, short code, String text, long time) {
        this(type);
        this.subCode = level;
        this.code = code;
        this.text = text;
        this.time = time;
    }

    public ActionHandler(Connection target, long deadline, int id) {
        this(31);
        this.target = target;
        this.deadline = deadline;
        this.id = id;
    }

    public ActionHandler(TextListener panel, String text) {
        this(30);
        this.textListener = panel;
        this.text = text;
    }

    public final boolean isDue() {
        return System.currentTimeMillis() >= this.deadline;
    }

    // The camera actions (SHOW_VIEW_FINDER, CAPTURE_IMAGE) register here; the camera code that would post
    // their type-62 event is not part of this program, so nothing is kept.
    public static void register(Panel panel, short actionId) {
    }
}
