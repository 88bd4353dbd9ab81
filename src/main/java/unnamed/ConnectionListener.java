package unnamed;

/**
 * One way of reaching the server: the transport kind (1 = HTTP, 2 = socket),
 * the suffix appended to the connect URL and the HTTP content type.
 */
public final class ConnectionListener {
    public final int kind;
    public final String path;
    public final String contentType;

    public ConnectionListener(int kind, String path, String contentType) {
        this.kind = kind;
        this.path = path;
        this.contentType = contentType;
    }
}
