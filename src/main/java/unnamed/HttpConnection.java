package unnamed;

public final class HttpConnection extends AbstractConnection implements Connection {
    /**
     * Indexed by current state, with bit n meaning a move to state n is allowed: 0 to 2 or 5; 2 to
     * 0, 3 or 5; 3 to 2; 5 to 6; none out of 1, 4 or 6.
     */
    private static final int[] stateMasks;
    private ReaderThread workerA = null;
    private ReaderThread workerB = null;
    /**
     * Set to 2 on entering state 2 and counted up by retryOrFallback; above 3 the connection falls
     * back to state 0.
     */
    private int retryCount = 0;
    private int timerId = -1;
    private boolean requestSucceeded = false;
    private String baseUrl;
    private final Object retryLock = new Object();
    private int requestCounter = 0;
    /**
     * Once set by releaseSecondWorker, later moves to state 2 start only one worker.
     */
    private boolean secondWorkerDone = false;
    /**
     * Switched between 500 and 3000 ms by setFastTimeout.
     */
    private long timeoutMillis = 3000L;
    private final Object timeoutLock = new Object();
    private boolean retryPending = false;
    private long nextRetryTime = 0L;
    private final Object statusLock = new Object();
    private boolean flagged = false;
    private int attempts = 0;
    private final Object workerLock = new Object();

    public HttpConnection(Connection sink, Connection logger, Connection scheduler, Connection packetBuilder, Connection allocator, String host, int port, SocketFactory config, ConnectionListener listener) {
        super(logger, allocator, packetBuilder, sink, config, scheduler, listener);
        this.secondWorkerDone = false;
        this.setAddress(host, port);
    }

    /**
     * Entering state 2 starts the workers; the timer then checks on them every 30 seconds.
     */
    public final void connect() {
        this.setState(2);
        this.timerId = this.scheduler.scheduleEvent(this, 30000L);
    }

    public final void scheduleTimeout() {
        this.timerId = this.scheduler.scheduleEvent(this, 30000L);
    }

    public final void setAddress(String host, int port) {
        if (port == 80) {
            this.baseUrl = new StringBuffer().append("http://").append(host).append("/").toString();
            return;
        }
        this.baseUrl = new StringBuffer().append("http://").append(host).append(":").append(port).append("/").toString();
    }

    /**
     * Ignores stale timer ids and acts only in state 2. A stalled worker, or requestSucceeded
     * still false, moves to state 0 and reports to the sink; otherwise the timer is rearmed.
     */
    public final void onTimeout(int id) {
        if (this.timerId == id && this.isConnected()) {
            boolean shouldClose;
            synchronized (this.workerLock) {
                shouldClose = this.workerA != null && this.workerA.isStalled() || this.workerB != null && this.workerB.isStalled() || !this.requestSucceeded;
            }

            if (shouldClose) {
                this.setState(0);
                // Passes whether no sent packet is waiting to be handed out, and whether markReady
                // has been called.
                this.sink.onConnectionClosed(!this.hasWindowSlot(), this.isReady());
                return;
            }

            this.timerId = this.scheduler.scheduleEvent(this, 30000L);
        }
    }

    public final void setTimeoutSeconds(short value) {
    }

    public final void cancelTimeout() {
        this.scheduler.cancelById(this.timerId);
    }

    /**
     * Returns false for the current state, an out-of-range state or a move the masks forbid.
     * Otherwise it stores the new state and runs its entry actions while holding stateLock.
     */
    protected final boolean setState(int newState) {
        synchronized (this.stateLock) {
            if (newState != this.state) {
                if (newState >= 0 && newState < powersOfTwo.length) {
                    // only transitions allowed by the mask of the current state
                    if ((powersOfTwo[newState] & stateMasks[this.state]) == 0) {
                        return false;
                    }

                    this.state = newState;
                    switch (newState) {
                        case 0:
                            this.stopWorkers();
                            this.sink.showOfflineScreen();
                            break;
                        case 2:
                            // The next retryOrFallback call raises this to 3 and schedules a
                            // retry; the one after exceeds 3 and falls back.
                            this.retryCount = 2;
                            this.sink.showConnectingScreen();
                            synchronized (this.workerLock) {
                                this.workerA = new ReaderThread(this);
                                this.workerA.start();
                                if (!this.secondWorkerDone) {
                                    this.workerB = new ReaderThread(this);
                                    this.workerB.start();
                                }
                            }

                            this.sink.onSessionStart();
                            break;
                        case 3:
                            this.stopWorkers();
                            break;
                        case 5:
                            break;
                        case 6:
                            this.stopWorkers();
                            break;
                        default:
                            return false;
                    }

                    return true;
                }

                return false;
            }

            return false;
        }
    }

    protected final long getWaitTimeout() {
        return 5000L;
    }

    /**
     * Only the current workers, and only while their running flag is set, may take packets;
     * stopWorkers clears both, so old threads get null from takeNextPacket.
     */
    protected final boolean isOwnerThread(Thread thread) {
        boolean result;
        synchronized (this.workerLock) {
            result = thread == this.workerA && this.workerA.running || thread == this.workerB && this.workerB.running;
        }

        return result;
    }

    private boolean isOpenOrClosing() {
        boolean result;
        synchronized (this.stateLock) {
            result = this.state == 2 || this.state == 5;
        }

        return result;
    }

    private int nextRequestId() {
        int result;
        synchronized (this.retryLock) {
            result = ++this.requestCounter;
        }

        return result;
    }

    /**
     * Cancels the timer, marks both workers stopped and forgets them, then wakes every thread
     * waiting on queueLock.
     */
    private void stopWorkers() {
        this.scheduler.cancelById(this.timerId);
        synchronized (this.workerLock) {
            if (this.workerA != null) {
                this.workerA.running = false;
            }

            if (this.workerB != null) {
                this.workerB.running = false;
            }

            this.workerA = null;
            this.workerB = null;
        }

        synchronized (this.queueLock) {
            this.queueLock.notifyAll();
        }
    }

    /**
     * Static helpers give package code access to this instance's private fields and methods.
     */
    static boolean isOpenOrClosing(HttpConnection connection) {
        return connection.isOpenOrClosing();
    }

    static boolean isSecondWorkerDone(HttpConnection connection) {
        return connection.secondWorkerDone;
    }

    static long getTimeoutMillis(HttpConnection connection) {
        return connection.timeoutMillis;
    }

    static int getAttempts(HttpConnection connection) {
        return connection.attempts;
    }

    static int incrementAttempts(HttpConnection connection) {
        return ++connection.attempts;
    }

    static Object getTimeoutLock(HttpConnection connection) {
        return connection.timeoutLock;
    }

    static boolean isRetryPending(HttpConnection connection) {
        return connection.retryPending;
    }

    /**
     * Always returns false, the flag's new value.
     */
    static boolean clearRetryPending(HttpConnection connection) {
        connection.retryPending = false;
        return false;
    }

    static long getNextRetryTime(HttpConnection connection) {
        return connection.nextRetryTime;
    }

    static boolean isFlagged(HttpConnection connection) {
        return connection.flagged;
    }

    static Object getStatusLock(HttpConnection connection) {
        return connection.statusLock;
    }

    static int nextRequest(HttpConnection connection) {
        return connection.nextRequestId();
    }

    static String getBaseUrl(HttpConnection connection) {
        return connection.baseUrl;
    }

    static Object getWorkerLock(HttpConnection connection) {
        return connection.workerLock;
    }

    static ReaderThread getWorkerA(HttpConnection connection) {
        return connection.workerA;
    }

    static ReaderThread getWorkerB(HttpConnection connection) {
        return connection.workerB;
    }

    /**
     * Stops the second worker permanently: secondWorkerDone keeps setState from starting another
     * one.
     */
    static void releaseSecondWorker(HttpConnection connection) {
        synchronized (connection.workerLock) {
            connection.workerB.running = false;
            connection.workerB = null;
            connection.secondWorkerDone = true;
        }

        synchronized (connection.queueLock) {
            connection.queueLock.notifyAll();
        }
    }

    static void setFastTimeout(HttpConnection connection, boolean fast) {
        if (fast) {
            connection.timeoutMillis = 500L;
            return;
        }
        connection.timeoutMillis = 3000L;
    }

    static boolean markRequestSucceeded(HttpConnection connection) {
        connection.requestSucceeded = true;
        return true;
    }

    static int resetRetryCount(HttpConnection connection) {
        connection.retryCount = 0;
        return 0;
    }

    static int getRetryCount(HttpConnection connection) {
        return connection.retryCount;
    }

    /**
     * Counts a failed attempt. Past 3 it moves to state 0 and tells the sink, but only if that
     * move was allowed. Otherwise it records a retry due 5 seconds from now. After
     * resetRetryCount, three calls schedule retries and the fourth falls back.
     */
    static void retryOrFallback(HttpConnection connection) {
        if (++connection.retryCount > 3) {
            if (connection.setState(0)) {
                connection.sink.onConnectionClosed(!connection.hasWindowSlot(), connection.isReady());
            }
        } else {
            connection.nextRetryTime = System.currentTimeMillis() + 5000L;
            connection.retryPending = true;
        }
    }

    static int decrementAttempts(HttpConnection connection) {
        return --connection.attempts;
    }

    static boolean markFlagged(HttpConnection connection) {
        connection.flagged = true;
        return true;
    }

    static {
        stateMasks = new int[]{powersOfTwo[2] | powersOfTwo[5], 0, powersOfTwo[0] | powersOfTwo[5] | powersOfTwo[3], powersOfTwo[2], 0, powersOfTwo[6], 0};
    }
}
