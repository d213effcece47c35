/** This exception is thrown when a premature EOF is found in
the request or response header */
public class TruncatedHeaderException extends RuntimeException {

    /**
     * The default message covers both request and response headers.
     */
    public TruncatedHeaderException() {
        super("Premature EOF found. Request or Response Header incomplete");
    }
        public TruncatedHeaderException(String message) {
        super(message);
    }
}
