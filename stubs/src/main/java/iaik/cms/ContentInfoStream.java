// Stand-in for IAIK's iaik.cms.ContentInfoStream: the CMS ContentInfo around a SignedDataStream, written in BER
// and parsed with BouncyCastle.
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

public class ContentInfoStream {

  private final SignedDataStream content;

  public ContentInfoStream(SignedDataStream content) {
    this.content = content;
  }

  /** Reads a ContentInfo holding a SignedData. */
  public ContentInfoStream(InputStream is) throws IOException {
    org.bouncycastle.asn1.cms.ContentInfo ci = ContentInfo.parse(is);
    if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
      throw new IOException("Content type " + ci.getContentType() + " is not SignedData");
    }
    content = new SignedDataStream();
    content.decode(ci.getContent().toASN1Primitive());
  }

  public Object getContent() {
    return content;
  }

  public void writeTo(OutputStream os) throws IOException {
    os.write(new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, content.toBC())
        .getEncoded(ASN1Encoding.BER));
  }
}
