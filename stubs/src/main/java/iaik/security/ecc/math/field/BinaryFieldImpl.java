// Stand-in for IAIK's iaik.security.ecc.math.field.BinaryFieldImpl: the field GF(2^m) in polynomial basis with
// BinaryFieldValueImpl elements; BigInteger does the carry-less arithmetic, BouncyCastle the inversion.
package iaik.security.ecc.math.field;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.math.ec.ECCurve;

class BinaryFieldImpl extends AbstractField implements BinaryField {

  private final int[] polynom_;
  private final int[] exponents_; // ascending, e.g. {0, 9, 191}
  private final BigInteger f_;
  private final int m_;

  protected BinaryFieldImpl(int[] irreduciblePolynom, FieldFactory factory) throws FieldException {
    BinaryFieldValueImpl v = new BinaryFieldValueImpl(irreduciblePolynom);
    exponents_ = v.getTransformed();
    if (exponents_.length != 3 && exponents_.length != 5) throw new FieldException("FieldException.1");
    polynom_ = irreduciblePolynom;
    f_ = v.toBigInt();
    m_ = v.getOrder();
    fieldFactory_ = factory;
  }

  public int[] getIrreduciblePolynom() {
    return polynom_;
  }

  public int getOrder() {
    return m_;
  }

  public int getFieldId() {
    return BINARY_FIELD_ID;
  }

  public BigInteger getSize() {
    return BigInteger.ONE.shiftLeft(m_);
  }

  public FieldElement getZEROelement() {
    return newElement(new byte[0]);
  }

  public FieldElement getONEelement() {
    return newElement(new byte[] {1});
  }

  public FieldElement newElement(byte[] value) {
    return new FieldElement(new BinaryFieldValueImpl(words(reduce(new BigInteger(1, value)))), this);
  }

  /** Reduces the given value in place and wraps it, as PrimeFieldImpl does. */
  public FieldElement newElement(Value v) {
    set(v, reduce(v.toBigInt()));
    return new FieldElement(v, this);
  }

  public void add(FieldElement a, FieldElement b) {
    set(a.getValue(), a.getValue().toBigInt().xor(b.getValue().toBigInt()));
  }

  public void negate(FieldElement a) {
    // -a = a in characteristic two
  }

  public void multiply(FieldElement a, FieldElement b) {
    BigInteger x = a.getValue().toBigInt(), y = b.getValue().toBigInt(), p = BigInteger.ZERO;
    for (int i = y.bitLength() - 1; i >= 0; i--) {
      p = p.shiftLeft(1);
      if (y.testBit(i)) p = p.xor(x);
    }
    set(a.getValue(), reduce(p));
  }

  public void square(FieldElement a) {
    multiply(a, a);
  }

  public void invert(FieldElement a) {
    int[] ks = Arrays.copyOfRange(exponents_, 1, exponents_.length - 1);
    set(a.getValue(), ECCurve.AbstractF2m.inverse(m_, ks, a.getValue().toBigInt()));
  }

  /** X9.62 Characteristic-two field id: (m, tpBasis k | ppBasis (k1, k2, k3)). */
  public ASN1Object toASN1Object() {
    SEQUENCE params = new SEQUENCE();
    params.addComponent(new INTEGER(m_));
    if (exponents_.length == 3) {
      params.addComponent(new ObjectID(CHARACTERISTIC_TWO_tpBASIS));
      params.addComponent(new INTEGER(exponents_[1]));
    } else {
      params.addComponent(new ObjectID(CHARACTERISTIC_TWO_ppBASIS));
      SEQUENCE ks = new SEQUENCE();
      for (int i = 1; i < 4; i++) ks.addComponent(new INTEGER(exponents_[i]));
      params.addComponent(ks);
    }
    SEQUENCE fieldId = new SEQUENCE();
    fieldId.addComponent(new ObjectID(BINARY_FIELD_OID));
    fieldId.addComponent(params);
    return fieldId;
  }

  public String toString() {
    return "GF(2^" + m_ + ")";
  }

  private BigInteger reduce(BigInteger p) {
    while (p.bitLength() > m_) p = p.xor(f_.shiftLeft(p.bitLength() - 1 - m_));
    return p;
  }

  /** The element's words, always (m / 32) + 1 of them, so that equal elements have equal arrays. */
  private int[] words(BigInteger x) {
    int[] w = new int[(m_ >>> 5) + 1];
    for (int i = 0; i < w.length; i++) w[i] = x.shiftRight(32 * i).intValue();
    return w;
  }

  private void set(Value v, BigInteger x) {
    BinaryFieldValueImpl bv = (BinaryFieldValueImpl) v;
    bv.polynom_ = words(x);
    bv.resetOrder();
  }
}
