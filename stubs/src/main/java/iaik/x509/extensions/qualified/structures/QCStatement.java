// Stand-in for IAIK's iaik.x509.extensions.qualified.structures.QCStatement: one statement of a QCStatements extension.
package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

public class QCStatement {

  private final ObjectID statementID;

  public QCStatement(ObjectID statementID) {
    this.statementID = statementID;
  }

  public ObjectID getStatementID() {
    return statementID;
  }
}
