// Stand-in for IAIK's iaik.asn1.ASN1Type: a type that converts itself to and from an ASN.1 tree.
package iaik.asn1;

public interface ASN1Type {

  void decode(ASN1Object obj) throws CodingException;

  ASN1Object toASN1Object() throws CodingException;
}
