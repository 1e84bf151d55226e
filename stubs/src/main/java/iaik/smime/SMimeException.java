// Stand-in for IAIK's iaik.smime.SMimeException: the exception of S/MIME processing.
package iaik.smime;

import javax.mail.MessagingException;

public class SMimeException extends MessagingException {

  public SMimeException(String message) {
    super(message);
  }
}
