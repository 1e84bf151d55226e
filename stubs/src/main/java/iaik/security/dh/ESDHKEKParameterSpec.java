// Stand-in for IAIK's iaik.security.dh.ESDHKEKParameterSpec: the KEK derivation data of RFC 2631 ESDH (key wrap OID, key length, partyAInfo).
package iaik.security.dh;

import iaik.asn1.ObjectID;

import java.security.spec.AlgorithmParameterSpec;

public class ESDHKEKParameterSpec implements AlgorithmParameterSpec {

  private final ObjectID keyWrapAlgorithm;
  private final int keyLength;
  private byte[] partyAInfo;

  public ESDHKEKParameterSpec(ObjectID keyWrapAlgorithm, int keyLength) {
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyLength = keyLength;
  }

  public void setPartyAInfo(byte[] partyAInfo) {
    this.partyAInfo = partyAInfo;
  }
}
