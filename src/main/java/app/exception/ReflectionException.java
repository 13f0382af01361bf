/*
 * Checked exception that only wraps another throwable as its cause.
 */
package app.exception;

public class ReflectionException extends Exception {
  public ReflectionException(Throwable cause) {
    super(cause);
  }
}
