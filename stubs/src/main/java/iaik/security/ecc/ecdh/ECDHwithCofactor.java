// Stand-in for IAIK's iaik.security.ecc.ecdh.ECDHwithCofactor: EC Diffie-Hellman with cofactor multiplication
// (the shared point is k*s*W).
package iaik.security.ecc.ecdh;

import iaik.security.ecc.math.ecgroup.ECPoint;

public class ECDHwithCofactor extends ECDH {

  protected void multiply(ECPoint p) {
    p.multiply(privateKey_.getParameter().getK());
    super.multiply(p);
  }
}
