package at.obviTor.exceptions;

/**
 * This exception is thrown when validating a signature and one of the validation
 * checks failed. It does not indicate an exception from the API.
 *
 */
public class ValidationException extends Exception {

    public ValidationException() {
    }

    /**
     * The message becomes the detail text returned by getMessage().
     */
    public ValidationException(String message) {
        super(message);
    }

}
