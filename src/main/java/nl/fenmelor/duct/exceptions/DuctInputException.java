/*
 * Checked DuctException for input failures; constructors pass message and optional cause to the
 * base.
 */
package nl.fenmelor.duct.exceptions;

public class DuctInputException extends DuctException {
    public DuctInputException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuctInputException(String message) {
        super(message);
    }
}
