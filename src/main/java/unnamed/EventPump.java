/*
 * Moves UI input, storage callbacks, log requests and timed callbacks onto one worker thread.
 * Producer methods, called from other threads, wrap each call in an ActionHandler tagged with a
 * type number and append it to queue, whose monitor also guards the deadline-sorted pending list
 * and the key-repeat fields. run() waits on that monitor, takes a due scheduled event before any
 * queued one, and switches on the type to forward the call to listener, view, logger, display,
 * output or the event's own target. After each pass it renders the view and synthesizes key
 * repeats, so attachView, and output for storage events, must be set before run starts.
 */
package unnamed;

public final class EventPump implements Connection, Runnable {
    /**
     * Guards hiddenAt, lastInputTime and shownAt, kept apart from the queue monitor so reading
     * timestamps does not contend with event traffic.
     */
    private final Object timeLock = new Object();
    /**
     * Receives storage callbacks (types 51–59) on the pump thread; it starts null and those cases
     * dereference it directly.
     */
    public Connection output = null;
    private final Connection display;
    /**
     * Set by a type-61 event; the next idle wait then caps at 2592000000 ms instead of 150 ms and
     * turns this flag into resetPending.
     */
    private boolean stopped;
    /**
     * FIFO of immediate events; its monitor also guards pending, pressedKey, lastKeyTime and
     * keyPressTime, and run() waits on it.
     */
    private final ObjectList queue = new ObjectList();
    private final Object idLock = new Object();
    /**
     * Last id handed out by nextSequence, guarded by idLock.
     */
    private int sequence = 0;
    private long hiddenAt = 0L;
    /**
     * Last time the key was confirmed held; a gap over 1500 ms ends the repeat.
     */
    private long lastKeyTime = 0L;
    private long lastInputTime = 0L;
    private long shownAt = 0L;
    private final Connection logger;
    private final Connection listener;
    /**
     * Key currently being auto-repeated, 0 meaning none.
     */
    private int pressedKey = 0;
    /**
     * Start of the hold; repeats begin once more than 500 ms have passed since it.
     */
    private long keyPressTime = 0L;
    public boolean running = false;
    /**
     * Set when the pump goes idle after a stop; the first non-log event afterwards clears it and
     * calls surface.refreshState().
     */
    private boolean resetPending;
    private final Connection surface;
    /**
     * Timed events sorted by ascending deadline; takeNext serves its head as soon as it is due.
     */
    private final ObjectList pending = new ObjectList();
    public DisplayController view;

    /**
     * The first argument becomes logger; the three timestamps start at construction time so their
     * getters never report 0 before the first input or visibility change.
     */
    public EventPump(Connection screen, Connection listener, Connection display, Connection surface) {
        this.logger = screen;
        this.listener = listener;
        this.display = display;
        this.surface = surface;
        long now = System.currentTimeMillis();
        this.lastInputTime = now;
        this.hiddenAt = now;
        this.shownAt = now;
    }

    /**
     * notifyAll wakes run() from its timed wait so the event is handled without waiting out the
     * 150 ms poll.
     */
    public final void enqueue(ActionHandler event) {
        synchronized (this.queue) {
            this.queue.add(event);
            this.queue.notifyAll();
        }
    }

    public final void onFlushed() {
        this.enqueue(new ActionHandler(54));
    }

    public final void onUnavailable() {
        this.enqueue(new ActionHandler(56));
    }

    public final void onLoaded(long time, byte[] data, int value, byte mode) {
        this.enqueue(new ActionHandler(time, data, value, mode));
    }

    public final void onStored(long time, int value, byte mode) {
        this.enqueue(new ActionHandler(57, time, value, mode));
    }

    public final void onDeleted(long time, int value, byte mode) {
        this.enqueue(new ActionHandler(53, time, value, mode));
    }

    public final void onLoadFailed(long time, int value, byte mode) {
        this.enqueue(new ActionHandler(52, time, value, mode));
    }

    public final void onStoreFailed(int value, byte mode) {
        this.enqueue(new ActionHandler(58, value, mode));
    }

    public final void onBenchmark(int value, int y, int extra, short code, short subCode, int last) {
        this.enqueue(new ActionHandler(value, y, extra, code, subCode, last));
    }

    // Removes a scheduled event by the id returned from scheduleEvent
    public final boolean cancelById(int id) {
        // nextSequence never returns a negative value, so -1 is rejected without taking the lock.
        if (id == -1) {
            return false;
        } else {
            synchronized (this.queue) {
                int count = this.pending.size;

                // Only the first match is removed; an event already taken by run() has left
                // pending, so cancelling it then returns false.
                for (int i = 0; i < count; i++) {
                    if (((ActionHandler) this.pending.get(i)).id == id) {
                        this.pending.removeAt(i);
                        return true;
                    }
                }

                return false;
            }
        }
    }

    public final void showConnectingScreen() {
        this.enqueue(new ActionHandler(1));
    }

    public final void showOfflineScreen() {
        this.enqueue(new ActionHandler(2));
    }

    public final void onSessionStart() {
        this.enqueue(new ActionHandler(3));
    }

    public final void showErrorDialog() {
        this.enqueue(new ActionHandler(7));
    }

    public final void onConnectionClosed(boolean first, boolean second) {
        this.enqueue(new ActionHandler(first, second));
    }

    public final void resendHandshake() {
        this.enqueue(new ActionHandler(41));
    }

    /**
     * Delegates to logger on the caller's thread, unlike the log methods, which queue their work.
     */
    public final int getDebugLevel() {
        return this.logger.getDebugLevel();
    }

    public final long getHiddenAt() {
        synchronized (this.timeLock) {
            return this.hiddenAt;
        }
    }

    public final long getLastInputTime() {
        synchronized (this.timeLock) {
            return this.lastInputTime;
        }
    }

    public final long getShownAt() {
        synchronized (this.timeLock) {
            return this.shownAt;
        }
    }

    public final int getLogThreshold() {
        return this.logger.getLogThreshold();
    }

    public final void onStatus(int value) {
        this.enqueue(new ActionHandler(59, value));
    }

    /**
     * Records the time before queueing type 33, which calls display.hideNotify() later on the pump
     * thread.
     */
    public final void hideNotify() {
        long now = System.currentTimeMillis();
        synchronized (this.timeLock) {
            this.hiddenAt = now;
        }

        this.enqueue(new ActionHandler(33));
    }

    public final void postRunnable(Runnable task) {
        this.enqueue(new ActionHandler(task));
    }

    /**
     * Starts a repeat hold: pressedKey and both timestamps are set under the same monitor as the
     * enqueue, so the repeat check in run() never sees the key without its times.
     */
    public final void keyPressed(int keyCode) {
        long now = System.currentTimeMillis();
        this.markInput(now);
        synchronized (this.queue) {
            this.pressedKey = keyCode;
            this.lastKeyTime = this.keyPressTime = now;
            this.enqueue(new ActionHandler(10, keyCode));
        }
    }

    /**
     * Ends auto-repeat; type-11 repeats already queued are still delivered.
     */
    public final void clearPressed() {
        synchronized (this.queue) {
            this.pressedKey = 0;
        }
    }

    /**
     * Platform repeat notifications only keep a hold alive; the repeats the view receives are
     * generated by the loop in run().
     */
    public final void keyRepeated(int keyCode) {
        synchronized (this.queue) {
            if (this.pressedKey == 0) {
                this.pressedKey = keyCode;
                // If lastKeyTime is 10000, keyPressTime becomes 9499, 501 ms back, just past the
                // 500 ms repeat delay.
                this.lastKeyTime = System.currentTimeMillis();
                // Back-date the press so the next loop pass repeats right away
                this.keyPressTime = this.lastKeyTime - 500L - 1L;
            } else if (keyCode == this.pressedKey) {
                // Same key: only the liveness time is refreshed, so keyPressTime keeps the
                // original repeat timing.
                this.lastKeyTime = System.currentTimeMillis();
            } else {
                // A repeat for a different key cancels the hold rather than switching to it.
                this.pressedKey = 0;
            }
        }
    }

    public final void dispatchMessage(int value, Connection target) {
        this.enqueue(new ActionHandler(value, target));
    }

    public final void menuCommand(int index) {
        this.markInput(System.currentTimeMillis());
        this.enqueue(new ActionHandler(9, index));
    }

    /**
     * Coalesces drags, but only the queue head is inspected, so a drag queued behind another event
     * is kept; drags and releases do not update lastInputTime, unlike presses.
     */
    public final void pointerDragged(int x, int y) {
        ActionHandler event = new ActionHandler(14, x, y);
        synchronized (this.queue) {
            // Drop a queued drag at the head so drags do not pile up
            if (!this.queue.isEmpty() && ((ActionHandler) this.queue.get(0)).type == event.type) {
                this.queue.removeAt(0);
            }

            this.queue.add(event);
            this.queue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y) {
        this.markInput(System.currentTimeMillis());
        this.enqueue(new ActionHandler(12, x, y));
    }

    public final void pointerReleased(int x, int y) {
        this.enqueue(new ActionHandler(13, x, y));
    }

    /**
     * Dropped while the pump is stopped or waiting for its reset.
     */
    public final void checkPermissionPrompt() {
        if (!this.stopped && !this.resetPending) {
            this.enqueue(new ActionHandler(32));
        }
    }

    /**
     * The stack trace prints at once on the calling thread when debug level exceeds 0; the event
     * is queued only when debug level or log threshold is at least 1, and the logger receives it
     * later on the pump thread.
     */
    public final void logException(short code, String text, Throwable cause) {
        if (this.logger.getDebugLevel() > 0) {
            cause.printStackTrace();
        }

        if (1 <= Math.max(this.logger.getDebugLevel(), this.logger.getLogThreshold())) {
            this.enqueue(new ActionHandler(code, text, cause));
        }
    }

    /**
     * Queued only when level does not exceed the larger of debug level and log threshold; with
     * debug 0 and threshold 2, levels 1 and 2 are queued and 3 is dropped.
     */
    public final void logError(short level, short code) {
        if (level <= Math.max(this.logger.getDebugLevel(), this.logger.getLogThreshold())) {
            this.enqueue(new ActionHandler(21, level, code, null, 0L));
        }
    }

    /**
     * Same level filter as logError, with text attached.
     */
    public final void logMessage(short level, short code, String text) {
        if (level <= Math.max(this.logger.getDebugLevel(), this.logger.getLogThreshold())) {
            this.enqueue(new ActionHandler(22, level, code, text, 0L));
        }
    }

    /**
     * Same level filter, carrying text and a long value.
     */
    public final void logMessageWithValue(short level, short code, String text, long value) {
        if (level <= Math.max(this.logger.getDebugLevel(), this.logger.getLogThreshold())) {
            this.enqueue(new ActionHandler(23, level, code, text, value));
        }
    }

    public final void setAnimating(boolean flag) {
        this.enqueue(new ActionHandler(flag));
    }

    /**
     * Each pass waits, takes at most one event, dispatches it, renders and checks key repeat.
     * running is read only at the top of a pass, so clearing it takes effect after the current
     * wait and pass finish.
     */
    public final void run() {
        this.running = true;
        this.stopped = false;
        // Both stop flags are reset so a restarted loop begins in normal 150 ms polling.
        this.resetPending = false;

        while (this.running) {
            try {
                synchronized (this.queue) {
                    // Only chooses the idle cap; after a type-61 event the thread sleeps until an
                    // enqueue or scheduleEvent notifies it or a scheduled deadline arrives.
                    boolean wasStopped = this.stopped;
                    long waitTime;
                    if (this.queue.isEmpty()) {
                        // Wait until the next scheduled event is due, capped by the poll interval
                        long maxWait = wasStopped ? 2592000000L : 150L;
                        if (!this.pending.isEmpty()) {
                            ActionHandler next;
                            if (!(next = (ActionHandler) this.pending.get(0)).isDue()) {
                                long now = System.currentTimeMillis();
                                // Example: head due in 40 ms waits 40 ms; due in 1000 ms waits 150
                                // ms and recomputes on waking.
                                waitTime = Math.min(next.deadline - now, maxWait);
                            } else {
                                waitTime = 0L;
                            }
                        } else {
                            waitTime = maxWait;
                        }
                    } else {
                        // Queued work is handled at once.
                        waitTime = 0L;
                    }

                    long timeout = waitTime;
                    if (waitTime > 0L) {
                        // The stop is converted only when the loop is about to sleep, so events
                        // queued after a stop are drained first.
                        if (this.stopped) {
                            this.resetPending = true;
                            this.stopped = false;
                        }

                        // wait releases the queue monitor while sleeping, letting producers
                        // enqueue and notify.
                        this.queue.wait(timeout);
                    }
                }

                // Dispatch runs outside the monitor, so other threads can keep queueing while a
                // handler runs.
                ActionHandler next = this.takeNext();
                // Log events (types 20–23) and idle wakeups do not count as activity; any other
                // event ends the reset state and refreshes the surface before it is handled.
                if (this.resetPending) {
                    boolean wakes;
                    if (next == null) {
                        wakes = false;
                    } else {
                        switch (next.type) {
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                wakes = false;
                                break;
                            default:
                                wakes = true;
                        }
                    }

                    if (wakes) {
                        this.resetPending = false;

                        this.surface.refreshState();
                    }
                }

                // Idle pass: while the view is animating, every layer from the first visible one
                // to the top gets the elapsed time.
                if (next == null) {
                    DisplayController controller;
                    if ((controller = this.view).animating && !controller.layerStack.isEmpty()) {
                        int first = controller.firstVisibleIndex();

                        for (int index = first; index < controller.layerStack.size; index++) {
                            controller.layerAt(index).setState(controller.elapsedMillis());
                        }
                    }
                } else {
                    ActionHandler event = next;

                    try {
                        switch (event.type) {
                            case 1:
                                this.listener.showConnectingScreen();
                                break;
                            case 2:
                                this.listener.showOfflineScreen();
                                break;
                            case 3:
                                this.listener.onSessionStart();
                                break;
                            case 4:
                                this.listener.dispatchMessage(event.y, event.packet);
                                break;
                            case 7:
                                this.listener.showErrorDialog();
                                break;
                            case 8:
                                this.listener.onConnectionClosed(event.first, event.second);
                                break;
                            case 9:
                                // Menu commands go to the top layer only; with no layer the index
                                // is dropped.
                                if (this.view != null) {
                                    DisplayController controller = this.view;
                                    int index = event.value;
                                    Panel panel;
                                    if ((panel = controller.topLayer()) != null) {
                                        panel.fireIndexed(index);
                                    }
                                }
                                break;
                            case 10:
                                if (this.view != null) {
                                    this.view.keyPressed(event.value);
                                }
                                break;
                            case 11:
                                if (this.view != null) {
                                    DisplayController current = this.view;
                                    int keyCode = event.value;
                                    DisplayController controller = current;
                                    Panel panel;
                                    if ((panel = current.topLayer()) != null) {
                                        try {
                                            panel.keyRepeated(keyCode);
                                        } catch (Exception e) {
                                            // A failing repeat is logged through the view's
                                            // errorSink with code 111 instead of reaching the
                                            // outer handler.
                                            controller.errorSink.logMessage((short) 1, (short) 111, e.getMessage());
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if (this.view != null) {
                                    DisplayController current = this.view;
                                    int x = event.value;
                                    int y = event.y;
                                    DisplayController controller = current;
                                    // A press starts a gesture: lastFrameTime marks the press
                                    // time, viewportX/viewportY hold the press point,
                                    // viewportHeight tracks the latest y, and pauseFlag (moved
                                    // past threshold) and tickCount (drag steps) reset.
                                    current.lastFrameTime = System.currentTimeMillis();
                                    controller.viewportHeight = y;
                                    controller.viewportY = y;
                                    controller.viewportX = x;
                                    controller.pauseFlag = false;
                                    controller.tickCount = 0;
                                    // The layer under the press receives the whole gesture; if
                                    // none, later drags and the release do nothing.
                                    controller.focusLayer = controller.layerCovering(y);
                                    if (controller.focusLayer != null) {
                                        controller.focusLayer.focusAt(x, y);
                                    }
                                }
                                break;
                            case 13:
                                if (this.view != null) {
                                    DisplayController current = this.view;
                                    int x = event.value;
                                    int y = event.y;
                                    DisplayController controller = current;
                                    // The release counts only if the pointer is still over the
                                    // layer that took the press.
                                    if (current.focusLayer != null && controller.focusLayer == controller.layerCovering(y)) {
                                        boolean moved = controller.pauseFlag;
                                        // A slow drag scrolls by the last step, a quick one also flings
                                        if (controller.pauseFlag) {
                                            controller.focusLayer.scrollBy(controller.viewportHeight - y, 1);
                                            if (System.currentTimeMillis() - controller.lastFrameTime < 500L) {
                                                controller.tickCount++;
                                                // Example: press at y=400, three drag steps, release
                                                // at y=100 within 500 ms: tickCount becomes 4, step
                                                // is 300/4 = 75, then scrollBy(75, 2) and
                                                // scrollBy(37, 4).
                                                int step = (controller.viewportY - y) / controller.tickCount;
                                                controller.focusLayer.scrollBy(step, controller.tickCount >> 1);
                                                controller.focusLayer.scrollBy(step >> 1, controller.tickCount);
                                            }

                                            controller.viewportHeight = y;
                                        }

                                        // Called for both taps and drags; moved is the pauseFlag
                                        // read before scrolling.
                                        controller.focusLayer.activateAt(x, y, moved);
                                    }

                                    // Gesture state is cleared even when the release lands outside
                                    // the focus layer.
                                    controller.pauseFlag = false;
                                    controller.focusLayer = null;
                                }
                                break;
                            case 14:
                                if (this.view != null) {
                                    DisplayController current = this.view;
                                    int x = event.value;
                                    int y = event.y;
                                    DisplayController controller = current;
                                    boolean moved;
                                    if (current.pauseFlag) {
                                        moved = true;
                                    } else {
                                        // Movement only counts once it passes the threshold
                                        int threshold = controller.dragThreshold > 0 ? controller.dragThreshold : controller.screenHeight / 60;
                                        // Example: screenHeight 600 and dragThreshold 0 give
                                        // threshold 10, so moving from y=100 to y=111 sets
                                        // pauseFlag; once set it stays set until release.
                                        controller.pauseFlag = Math.abs(y - controller.viewportY) > threshold || Math.abs(x - controller.viewportX) > threshold;
                                        moved = controller.pauseFlag;
                                    }

                                    if (moved && controller.focusLayer != null && controller.focusLayer == controller.layerCovering(y)) {
                                        // Passes the step since the last drag plus the total
                                        // offset from the press point on both axes.
                                        controller.focusLayer.handleScroll(controller.viewportHeight - y, controller.viewportX - x, controller.viewportY - y, 1);
                                        controller.viewportHeight = y;
                                        controller.tickCount++;
                                    }
                                }
                                break;
                            case 20:
                                this.logger.logException(event.code, event.text, event.cause);
                                break;
                            case 21:
                                this.logger.logError(event.subCode, event.code);
                                break;
                            case 22:
                                this.logger.logMessage(event.subCode, event.code, event.text);
                                break;
                            case 23:
                                this.logger.logMessageWithValue(event.subCode, event.code, event.text, event.time);
                                break;
                            case 30:
                                event.textListener.report(event.text);
                                break;
                            case 31:
                                event.target.onTimeout(event.id);
                                break;
                            case 32:
                                this.listener.checkPermissionPrompt();
                                break;
                            case 33:
                                this.display.hideNotify();
                                break;
                            case 40:
                                event.task.run();
                                break;
                            case 41:
                                this.listener.resendHandshake();
                                break;
                            case 51:
                                // Types 51–59 need output assigned.
                                this.output.onLoaded(event.time, event.data, event.value, event.mode);
                                break;
                            case 52:
                                this.output.onLoadFailed(event.time, event.value, event.mode);
                                break;
                            case 53:
                                this.output.onDeleted(event.time, event.value, event.mode);
                                break;
                            case 54:
                                this.output.onFlushed();
                                break;
                            case 55:
                                this.output.onBenchmark(event.value, event.y, event.extra, event.code, event.subCode, event.last);
                                break;
                            case 56:
                                this.output.onUnavailable();
                                break;
                            case 57:
                                this.output.onStored(event.time, event.value, event.mode);
                                break;
                            case 58:
                                this.output.onStoreFailed(event.value, event.mode);
                                break;
                            case 59:
                                this.output.onStatus(event.value);
                                break;
                            case 60:
                                if (this.view != null) {
                                    this.view.setAnimating(event.first);
                                }
                                break;
                            case 61:
                                // Only marks the stop; its effect comes at the next idle wait.
                                this.stopped = true;
                                break;
                            case 62:
                                if (event.handler != null) {
                                    event.handler.fireAction(event.code);
                                } else {
                                    // Type 62 without a handler is reported with code 71 instead
                                    // of failing.
                                    this.logger.logMessage((short) 2, (short) 71, "N");
                                }
                                break;
                            default:
                                // Unknown types are logged with code 70 and the type number as
                                // value.
                                this.logger.logMessageWithValue((short) 2, (short) 70, null, event.type);
                        }
                    } catch (Exception e) {
                        // Handler exceptions are logged with code 91 and the type as text, and the
                        // pass continues to rendering.
                        this.logger.logException((short) 91, Integer.toString(event.type), e);
                    }
                }

                // Runs after every pass, idle ones included, and uses view without a null check,
                // so attachView must come before run; otherwise each pass throws into the outer
                // catch.
                this.view.renderFrame();
                synchronized (this.queue) {
                    // Repeat a held key while the top layer accepts it and repeats keep coming
                    if (this.pressedKey != 0) {
                        long now = System.currentTimeMillis();
                        boolean held;
                        DisplayController controller = this.view;
                        int keyCode = this.pressedKey;
                        Panel panel;
                        // keyPressTime is not advanced, so once the hold passes 500 ms every pass
                        // queues another type-11 event. Example: press at t=0 with no platform
                        // repeats: at t=600 a repeat is queued; at t=1600 now - lastKeyTime is
                        // 1600 > 1500 and the hold ends.
                        held = (panel = controller.topLayer()) != null && panel.repeatsKey(keyCode);
                        if (!held || now - this.lastKeyTime > 1500L) {
                            this.pressedKey = 0;
                        } else if (now - this.keyPressTime > 500L) {
                            this.enqueue(new ActionHandler(11, this.pressedKey));
                        }
                    }
                }
            } catch (Throwable t) {
                // Failures in a pass, including from the logger itself, are swallowed so the loop
                // keeps running.
                try {
                    this.logger.logException((short) 71, t.toString(), t);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    // Inserts a timed event into the pending list, kept sorted by deadline
    public final int scheduleEvent(Connection target, long delay) {
        // delay is in milliseconds from now; the returned id can be passed to cancelById.
        long deadline = System.currentTimeMillis() + delay;
        ActionHandler event = new ActionHandler(target, deadline, this.nextSequence());
        synchronized (this.queue) {
            if (this.pending.isEmpty()) {
                this.pending.add(event);
            } else {
                int count = this.pending.size;

                int index;
                // Stops at the first entry whose deadline is not earlier, so a new event goes
                // before existing ones with the same deadline; deadlines [100, 200, 200, 300] plus
                // a new 200 insert at index 1.
                for (index = 0; index < count && event.deadline > ((ActionHandler) this.pending.get(index)).deadline; index++) {
                }

                // Ordered insert into ObjectList: grow when full, shift the tail right by one,
                // store, bump size.
                ObjectList list = this.pending;
                ActionHandler item = event;
                int position;
                if ((position = index) < 0 || position > list.size) {
                    throw new IndexOutOfBoundsException();
                }

                if (list.size >= list.items.length) {
                    list.grow();
                }

                for (int i = list.size; i > position; i--) {
                    list.items[i] = list.items[i - 1];
                }

                list.items[position] = item;
                list.size++;
            }

            // Wakes run() so it recomputes its wait against a possibly earlier head.
            this.queue.notifyAll();
        }

        return event.id;
    }

    private void markInput(long time) {
        synchronized (this.timeLock) {
            this.lastInputTime = time;
        }
    }

    /**
     * Not synchronized; set it before run starts.
     */
    public final void attachView(DisplayController view) {
        this.view = view;
    }

    /**
     * Only records the time; unlike hideNotify nothing is queued.
     */
    public final void showNotify() {
        long now = System.currentTimeMillis();
        synchronized (this.timeLock) {
            this.shownAt = now;
        }
    }

    /**
     * Counts as user input, and the target reports the text later on the pump thread.
     */
    public final void deliverText(TextListener target, String text) {
        this.markInput(System.currentTimeMillis());
        this.enqueue(new ActionHandler(target, text));
    }

    /**
     * Timeouts addressed to the pump itself are ignored.
     */
    public final void onTimeout(int id) {
    }

    // Due scheduled events go before queued ones
    private ActionHandler takeNext() {
        synchronized (this.queue) {
            // Returns at most one event per call, or null when the queue is empty and the pending
            // head is not yet due.
            if (!this.pending.isEmpty() && ((ActionHandler) this.pending.get(0)).isDue()) {
                return (ActionHandler) this.pending.removeAt(0);
            } else {
                return !this.queue.isEmpty() ? (ActionHandler) this.queue.removeAt(0) : null;
            }
        }
    }

    private int nextSequence() {
        synchronized (this.idLock) {
            // Wraps to 0 on overflow, so ids are never negative; the first id is 1.
            if (++this.sequence < 0) {
                this.sequence = 0;
            }

            return this.sequence;
        }
    }
}
