// Stand-in for IAIK's iaik.utils.RFC2253NameParserException: a distinguished name string could not be parsed.
package iaik.utils;

public class RFC2253NameParserException extends Exception {

  public RFC2253NameParserException(String message) {
    super(message);
  }
}
