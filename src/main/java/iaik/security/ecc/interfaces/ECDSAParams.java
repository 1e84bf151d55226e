/*
 * Declares getters for an OID string, four BigInteger values and one ECPoint.
 */
package iaik.security.ecc.interfaces;

import iaik.security.ecc.math.ecgroup.ECPoint;

import java.math.BigInteger;

public interface ECDSAParams
{
  String getOID();

  BigInteger getC();

  BigInteger getS();

  BigInteger getR();

  BigInteger getK();

  ECPoint getG();
}
