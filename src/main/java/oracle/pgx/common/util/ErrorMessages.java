package oracle.pgx.common.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the client's error messages, from the messages resource, by key.
 */
public class ErrorMessages {
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("oracle.pgx.common.util.messages");

  /**
   * The text of the given key with the arguments filled in ({0}, {1}, ...).
   *
   * @throws java.util.MissingResourceException if the key has no text
   */
  public static String getMessage(String key, Object... args) {
    return MessageFormat.format(MESSAGES.getString(key), args);
  }

  /**
   * Checks that an argument is given.
   *
   * @throws NullPointerException naming the argument if it is null
   */
  public static void requireNonNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException(getMessage("ARGUMENT_IS_NULL", name));
    }
  }
}
