/*
 * Checked DuctException for file-related failures, built from a message with or without a cause.
 */
package nl.fenmelor.duct.exceptions;

public class DuctFileException extends DuctException {
    public DuctFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuctFileException(String message) {
        super(message);
    }
}
