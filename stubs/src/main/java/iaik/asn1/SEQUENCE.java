// Stand-in for IAIK's iaik.asn1.SEQUENCE: an ordered list of components; BouncyCastle encodes it.
package iaik.asn1;

public class SEQUENCE extends ConstructedType {

  public SEQUENCE() {
    super(ASN.SEQUENCE);
  }
}
