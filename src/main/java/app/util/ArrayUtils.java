/*
 * Array emptiness checks where a null array counts as empty.
 */
package app.util;

public class ArrayUtils {
  public static <T> boolean isNotEmpty(T[] arr) {
    return arr != null && arr.length > 0;
  }

  public static <T> boolean isEmpty(T[] arr) {
    return !isNotEmpty(arr);
  }
}
