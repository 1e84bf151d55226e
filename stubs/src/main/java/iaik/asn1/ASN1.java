// Stand-in for IAIK's iaik.asn1.ASN1: holds a decoded ASN.1 tree and its DER encoding (via DerCoder).
package iaik.asn1;

public class ASN1 {

  private final ASN1Object root;

  public ASN1(byte[] der) throws CodingException {
    root = DerCoder.decode(der);
  }

  public ASN1(ASN1Object root) {
    this.root = root;
  }

  public ASN1Object getComponentAt(int index) throws CodingException {
    return root.getComponentAt(index);
  }

  public ASN1Object toASN1Object() {
    return root;
  }

  public byte[] toByteArray() {
    return DerCoder.encode(root);
  }
}
