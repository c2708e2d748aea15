/*
 * Stand-in for the DataDroid library's ConnectionException (not served by any registry): the
 * failure of a NetworkConnection request, with the HTTP status when the server answered.
 */
package datadroid.exception;

public class ConnectionException extends Exception {

    private final int statusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    /**
     * The HTTP status of a non-2xx answer, or -1 when no answer came.
     */
    public int getStatusCode() {
        return statusCode;
    }
}
