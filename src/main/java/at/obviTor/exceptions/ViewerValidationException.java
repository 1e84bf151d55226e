package at.obviTor.exceptions;

/**
 * This Exception is thrown if the validation of a Template against a
 * Content fails.
 *
 */
public class ViewerValidationException extends Exception {
    public ViewerValidationException() {
    }

    /**
     * The message becomes the detail text returned by getMessage().
     */
    public ViewerValidationException(String message) {
        super(message);
    }
}
