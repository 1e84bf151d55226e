// Stand-in for IAIK's iaik.cms.ContentInfo: the CMS ContentInfo around a SignedData, encoded (DER) and parsed with
// BouncyCastle.
package iaik.cms;

import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ContentInfo {

  private ObjectID contentType;
  private Object content;
  private byte[] encodedContent;

  public ContentInfo(SignedData content) {
    setContent(content);
  }

  /** Reads a ContentInfo; SignedData content is parsed, other content is kept as its ASN.1 object. */
  public ContentInfo(InputStream is) throws IOException {
    org.bouncycastle.asn1.cms.ContentInfo ci = parse(is);
    contentType = new ObjectID(ci.getContentType().getId());
    if (ci.getContent() != null) {
      encodedContent = ci.getContent().toASN1Primitive().getEncoded();
      content = contentType.equals(ObjectID.pkcs7_signedData) ? new SignedData(getContentInputStream())
          : SignedData.own(ci.getContent());
    }
  }

  /** The BouncyCastle ContentInfo read from the stream. */
  static org.bouncycastle.asn1.cms.ContentInfo parse(InputStream is) throws IOException {
    try {
      return org.bouncycastle.asn1.cms.ContentInfo.getInstance(SignedData.read(is));
    } catch (IllegalArgumentException e) {
      throw new IOException("Not a ContentInfo: " + e.getMessage(), e);
    }
  }

  public Object getContent() {
    return content;
  }

  public void setContent(SignedData content) {
    contentType = ObjectID.pkcs7_signedData;
    this.content = content;
  }

  public ObjectID getContentType() {
    return contentType;
  }

  /** The encoded content as read. */
  public InputStream getContentInputStream() {
    return new ByteArrayInputStream(encodedContent);
  }

  public byte[] toByteArray() throws IOException {
    return new org.bouncycastle.asn1.cms.ContentInfo(new ASN1ObjectIdentifier(contentType.getID()),
        ((SignedData) content).toBC()).getEncoded(ASN1Encoding.DER);
  }
}
