// Stand-in for IAIK's iaik.security.ecc.interfaces.ECDSAPublicKey: an ECDSA public key (point W and domain parameters).
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.security.PublicKey;

public interface ECDSAPublicKey extends PublicKey {

  ECPoint getW();

  ECDSAParams getParameter();
}
