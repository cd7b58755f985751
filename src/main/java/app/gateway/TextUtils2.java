/*
 * Static helpers that join two, three or four strings in order through one StringBuilder, or
 * return a builder seeded with one string so callers can chain more appends; a null argument is
 * appended as the text "null".
 */
package app.gateway;

public class TextUtils2 {
  public static String concatTwoStrings(String string0, String string1) {
    return new StringBuilder().append(string0).append(string1).toString();
  }

  public static String concatThreeStrings(String string0, String string1, String string2) {
    return new StringBuilder().append(string0).append(string1).append(string2).toString();
  }

  public static String concatFourStrings(String string0, String string1, String string2, String string3) {
    return new StringBuilder().append(string0).append(string1).append(string2).append(string3).toString();
  }

  public static StringBuilder newBuilderWithString(String string) {
    return new StringBuilder().append(string);
  }
}
