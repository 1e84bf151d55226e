// Stand-in for IAIK's iaik.x509.extensions.qualified.QCStatements: the qualified-certificate statements
// extension (RFC 3739), read with BouncyCastle.
package iaik.x509.extensions.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.extensions.qualified.structures.QCStatement;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

public class QCStatements extends V3Extension {

  private QCStatement[] statements;

  protected void init(ASN1Primitive value) {
    ASN1Sequence seq = ASN1Sequence.getInstance(value);
    statements = new QCStatement[seq.size()];
    // Only statement identifiers are kept; the statementInfo that IAIK's QCStatement offers is
    // dropped.
    for (int i = 0; i < statements.length; i++)
      statements[i] = new QCStatement(new ObjectID(
          org.bouncycastle.asn1.x509.qualified.QCStatement.getInstance(seq.getObjectAt(i)).getStatementId().getId()));
  }

  public QCStatement[] getQCStatements() {
    return statements;
  }
}
