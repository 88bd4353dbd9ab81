package unnamed;

import java.io.InputStream;

/** The one interface of every collaborator: each method that the code calls on a Connection, declared once;
 * each class overrides the ones it serves. */
public interface Connection {
    default byte[] allocateBuffer(int size) { throw new RuntimeException(); }
    default void attachView(DisplayController view) { throw new RuntimeException(); }
    default void callNumber(String number, Connection connection) { throw new RuntimeException(); }
    default boolean cancelById(int id) { throw new RuntimeException(); }
    default void checkPermissionPrompt() { throw new RuntimeException(); }
    default void clearPressed() { throw new RuntimeException(); }
    default void closeWait() { throw new RuntimeException(); }
    default void connect() { throw new RuntimeException(); }
    default boolean consumePendingRetry() { throw new RuntimeException(); }
    default Connection createScreen(Connection connection, Connection connection1) { throw new RuntimeException(); }
    default SocketFactory createSocketFactory() { throw new RuntimeException(); }
    default Connection createStorageWorker(Connection connection, DisplayController displayController, Connection connection1) { throw new RuntimeException(); }
    default boolean decodeImage(byte[] imageData, int offset, int width, int height, int chromaW, int chromaH, int outWidth, boolean progressive, int reduction, PixelCanvas target, int flags) { throw new RuntimeException(); }
    default boolean decodeRows(byte[] data, int length, int w, int x0, int y0, int rows, int[] out) { throw new RuntimeException(); }
    default void deliverText(TextListener target, String text) { throw new RuntimeException(); }
    default void dispatchMessage(int msgType, Connection data) { throw new RuntimeException(); }
    default void ensureCapacity(int bytes) { throw new RuntimeException(); }
    default Panel findLayer(int id, boolean load) { throw new RuntimeException(); }
    default void flip() { throw new RuntimeException(); }
    default void flush() { throw new RuntimeException(); }
    default void forceClose() { throw new RuntimeException(); }
    default int getAlphaLength() { throw new RuntimeException(); }
    default byte[] getArray() { throw new RuntimeException(); }
    default int getCapacity() { throw new RuntimeException(); }
    default Connection getConnection() { throw new RuntimeException(); }
    default byte[] getData() { throw new RuntimeException(); }
    default int getDataSize() { throw new RuntimeException(); }
    default InputStream getDataStream() { throw new RuntimeException(); }
    default int getDebugLevel() { throw new RuntimeException(); }
    default byte[] getEntryData(int id, byte type) { throw new RuntimeException(); }
    default BitmapFont getFont(int id) { throw new RuntimeException(); }
    default InputStream[] getFontStreams() { throw new RuntimeException(); }
    default Connection getFrame(int id) { throw new RuntimeException(); }
    default byte[] getGlyphBytes(int fontId, char c) { throw new RuntimeException(); }
    default int getHeight() { throw new RuntimeException(); }
    default Integer getInteger(int keyId) { throw new RuntimeException(); }
    default PropertyStore getKeyHandler() { throw new RuntimeException(); }
    default int getKeyboardType() { throw new RuntimeException(); }
    default byte getLabelFontId() { throw new RuntimeException(); }
    default ConnectionListener getListener() { throw new RuntimeException(); }
    default int getLogThreshold() { throw new RuntimeException(); }
    default InputStream getLogoStream() { throw new RuntimeException(); }
    default int getOffsetX() { throw new RuntimeException(); }
    default int getOffsetY() { throw new RuntimeException(); }
    default Connection getPlatform() { throw new RuntimeException(); }
    default int getPosition() { throw new RuntimeException(); }
    default String getTitle() { throw new RuntimeException(); }
    default String getVersion() { throw new RuntimeException(); }
    default int getWidth() { throw new RuntimeException(); }
    default void handleCommand(int capturedItemId, Connection incoming) { throw new RuntimeException(); }
    default boolean handleRequest(byte requestCode, Connection data) { throw new RuntimeException(); }
    default boolean hasPointerEvents() { throw new RuntimeException(); }
    default void hideNotify() { throw new RuntimeException(); }
    default boolean isActive() { throw new RuntimeException(); }
    default void keyPressed(int keyCode) { throw new RuntimeException(); }
    default void keyRepeated(int keyCode) { throw new RuntimeException(); }
    default byte[] loadRecord(String s) { throw new RuntimeException(); }
    default void logError(short category, short code) { throw new RuntimeException(); }
    default void logException(short category, String prefix, Throwable ex) { throw new RuntimeException(); }
    default void logMessage(short category, short code, String message) { throw new RuntimeException(); }
    default void logMessageWithValue(short category, short code, String prefix, long value) { throw new RuntimeException(); }
    default void markWritable() { throw new RuntimeException(); }
    default void menuCommand(int index) { throw new RuntimeException(); }
    default void onBenchmark(int readBytes, int storedBytes, int readMs, short readCount, short storedCount, int storeMs) { throw new RuntimeException(); }
    default void onCallResult(boolean key, boolean val, Exception exception) { throw new RuntimeException(); }
    default void onConnectionClosed(boolean connFailed, boolean shouldRetry) { throw new RuntimeException(); }
    default void onDeleted(long recordId, int id, byte type) { throw new RuntimeException(); }
    default void onFlushed() { throw new RuntimeException(); }
    default void onLoadFailed(long recordId, int id, byte type) { throw new RuntimeException(); }
    default void onLoaded(long recordId, byte[] data, int id, byte type) { throw new RuntimeException(); }
    default void onSessionStart() { throw new RuntimeException(); }
    default void onStatus(int free) { throw new RuntimeException(); }
    default void onStoreFailed(int id, byte type) { throw new RuntimeException(); }
    default void onStored(long recordId, int id, byte type) { throw new RuntimeException(); }
    default void onTimeout(int id) { throw new RuntimeException(); }
    default void onUnavailable() { throw new RuntimeException(); }
    default void onUrlResult(boolean key, boolean val, Exception exception) { throw new RuntimeException(); }
    default void openUrl(String s, boolean flag, Connection connection) { throw new RuntimeException(); }
    default void pauseAndWait() { throw new RuntimeException(); }
    default void pointerDragged(int x, int y) { throw new RuntimeException(); }
    default void pointerPressed(int x, int y) { throw new RuntimeException(); }
    default void pointerReleased(int x, int y) { throw new RuntimeException(); }
    default void promptInput(String text, String title, TextListener l, boolean password, int maxLen) { throw new RuntimeException(); }
    default void quit() { throw new RuntimeException(); }
    default void readAllFrom(Connection ioStream) { throw new RuntimeException(); }
    default String readAppProperty(String s) { throw new RuntimeException(); }
    default boolean readBoolean() { throw new RuntimeException(); }
    default byte readByte() { throw new RuntimeException(); }
    default void readFrom(Connection ioStream, int length) { throw new RuntimeException(); }
    default void readFully(byte dest[]) { throw new RuntimeException(); }
    default int readInt() { throw new RuntimeException(); }
    default long readLong() { throw new RuntimeException(); }
    default byte[] readRemaining() { throw new RuntimeException(); }
    default short readShort() { throw new RuntimeException(); }
    default String readString() { throw new RuntimeException(); }
    default short readUnsignedByte() { throw new RuntimeException(); }
    default int readUnsignedShort() { throw new RuntimeException(); }
    default void refreshState() { throw new RuntimeException(); }
    default void registerMessages(IntList onProgress) { throw new RuntimeException(); }
    default void releaseMemory() { throw new RuntimeException(); }
    default int remaining() { throw new RuntimeException(); }
    default boolean removeRecord(String s) { throw new RuntimeException(); }
    default void requestBenchmark() { throw new RuntimeException(); }
    default void requestDelete(long higher, int lower, byte flag) { throw new RuntimeException(); }
    default void requestLoad(long higher, int lower) { throw new RuntimeException(); }
    default void requestShutdown() { throw new RuntimeException(); }
    default void requestStatus() { throw new RuntimeException(); }
    default void requestStore(int lower) { throw new RuntimeException(); }
    default void resendHandshake() { throw new RuntimeException(); }
    default void reset() { throw new RuntimeException(); }
    default boolean saveRecord(String s, Connection connection) { throw new RuntimeException(); }
    default int scheduleEvent(Connection target, long delay) { throw new RuntimeException(); }
    default void sendBatch(int requestId, int screenId, int cursorPos, int noParse, ObjectList values, IntList types) { throw new RuntimeException(); }
    default void sendClose() { throw new RuntimeException(); }
    default void sendPacket(Connection packet) { throw new RuntimeException(); }
    default void setAddress(String address, int port) { throw new RuntimeException(); }
    default void setAnimating(boolean flag) { throw new RuntimeException(); }
    default void setFrameLimit(int bytes) { throw new RuntimeException(); }
    default void setHandlers(Connection logger, Connection listener) { throw new RuntimeException(); }
    default void setListener(ConnectionListener newListener) { throw new RuntimeException(); }
    default void setMenu(String[] labels, byte[] types) { throw new RuntimeException(); }
    default void setPosition(int newPosition) { throw new RuntimeException(); }
    default void setTimeoutSeconds(short seconds) { throw new RuntimeException(); }
    default void showConnectingScreen() { throw new RuntimeException(); }
    default void showErrorDialog() { throw new RuntimeException(); }
    default void showNotify() { throw new RuntimeException(); }
    default void showOfflineScreen() { throw new RuntimeException(); }
    default void skip(int length) { throw new RuntimeException(); }
    default long updateMemoryEstimate() { throw new RuntimeException(); }
    default void wakeDeferred() { throw new RuntimeException(); }
    default void writeBoolean(boolean value) { throw new RuntimeException(); }
    default void writeByte(byte value) { throw new RuntimeException(); }
    default void writeBytes(byte source[], int offset, int length) { throw new RuntimeException(); }
    default void writeHeader(byte packetType, Connection data) { throw new RuntimeException(); }
    default void writeInt(int value) { throw new RuntimeException(); }
    default void writeLong(long value) { throw new RuntimeException(); }
    default void writeShort(short value) { throw new RuntimeException(); }
    default void writeString(String value) { throw new RuntimeException(); }
}
