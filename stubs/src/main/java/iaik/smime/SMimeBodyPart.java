// Stand-in for IAIK's iaik.smime.SMimeBodyPart: the signed body part of a multipart/signed message; writing it
// also hands its canonical bytes to the SignedData as the content to sign.
package iaik.smime;

import iaik.cms.SignedDataStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class SMimeBodyPart extends MimeBodyPart {

  /** Written, i.e. its bytes are the SignedData's content. */
  boolean a;
  private final SignedDataStream signedData;

  SMimeBodyPart(DataHandler dataHandler, JMailSMimeSigned signedData) throws MessagingException {
    setDataHandler(dataHandler);
    this.signedData = signedData;
  }

  public void writeTo(OutputStream out) throws IOException, MessagingException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OutputStream canonical = SMimeParameters.canonicalizer.canonicalizeOutputStream(bytes, getContentType(), getEncoding());
    super.writeTo(canonical);
    canonical.flush();
    signedData.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    a = true;
    out.write(bytes.toByteArray());
  }
}
