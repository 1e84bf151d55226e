package at.obviTor.exceptions;

/**
 * This Exception is thrown if a kind of content cannot be handled.
 *
 */
public class UnsupportedContentTypeException extends Exception {
    public UnsupportedContentTypeException() {
    }

    /**
     * The message becomes the detail text returned by getMessage().
     */
    public UnsupportedContentTypeException(String message) {
        super(message);
    }
}
