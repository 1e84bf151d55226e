package at.obviTor.secsign.util;

import at.obviTor.locale.LangRes;

import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model with two columns. Each row must be an Object[] with at least two elements.
 */
class CertDtaModel extends AbstractTableModel
{
	/**
	* Klasse für die Anzeige der Zertifikat - Daten.
	*/

	protected Vector rows;

	/**
	* Konstruktor.
	*/
	public CertDtaModel()
	{
		rows = new Vector();
	}

	/**
	* Gets the number of columns
	*/
	public int getColumnCount()
	{
		return 2;
	}

	/**
	* Gets the name of the column specified by parameter.
	*/
	public String getColumnName(int col)
	{
		ResourceBundle rb = LangRes.getInstance().getBundle();
		String s = null;
		// Column indices other than 0 and 1 return a null name.
		switch (col)
		{
		case 0:
			s = rb.getString("JDlgCert_20");
			break;
		case 1:
			s = rb.getString("JDlgCert_30");
			break;
		}
		return s;
	}

	/**
	* Gets the number of rows.
	*/
	public int getRowCount()
	{
		return rows.size();
	}

	/**
	* Gets the object at the specified position.
	*/
	public Object getValueAt(int row, int col)
	{
		// Only the row index is range-checked; a column outside 0..length-1 throws.
		if ( row >= 0 && row < rows.size() )
		{
			Object[] r = (Object[])rows.elementAt(row);
			return r[col];
		}
		else return null;
	}

	/**
	* Dummy.
	* Is the specified table editable.
	* @param row, col specified position
	*/
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	* Sets the table rows.
	*/
	public void setRows(Vector v)
	{
		// The vector is stored, not copied, and must not be null because getRowCount calls size()
		// on it.
		rows = v;
		fireTableDataChanged();
	}

	/**
	* Sets the object of the specified row or column.
	* @param val	object to be set
	* @param row, col specified position
	*/
	public void setValueAt(Object val, int row, int col)
	{
		// Writes into the row array without firing a table event.
		if (row < 0 || row >= rows.size())
			return;

		Object[] r = (Object[])rows.elementAt(row);
		r[col] = val;
	}
}
