/*
 * Backs a read-only five-column Swing table whose rows are Object arrays, with headers taken from
 * the shared message bundle. Callers hand over a whole Vector through setRows, which fires a full
 * data-changed event, and cell reads and writes index straight into the stored arrays.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class CertsModel extends AbstractTableModel {

  protected Vector rows;

  public CertsModel() {
    rows = new Vector();
  }

  public void setRows(Vector v) {
    rows = v;
    fireTableDataChanged();
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return 5;
  }

  /**
   * Because no cell is editable, the table never starts an editor, so setValueAt only runs when
   * code calls it directly.
   */
  public boolean isCellEditable(int nRow, int nCol) {
    return false;
  }

  public String getColumnName(int nCol) {
    ResourceBundle rb = LangRes.getInstance().getBundle();
    switch (nCol) {
      case 0:
        return rb.getString("JDlgZert_190");
      case 1:
        return rb.getString("JDlgZert_200");
      case 2:
        return rb.getString("JDlgZert_210");
      case 3:
        return rb.getString("JDlgZert_220");
      case 4:
        return rb.getString("JDlgZert_230");
    }

    // Column indexes outside 0 to 4 have no header.
    return null;
  }

  public Object getValueAt(int nRow, int nCol) {
    if (nRow < 0 || nRow >= rows.size())
      return null;
    Object[] row = (Object[]) rows.elementAt(nRow);
    return row[nCol];
  }

  public void setValueAt(Object value, int nRow, int nCol) {
    // Writes to a row outside the list are silently ignored.
    if (nRow < 0 || nRow >= rows.size())
      return;

    Object[] row = (Object[]) rows.elementAt(nRow);
    row[nCol] = value;
  }
}
