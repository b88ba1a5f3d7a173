package nl.fenmelor.util;

import java.util.Collection;

public class StringUtil {

  public final static String join(String[] parts, String separator) {
    return String.join(separator, parts);
  }

  public final static String join(Collection<String> parts, String separator) {
    return String.join(separator, parts);
  }

  /**
   * Cut a string to at most maxLength characters; a cut string ends in "...".
   *
   * @return the string, abbreviated if necessary
   */
  public final static String abbreviate(String str, int maxLength) {
    if (str == null || str.length() <= maxLength)
      return str;
    return str.substring(0, maxLength - 3) + "...";
  }

  /**
   * Plural form of a (regular English) noun for a count: ("file", 1) gives "file", ("file", 3)
   * gives "files".
   *
   * @return the noun, pluralized if necessary
   */
  public final static String pluralize(String noun, int count) {
    return count == 1 ? noun : noun + "s";
  }

}
