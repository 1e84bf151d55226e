// Stand-in for IAIK's iaik.security.ecc.parameter.ECCParameters: the table of named curves (X9.62, SEC 2 and NIST
// names) read by ECCParameterFactory; the curve data comes from BouncyCastle's named-curve tables.
package iaik.security.ecc.parameter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.PolynomialExtensionField;

class ECCParameters {

  // Rows are parallel: entry i of every PRIME_ array (or BINARY_ array) describes one curve. PRIME_S is the
  // X9.62 seed and PRIME_C the value c with b^2 * c = a^3 (mod p) derived from it; both null without a seed.
  static final String[][] PRIME_NAMES, BINARY_NAMES;
  static final String[] PRIME_OIDS, BINARY_OIDS;
  static final BigInteger[] PRIME_P, PRIME_K, PRIME_R, PRIME_S, PRIME_C, PRIME_A, PRIME_B, PRIME_GX, PRIME_GY;
  static final BigInteger[] BINARY_K, BINARY_R;
  static final int[][] BINARY_I, BINARY_A, BINARY_B, BINARY_GX, BINARY_GY;

  static {
    Map<String, List<String>> names = new LinkedHashMap<>(); // curve OID -> its names
    for (Enumeration<?> e : List.of(X962NamedCurves.getNames(), SECNamedCurves.getNames(), NISTNamedCurves.getNames())) {
      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();
        names.computeIfAbsent(ECNamedCurveTable.getOID(name).getId(), k -> new ArrayList<>()).add(name);
      }
    }
    List<X9ECParameters> prime = new ArrayList<>(), binary = new ArrayList<>();
    List<String> primeOids = new ArrayList<>(), binaryOids = new ArrayList<>();
    for (String oid : names.keySet()) {
      X9ECParameters x9 = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(oid));
      boolean fp = ECAlgorithms.isFpCurve(x9.getCurve());
      (fp ? prime : binary).add(x9);
      (fp ? primeOids : binaryOids).add(oid);
    }
    int n = prime.size();
    PRIME_NAMES = new String[n][];
    PRIME_OIDS = primeOids.toArray(new String[n]);
    PRIME_P = new BigInteger[n]; PRIME_K = new BigInteger[n]; PRIME_R = new BigInteger[n];
    PRIME_S = new BigInteger[n]; PRIME_C = new BigInteger[n]; PRIME_A = new BigInteger[n];
    PRIME_B = new BigInteger[n]; PRIME_GX = new BigInteger[n]; PRIME_GY = new BigInteger[n];
    for (int i = 0; i < n; i++) {
      X9ECParameters x9 = prime.get(i);
      ECCurve curve = x9.getCurve();
      ECPoint g = x9.getG().normalize();
      PRIME_NAMES[i] = names.get(PRIME_OIDS[i]).toArray(new String[0]);
      PRIME_P[i] = curve.getField().getCharacteristic();
      PRIME_K[i] = x9.getH();
      PRIME_R[i] = x9.getN();
      PRIME_A[i] = curve.getA().toBigInteger();
      PRIME_B[i] = curve.getB().toBigInteger();
      PRIME_GX[i] = g.getAffineXCoord().toBigInteger();
      PRIME_GY[i] = g.getAffineYCoord().toBigInteger();
      if (x9.getSeed() != null) {
        PRIME_S[i] = new BigInteger(1, x9.getSeed());
        PRIME_C[i] = PRIME_A[i].pow(3).multiply(PRIME_B[i].pow(2).modInverse(PRIME_P[i])).mod(PRIME_P[i]);
      }
    }
    n = binary.size();
    BINARY_NAMES = new String[n][];
    BINARY_OIDS = binaryOids.toArray(new String[n]);
    BINARY_K = new BigInteger[n]; BINARY_R = new BigInteger[n];
    BINARY_I = new int[n][]; BINARY_A = new int[n][]; BINARY_B = new int[n][]; BINARY_GX = new int[n][]; BINARY_GY = new int[n][];
    for (int i = 0; i < n; i++) {
      X9ECParameters x9 = binary.get(i);
      ECCurve curve = x9.getCurve();
      ECPoint g = x9.getG().normalize();
      BigInteger poly = BigInteger.ZERO;
      for (int e : ((PolynomialExtensionField) curve.getField()).getMinimalPolynomial().getExponentsPresent()) {
        poly = poly.setBit(e);
      }
      BINARY_NAMES[i] = names.get(BINARY_OIDS[i]).toArray(new String[0]);
      BINARY_I[i] = words(poly);
      BINARY_K[i] = x9.getH();
      BINARY_R[i] = x9.getN();
      BINARY_A[i] = words(curve.getA().toBigInteger());
      BINARY_B[i] = words(curve.getB().toBigInteger());
      BINARY_GX[i] = words(g.getAffineXCoord().toBigInteger());
      BINARY_GY[i] = words(g.getAffineYCoord().toBigInteger());
    }
  }

  /** A polynomial over GF(2) as bit vector: bit j of word i is the coefficient of x^(32i+j). */
  private static int[] words(BigInteger x) {
    int[] w = new int[x.bitLength() / 32 + 1];
    for (int i = 0; i < w.length; i++) w[i] = x.shiftRight(32 * i).intValue();
    return w;
  }
}
