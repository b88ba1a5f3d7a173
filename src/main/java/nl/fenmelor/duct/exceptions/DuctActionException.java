/*
 * Checked exception for failed actions, catchable as DuctException.
 */
package nl.fenmelor.duct.exceptions;

public class DuctActionException extends DuctException {
    public DuctActionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DuctActionException(String message) {
        super(message);
    }

    public DuctActionException(Throwable cause) {
        // Supplies a fixed message instead of one derived from the cause.
        this("Error occurred during action", cause);
    }

}
