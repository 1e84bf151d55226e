// Stand-in for IAIK's iaik.smime.SMimeMultipart: a MimeMultipart used as signed content, whose headers are fixed
// before it is signed so that the bytes signed are the bytes sent.
package iaik.smime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class SMimeMultipart extends MimeMultipart {

  void updateHeadersBeforeSigning() throws MessagingException {
    updateHeaders();
  }
}
