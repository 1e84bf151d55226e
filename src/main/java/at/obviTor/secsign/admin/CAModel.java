/*
 * Read-only four-column Swing table model whose rows are Object arrays, with column headers looked
 * up in the shared message bundle. setRows swaps in a whole new row list and fires a full
 * data-changed event so any attached table reloads.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class CAModel extends AbstractTableModel
{
	protected Vector rows;
	public CAModel()
	{
		rows = new Vector();			
	}
	public void setRows(Vector v ){
	  // The given vector is kept as is, so later changes made to it directly appear without any
	  // event being fired.
	  rows = v;
	  fireTableDataChanged();
	}
	public int getRowCount()
	{
		return rows.size();
	}
	public int getColumnCount()
	{
		return 4;
	}
	public boolean isCellEditable( int nRow, int nCol )
	{
		return false;
	}
	public String getColumnName( int nCol ) 
	{
	ResourceBundle rb = LangRes.getInstance().getBundle();
	  switch( nCol )
	  {
			case 0:
			  return rb.getString("JDlgLdap_150");
			case 1:
			  return rb.getString("JDlgLdap_160");
			case 2:
			  return rb.getString("JDlgLdap_170");
			case 3:
			  return rb.getString("JDlgLdap_180");
	  }
	  
	  // Any column index outside 0 to 3 gets no header.
	  return null;
	}
	public Object getValueAt( int nRow, int nCol )
	{
		// Row indexes out of range yield null instead of throwing; the column index is used
		// directly on the row array.
		if( nRow < 0 || nRow>=rows.size() )
			return null;
		Object[] row = (Object[])rows.elementAt(nRow);
		return row[nCol];
	}
	public void setValueAt( Object value,int nRow, int nCol )
	{
		if( nRow < 0 || nRow>=rows.size() )
			return;

		Object[] row = (Object[])rows.elementAt(nRow);
		row[nCol] = value;
	}
}
