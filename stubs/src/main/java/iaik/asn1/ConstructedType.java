// Stand-in for IAIK's iaik.asn1.ConstructedType: an ASN.1 object made of components (SEQUENCE, SET).
package iaik.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;

public abstract class ConstructedType extends ASN1Object {

  final List<ASN1Object> components = new ArrayList<>();

  ConstructedType(ASN type) {
    asnType = type;
  }

  public void addComponent(ASN1Object component) {
    components.add(component);
  }

  public ASN1Object getComponentAt(int index) {
    return components.get(index);
  }

  public int countComponents() {
    return components.size();
  }

  public boolean isConstructed() {
    return true;
  }

  public Object getValue() {
    return components.toArray(new ASN1Object[0]);
  }

  ASN1EncodableVector bcComponents() throws IOException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    for (ASN1Object c : components) {
      v.add(c.toBC());
    }
    return v;
  }

  /**
   * Unless a subclass overrides this, any tag but SET is written as SEQUENCE here, whereas IAIK
   * keeps each object's own tag.
   */
  ASN1Primitive toBC() throws IOException {
    return asnType.equals(ASN.SET) ? new DERSet(bcComponents()) : new DERSequence(bcComponents());
  }
}
