package unnamed;

/**
 * Starts the current connection of a {@link GameCanvas} on the event thread.
 * Until it has run, packets sent while disconnected are kept.
 */
final class RefreshTask implements Runnable {
    private final GameCanvas canvas;

    RefreshTask(GameCanvas canvas) {
        this.canvas = canvas;
        GameCanvas.setCanStart(canvas, true);
    }

    public final void run() {
        GameCanvas.setCanStart(canvas, false);
        GameCanvas.connectionOf(canvas).connect();
    }
}
