// Stand-in for IAIK's iaik.security.ecc.interfaces.ECDSAPrivateKey: an ECDSA private key with its domain parameters.
package iaik.security.ecc.interfaces;

import java.security.PrivateKey;

public interface ECDSAPrivateKey extends PrivateKey {

  ECDSAParams getParameter();
}
