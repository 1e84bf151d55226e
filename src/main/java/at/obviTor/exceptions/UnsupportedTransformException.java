package at.obviTor.exceptions;

/**
 * Use of an unsupported transform algorithm was detected in a signature
 */
public class UnsupportedTransformException extends Exception {

    public UnsupportedTransformException() {
    }

    /**
     * The message becomes the detail text returned by getMessage().
     */
    public UnsupportedTransformException(String message) {
        super(message);
    }

}
