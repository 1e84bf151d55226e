// Stand-in for IAIK's iaik.pkcs.pkcs7.ContentInfo: a PKCS#7 ContentInfo read with BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.pkcs.PKCSParsingException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfo {

  private org.bouncycastle.asn1.cms.ContentInfo info;

  public ContentInfo(InputStream in) throws IOException, PKCSParsingException {
    try {
      info = org.bouncycastle.asn1.cms.ContentInfo.getInstance(new ASN1InputStream(in).readObject());
    } catch (RuntimeException e) {
      throw new PKCSParsingException("No PKCS#7 ContentInfo: " + e);
    }
    if (info == null)
      throw new PKCSParsingException("No PKCS#7 ContentInfo");
  }

  public ObjectID getContentType() {
    return new ObjectID(info.getContentType().getId());
  }

  /** The SignedData for content type signedData, null for any other type. */
  public Object getContent() throws PKCSParsingException {
    return CMSObjectIdentifiers.signedData.equals(info.getContentType()) ? new SignedData(info) : null;
  }

  /** The DER of the content, as SignedData.decode reads it. */
  public ByteArrayInputStream getContentInputStream() throws IOException {
    return new ByteArrayInputStream(info.getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER));
  }
}
