/*
 * Checked base type shared by the duct exceptions.
 */
package nl.fenmelor.duct.exceptions;

public class DuctException extends Exception {
  public DuctException(String message, Throwable cause) {
    super(message, cause);
  }

  public DuctException(String message) {
    super(message);
  }

  public DuctException(Throwable cause) {
    // Message becomes the cause's toString, or null for a null cause.
    super(cause);
  }

}
