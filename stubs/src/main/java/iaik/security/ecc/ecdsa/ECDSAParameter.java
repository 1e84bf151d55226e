// Stand-in for IAIK's iaik.security.ecc.ecdsa.ECDSAParameter: the EC domain parameters of a key (base point G on
// its curve, order r, cofactor k, curve OID); BouncyCastle reads explicit X9.62 ECParameters.
package iaik.security.ecc.ecdsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.security.ecc.interfaces.ECDSAParams;
import iaik.security.ecc.math.ecgroup.AffineCoordinate;
import iaik.security.ecc.math.ecgroup.CoordinateTypes;
import iaik.security.ecc.math.ecgroup.ECGroupException;
import iaik.security.ecc.math.ecgroup.ECGroupFactory;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.security.ecc.math.ecgroup.EllipticCurve;
import iaik.security.ecc.math.field.FieldElement;
import iaik.security.ecc.parameter.ECCParameterFactory;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.field.PolynomialExtensionField;

public class ECDSAParameter implements ECDSAParams {

  private ECPoint g;
  private BigInteger r, k, s, c;
  private String oid;

  public ECDSAParameter(ECCParameterSpec spec, int coordinateType) throws ECGroupException {
    init(spec, coordinateType);
  }

  /** From X9.62 ECParameters; parameters equal to a named curve's take that curve's OID. */
  public ECDSAParameter(ASN1Object ecParameters) throws Exception {
    ECCParameterSpec spec = toSpec(X9ECParameters.getInstance(DerCoder.encode(ecParameters)));
    init(spec, CoordinateTypes.getDefaultCoordinates(spec.getA().getField().getFieldId()));
  }

  public ECDSAParameter(ECPoint g, BigInteger r, BigInteger k) {
    this.g = g;
    this.r = r;
    this.k = k;
  }

  public ECDSAParameter(ECDSAParams params) {
    g = params.getG();
    r = params.getR();
    k = params.getK();
    s = params.getS();
    c = params.getC();
    oid = params.getOID();
  }

  private void init(ECCParameterSpec spec, int coordinateType) throws ECGroupException {
    EllipticCurve curve = ECGroupFactory.getInstance().getCurve(spec.getA(), spec.getB(), spec.getR(), coordinateType);
    g = curve.newPoint(new AffineCoordinate((FieldElement) spec.getGx().clone(), (FieldElement) spec.getGy().clone()));
    r = spec.getR();
    k = spec.getK();
    s = spec.getS();
    c = spec.getC();
    oid = spec.getOID();
  }

  private static ECCParameterSpec toSpec(X9ECParameters x9) {
    ECCParameterFactory factory = ECCParameterFactory.getInstance();
    for (Enumeration<?> e = factory.getNames(); e.hasMoreElements();) {
      ECCParameterSpec named = factory.getParameterByName((String) e.nextElement());
      X9ECParameters n = ECNamedCurveTable.getByOID(new ASN1ObjectIdentifier(named.getOID()));
      if (n != null && n.getCurve().equals(x9.getCurve()) && n.getG().equals(x9.getG()) && n.getN().equals(x9.getN())) {
        return named;
      }
    }
    ECCurve curve = x9.getCurve();
    org.bouncycastle.math.ec.ECPoint g = x9.getG().normalize();
    BigInteger a = curve.getA().toBigInteger(), b = curve.getB().toBigInteger();
    BigInteger gx = g.getAffineXCoord().toBigInteger(), gy = g.getAffineYCoord().toBigInteger();
    if (ECAlgorithms.isFpCurve(curve)) {
      return new ECCParameterSpec(curve.getField().getCharacteristic(), x9.getH(), x9.getN(), null, null, a, b, gx, gy, null);
    }
    BigInteger poly = BigInteger.ZERO;
    for (int i : ((PolynomialExtensionField) curve.getField()).getMinimalPolynomial().getExponentsPresent()) {
      poly = poly.setBit(i);
    }
    return new ECCParameterSpec(words(poly), x9.getH(), x9.getN(), words(a), words(b), words(gx), words(gy), null);
  }

  private static int[] words(BigInteger x) {
    int[] w = new int[x.bitLength() / 32 + 1];
    for (int i = 0; i < w.length; i++) w[i] = x.shiftRight(32 * i).intValue();
    return w;
  }

  public String getOID() {
    return oid;
  }

  public BigInteger getC() {
    return c;
  }

  public BigInteger getS() {
    return s;
  }

  public BigInteger getR() {
    return r;
  }

  public BigInteger getK() {
    return k;
  }

  public ECPoint getG() {
    return g;
  }

  /** The curve OID, or explicit ECParameters (version, field id, curve, base point, order, cofactor). */
  public ASN1Object toASN1Object() {
    if (oid != null) return new ObjectID(oid);
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(1));
    seq.addComponent(g.getCurve().getField().toASN1Object());
    seq.addComponent(g.getCurve().toASN1Object());
    seq.addComponent(g.toASN1Object());
    seq.addComponent(new INTEGER(r));
    if (k != null) seq.addComponent(new INTEGER(k));
    return seq;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof ECDSAParameter)) return false;
    ECDSAParameter p = (ECDSAParameter) obj;
    return g.equals(p.g) && r.equals(p.r) && Objects.equals(k, p.k);
  }

  public int hashCode() {
    return r.hashCode();
  }

  public String toString() {
    return (oid != null ? "OID: " + oid + "\n" : "") + "G: " + g + "\nr: " + r + "\nk: " + k;
  }
}
