package unnamed;

/**
 * Background thread that runs storage commands one at a time and reports each result to sink.
 * Store commands are held back until the home display is showing.
 */
public final class WorkQueueThread extends Thread implements Connection {

    private final Connection sink;
    private final PlatformSupport dataSource;
    private final Connection cache;
    private final Connection errorSink;
    private final ObjectList commandQueue;
    /**
     * Lifecycle flag. Set to <code>false</code> by the handler for
     * {@link #ACTION_QUIT} and the <code>run</code> loop terminates on the next
     * pass.
     */
    private boolean running;
    /**
     * Consulted by the worker loop to decide whether to drain the deferred
     * queue (see {@link #deferredQueue}).
     */
    private final DisplayController displayController;
    /**
     * Command codes carried in ActionHandler.code. Any other code is logged with message 115 and
     * otherwise ignored.
     */
    private static final int ACTION_LOAD_RECORD = 201;
    private static final int ACTION_STORE_RESOURCE = 202;
    private static final int ACTION_DELETE_RECORD = 203;
    private static final int ACTION_FLUSH_STORAGE = 204;
    private static final int ACTION_QUIT = 205;
    private static final int ACTION_BENCHMARK = 206;
    private static final int ACTION_SEND_STATUS = 207;
    /**
     * Shared quit command used by requestShutdown; built once in the static block.
     */
    private static final Object SHUTDOWN_MARKER;
    private final ObjectList deferredQueue;

    /**
     * Constructs the worker thread. The five arguments wire it into the rest
     * of the runtime: <code>errorSink</code> for errors caught while
     * draining the queue (see {@link #run()}), <code>sink</code> as the
     * receiver of the result of each command, <code>source</code> as the
     * record storage the commands act on, and <code>cache</code> as the
     * supplier of the bytes for store commands.
     * <p>
     * The thread is configured at minimum priority and started before the
     * constructor returns.
     *
     * @param errorSink Listener for errors raised during processing.
     * @param sink Connection that receives the results of the commands.
     * @param source Record storage; reads, adds and deletes records,
     *               flushes on {@link #ACTION_FLUSH_STORAGE} and shuts down
     *               on {@link #ACTION_QUIT}.
     * @param state Consulted to decide whether deferred commands may be drained.
     * @param cache Supplies the bytes stored by {@link #ACTION_STORE_RESOURCE}.
     */
    public WorkQueueThread(Connection errorSink, Connection sink, PlatformSupport source, DisplayController state, Connection cache) {
        running = true;
        commandQueue = new ObjectList();
        deferredQueue = new ObjectList();
        this.errorSink = errorSink;
        this.sink = sink;
        dataSource = source;
        this.displayController = state;
        this.cache = cache;
        setPriority(Thread.MIN_PRIORITY);
        // Every field is assigned before start(), so the worker thread sees them all when run()
        // begins.
        start();
    }

    /** Enqueues a flush request — see {@link #ACTION_FLUSH_STORAGE}. */
    public final void requestFlush() {
        enqueue(new ActionHandler(ACTION_FLUSH_STORAGE));
    }

    /** Drops all queued commands and enqueues a shutdown request — see {@link #ACTION_QUIT}. */
    public final void requestShutdown() {
        synchronized (commandQueue) {
            commandQueue.clear();
            // The main queue is cleared so the quit runs before anything queued earlier. The
            // deferred queue is not cleared, and while home is showing its items are taken before
            // this marker.
            commandQueue.add(SHUTDOWN_MARKER);
            commandQueue.notifyAll();
        }
    }

    /** Enqueues a request to load record {@code higher} — see {@link #ACTION_LOAD_RECORD}. */
    public final void requestLoad(long higher, int lower) {
        // Uses flag 1; sink gets the key, value and flag back with the result.
        enqueue(new ActionHandler(ACTION_LOAD_RECORD, higher, lower, (byte) 1));
    }

    /** Enqueues a status request — see {@link #ACTION_SEND_STATUS}. */
    public final void requestStatus() {
        enqueue(new ActionHandler(ACTION_SEND_STATUS));
    }

    /**
     * Enqueues a request to store the cached resource {@code lower} — see
     * {@link #ACTION_STORE_RESOURCE}.
     */
    public final void requestStore(int lower) {
        enqueue(new ActionHandler(ACTION_STORE_RESOURCE, lower, (byte) 1));
    }

    /**
     * Wakes a worker blocked on {@link #commandQueue} when deferred items
     * are waiting, so they can be drained.
     */
    public final void wakeDeferred() {
        synchronized (commandQueue) {
            // Checked under the commandQueue lock because enqueue adds deferred items under the
            // same lock.
            if (!deferredQueue.isEmpty()) {
                commandQueue.notifyAll();
            }
        }
    }

    /**
     * Enqueues a record deletion — see {@link #ACTION_DELETE_RECORD}.
     */
    public final void requestDelete(long higher, int lower, byte flag) {
        enqueue(new ActionHandler(ACTION_DELETE_RECORD, higher, lower, flag));
    }

    /**
     * The worker loop. Blocks on {@link #commandQueue} until a command
     * arrives or deferred items become eligible (when {@link #displayController}'s
     * flag is set), then dispatches the command:
     * <ul>
     *   <li>with full handling while the data source is available;</li>
     *   <li>with a reduced set of answers otherwise.</li>
     * </ul>
     * Yields after each command.
     */
    public final void run() {
        while (running)
                try {
                    // Poll for the next item the worker can act on. If the
                    // main queue is empty and no deferred item may be
                    // drained, block on commandQueue until something
                    // comes in.
                    ActionHandler next = null;
                    // Both queues are guarded by the commandQueue monitor.
                    synchronized (commandQueue) {
                        if (commandQueue.isEmpty() && (!displayController.isHomeShowing() || deferredQueue.isEmpty()))
                            try {
                                // The wait is not repeated in a loop. After a wake-up, an
                                // interrupt or a notify with nothing eligible, next stays null and
                                // the outer loop checks again.
                                commandQueue.wait();
                            }
                            catch (InterruptedException ignored) {
                            }
                        // While home is showing, deferred items take precedence over the main
                        // queue.
                        if (displayController.isHomeShowing() && !deferredQueue.isEmpty())
                            next = (ActionHandler)deferredQueue.removeAt(0);
                        else if (!commandQueue.isEmpty())
                            next = (ActionHandler)commandQueue.removeAt(0);
                    }
                    if (next != null) {
                        // Two dispatch shapes branch on
                        // dataSource.isAvailable(): full handling
                        // while the storage is available, a reduced
                        // set of answers otherwise.
                        if (dataSource.isAvailable()) {
                            // Availability is checked before each command and again after it, so a
                            // command that makes storage unavailable is followed by onUnavailable.
                            switch (next.code) {
                                case ACTION_STORE_RESOURCE: {
                                    byte msg[];
                                    // When the cache has no data for the entry, sink gets no
                                    // callback at all.
                                    if ((msg = cache.getEntryData(next.value, next.flag)) != null) {
                                        long higher;
                                        // -1 signals that the record could not be added.
                                        if ((higher = dataSource.addRecord(msg)) == -1L) {
                                            sink.onStoreFailed(next.value, next.flag);
                                            break;
                                        }
                                        sink.onStored(higher, next.value, next.flag);
                                    }
                                    break;
                                }
                                case ACTION_DELETE_RECORD:
                                    dataSource.deleteRecord(next.key);
                                    sink.onDeleted(next.key, next.value, next.flag);
                                    break;
                                case ACTION_FLUSH_STORAGE:
                                    dataSource.flushStorage();
                                    sink.onFlushed();
                                    break;
                                case ACTION_QUIT:
                                    // The loop ends after this pass; commands still queued are
                                    // never run.
                                    running = false;
                                    dataSource.shutdown();
                                    break;
                                case ACTION_BENCHMARK:
                                  {
                                     int maxBlocks = next.value;

                                     // Local outputs: total bytes
                                     // written/read, time spent in
                                     // the store and read phases,
                                     // and per-phase record counts.
                                     // Reported in one summary call.
                                     int totalCreateMs = 0, totalReadMs = 0;
                                     int produced = 0, consumed = 0;
                                     short created = 0, read = 0;
                                     // Per-round record ids so
                                     // the remove pass can
                                     // delete exactly what was
                                     // stored.
                                     long[] ids = new long[maxBlocks];

                                     // Phase 1: store. Round n
                                     // writes a payload of
                                     // (n+1)*1000 bytes; we
                                     // stop at the first round
                                     // where addRecord() returns
                                     // -1.
                                     int n = 0;
                                     for (; n < maxBlocks; n++) {
                                        // Round sizes are 1000, 2000 and 3000 bytes for three
                                        // rounds, so produced is 6000 when every add succeeds.
                                        int len = (n + 1) * 1000;
                                        byte[] payload = new byte[len];
                                        long t0 = System.currentTimeMillis();
                                        long idRet = dataSource.addRecord(payload);
                                        long t1 = System.currentTimeMillis();
                                        // After the break, n equals created, and ids[0..n) holds
                                        // exactly the stored records.
                                        if (idRet == -1L) {
                                           // Storage full —
                                           // stop here, ids[0..n)
                                           // hold what was
                                           // created.
                                           break;
                                        }
                                        produced += len;
                                        created++;
                                        // Elapsed milliseconds are narrowed to int; each per-call
                                        // difference is small.
                                        totalCreateMs += (int)(t1 - t0);
                                        ids[n] = idRet;
                                     }

                                     // Phase 2: read every id we
                                     // just stored. Skip ids that
                                     // come back null.
                                     for (int i = 0; i < n; i++) {
                                        long t0 = System.currentTimeMillis();
                                        byte[] payload = dataSource.readRecord(ids[i]);
                                        long t1 = System.currentTimeMillis();
                                        // A null read adds neither time nor bytes, so consumed can
                                        // be below produced.
                                        if (payload != null) {
                                           totalReadMs += (int)(t1 - t0);
                                           read++;
                                           consumed += payload.length;
                                        }
                                     }

                                     // Phase 3: remove every
                                     // id we stored.
                                     for (int i = 0; i < n; i++) {
                                        // Every stored record is deleted whether or not it could
                                        // be read back.
                                        dataSource.deleteRecord(ids[i]);
                                     }

                                     // Report summary counters.
                                     sink.onBenchmark(consumed, produced, totalReadMs, read, created, totalCreateMs);
                                     break;
                                  }
                                case ACTION_LOAD_RECORD:
                                  {
                                     byte data[];

                                     if ((data = dataSource.readRecord(next.key)) == null) {
                                        // sink receives the key, value and flag back, so the
                                        // failure can be matched to the request.
                                        sink.onLoadFailed(next.key, next.value, next.flag);
                                        break;
                                     }
                                     sink.onLoaded(next.key, data, next.value, next.flag);
                                     break;
                                  }
                                case ACTION_SEND_STATUS:
                                    sink.onStatus(dataSource.getStatus());
                                    break;
                                default:
                                    errorSink.logMessageWithValue((short)2, (short)115, null, next.code);
                                    break;
                            }
                            if (!dataSource.isAvailable())
                                sink.onUnavailable();
                        } else {
                            // The storage is unavailable: loads are answered
                            // as missing, stores and deletions are dropped.
                            switch (next.code) {
                                case ACTION_STORE_RESOURCE:
                                case ACTION_DELETE_RECORD:
                                    // Dropped without any callback to sink.
                                    break;
                                case ACTION_LOAD_RECORD:
                                    sink.onLoadFailed(next.key, next.value, next.flag);
                                    break;
                                case ACTION_BENCHMARK:
                                    sink.onUnavailable();
                                    break;
                                case ACTION_FLUSH_STORAGE:
                                    // Flush is still attempted and confirmed even while storage is
                                    // unavailable.
                                    dataSource.flushStorage();
                                    sink.onFlushed();
                                    break;
                                case ACTION_SEND_STATUS:
                                    // Status 0 is reported in place of dataSource.getStatus().
                                    sink.onStatus(0);
                                    break;
                                case ACTION_QUIT:
                                    running = false;
                                    dataSource.shutdown();
                                    break;
                                default:
                                    errorSink.logMessageWithValue((short)2, (short)115, null, next.code);
                                    break;
                            }
                        }
                        // Lets other threads run between commands; the thread already runs at
                        // minimum priority.
                        Thread.yield();
                    }
                }
                catch (Throwable t) {
                    // Catching Throwable keeps the worker loop alive after any failure in a
                    // command. A failure while logging is swallowed for the same reason.
                    try {
                        errorSink.logException((short)125, t.toString(), t);
                    }
                    catch (Throwable ignored) {
                    }
                }
    }

    /**
     * Enqueues a benchmark request — see {@link #ACTION_BENCHMARK}. Runs
     * three store/read/delete rounds with payloads growing by 1000 bytes
     * per round.
     */
    public final void requestBenchmark() {
        // Three rounds: 1000, 2000 and 3000 bytes.
        enqueue(new ActionHandler(ACTION_BENCHMARK, 3));
    }

    // ------------------------------------------------------------------
    // Internals
    // ------------------------------------------------------------------

    static {
        SHUTDOWN_MARKER = new ActionHandler(ACTION_QUIT);
    }

    private void enqueue(ActionHandler w) {
        synchronized (commandQueue) {
            // Store commands (ACTION_STORE_RESOURCE) go to the deferred
            // queue, which is only drained while state.isHomeShowing()
            // holds; they do not wake the worker. Other commands go into
            // the main queue.
            if (w.code == ACTION_STORE_RESOURCE)
                deferredQueue.add(w);
            else {
                commandQueue.add(w);
                commandQueue.notifyAll();
            }
        }
    }
}
