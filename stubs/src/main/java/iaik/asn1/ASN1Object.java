// Stand-in for IAIK's iaik.asn1.ASN1Object: base of the ASN.1 tree; subclasses of own tags (see
// ASN.register) supply the contents octets through the protected encode/decode hooks.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

public abstract class ASN1Object {

  protected ASN asnType;

  protected ASN1Object() {
  }

  public ASN getAsnType() {
    return asnType;
  }

  public boolean isA(ASN type) {
    return asnType.equals(type);
  }

  public boolean isConstructed() {
    return false;
  }

  public int countComponents() {
    return 0;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    throw new CodingException(asnType + " has no components");
  }

  public abstract Object getValue();

  /** Writes the contents octets (no tag, no length); only classes of own tags implement it. */
  protected void encode(OutputStream os) throws IOException {
    throw new IOException("no encoder for " + asnType);
  }

  /** Reads length contents octets; only classes of own tags implement it. */
  protected void decode(int length, InputStream is) throws IOException {
    throw new IOException("no decoder for " + asnType);
  }

  /** The BouncyCastle form; own tags become primitive tagged objects holding encode's octets. */
  ASN1Primitive toBC() throws IOException {
    ByteArrayOutputStream contents = new ByteArrayOutputStream();
    encode(contents);
    return new DERTaggedObject(false, asnType.getTagClass(), asnType.getTag(),
        new DEROctetString(contents.toByteArray()));
  }
}
