package unnamed;

/** The one interface that the obfuscator merged all roles into: each method that the code calls on a
 * Connection, declared once; each class overrides the ones it serves. */
public interface Connection {
    default void attachView(DisplayController view) { throw new RuntimeException(); }
    default void callNumber(String number, Connection connection) { throw new RuntimeException(); }
    default boolean cancelById(int id) { throw new RuntimeException(); }
    default void closeWait() { throw new RuntimeException(); }
    default Connection createScreen(Connection connection, Connection connection1) { throw new RuntimeException(); }
    default SocketFactory createView() { throw new RuntimeException(); }
    default void ensureCapacity(int required) { throw new RuntimeException(); }
    default void finishSetup() { throw new RuntimeException(); }
    default void flip() { throw new RuntimeException(); }
    default byte[] getArray() { throw new RuntimeException(); }
    default int getCapacity() { throw new RuntimeException(); }
    default InputStream getDataStream() { throw new RuntimeException(); }
    default int getHeight() { throw new RuntimeException(); }
    default Integer getInteger(int keyId) { throw new RuntimeException(); }
    default ConnectionListener getListener() { throw new RuntimeException(); }
    default int getPosition() { throw new RuntimeException(); }
    default int getState() { throw new RuntimeException(); }
    default String getVersion() { throw new RuntimeException(); }
    default int getWidth() { throw new RuntimeException(); }
    default void handleCommand(int command, Connection data) { throw new RuntimeException(); }
    default boolean handleRequest(byte requestCode, Connection data) { throw new RuntimeException(); }
    default void hideNotify() { throw new RuntimeException(); }
    default boolean isActive() { throw new RuntimeException(); }
    default void logError(short category, short code) { throw new RuntimeException(); }
    default void logError(short code, String text, Throwable cause) { throw new RuntimeException(); }
    default void logException(short category, String prefix, Throwable ex) { throw new RuntimeException(); }
    default void logMessage(short category, short code, String message) { throw new RuntimeException(); }
    default void logMessageWithValue(short category, short code, String prefix, long value) { throw new RuntimeException(); }
    default void markWritable() { throw new RuntimeException(); }
    default void notifyFirst() { throw new RuntimeException(); }
    default void notifyIdle() { throw new RuntimeException(); }
    default void notifySecond() { throw new RuntimeException(); }
    default void notifySeventh() { throw new RuntimeException(); }
    default void notifyThird() { throw new RuntimeException(); }
    default void openUrl(String s, boolean flag, Connection connection) { throw new RuntimeException(); }
    default void pauseAndWait() { throw new RuntimeException(); }
    default void quit() { throw new RuntimeException(); }
    default String readAppProperty(String s) { throw new RuntimeException(); }
    default boolean readBoolean() { throw new RuntimeException(); }
    default byte readByte() { throw new RuntimeException(); }
    default void readFrom(Connection ioStream, int length) { throw new RuntimeException(); }
    default void readFully(byte dest[]) { throw new RuntimeException(); }
    default int readInt() { throw new RuntimeException(); }
    default long readLong() { throw new RuntimeException(); }
    default byte[] readRecord(String s) { throw new RuntimeException(); }
    default byte[] readRemaining() { throw new RuntimeException(); }
    default short readShort() { throw new RuntimeException(); }
    default String readString() { throw new RuntimeException(); }
    default short readUnsignedByte() { throw new RuntimeException(); }
    default int readUnsignedShort() { throw new RuntimeException(); }
    default void refresh() { throw new RuntimeException(); }
    default void refreshState() { throw new RuntimeException(); }
    default void registerMessages(IntList list) { throw new RuntimeException(); }
    default int remaining() { throw new RuntimeException(); }
    default void reset() { throw new RuntimeException(); }
    default int scheduleEvent(Connection target, long delay) { throw new RuntimeException(); }
    default void sendClose() { throw new RuntimeException(); }
    default void sendFlags(boolean first, boolean second) { throw new RuntimeException(); }
    default void sendOpen() { throw new RuntimeException(); }
    default void sendPacket(Connection packet) { throw new RuntimeException(); }
    default void sendStatus(short level, short code) { throw new RuntimeException(); }
    default void sendStatusText(short level, short code, String text) { throw new RuntimeException(); }
    default void sendTarget(int value, Connection target) { throw new RuntimeException(); }
    default void sendUpdate() { throw new RuntimeException(); }
    default void setAddress(String address, int port) { throw new RuntimeException(); }
    default void setHandlers(Connection logger, Connection listener) { throw new RuntimeException(); }
    default void setPosition(int newPosition) { throw new RuntimeException(); }
    default void skip(int length) { throw new RuntimeException(); }
    default void writeBoolean(boolean value) { throw new RuntimeException(); }
    default void writeByte(byte value) { throw new RuntimeException(); }
    default void writeBytes(byte source[], int offset, int length) { throw new RuntimeException(); }
    default void writeHeader(byte packetType, Connection data) { throw new RuntimeException(); }
    default void writeInt(int value) { throw new RuntimeException(); }
    default void writeLong(long value) { throw new RuntimeException(); }
    default void writeShort(short value) { throw new RuntimeException(); }
    default void writeString(String value) { throw new RuntimeException(); }
}
