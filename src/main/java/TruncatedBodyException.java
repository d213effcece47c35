/** This exception is thrown when a premature EOF is found in
the request or response body */
public class TruncatedBodyException extends RuntimeException {

    /**
     * The default message covers both request and response bodies.
     */
    public TruncatedBodyException() {
        super("Premature EOF found. Request or Response Body incomplete");
    }
        public TruncatedBodyException(String message) { 
        super(message);
    }
}
