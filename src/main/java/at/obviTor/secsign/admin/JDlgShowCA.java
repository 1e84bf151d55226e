/*
 * Provides a modal dialog for adding or editing one CA entry (ID, LDAP URL, user, password) held
 * as a DOM element in a vector shared with its caller. The caller must call loadShowCA before
 * showing the dialog, because that call sets the vector, the row and the new/edit mode that
 * SaveCANode relies on. Saving checks the entry, puts it into the vector, then rebuilds the whole
 * XML document from every vector element and writes it to the file path given at construction. The
 * dialog only hides itself, so one instance can be reloaded and shown again.
 */
package at.obviTor.secsign.admin;

import at.obviTor.util.XMLUtils;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 *  Diese Klasse stellt einen Dialog zum Verwalten der Informationen fuer LDAP
 *  zur Verfuegung.
 */
class JDlgShowCA extends JDialog {
	/**
	 *  contains the CA entries as DOM elements
	 */
	protected Vector vCA = null;

	/**
	 * Index into vCA of the entry being edited; only read when bNew is false.
	 */
	protected int iRow = -1;
	
	/**
	 * Full path of the XML file that SaveCANode overwrites on each save; set from the
	 * constructor's szRunDir argument as is.
	 */
	private String CA_PATH = "";

	/**
	 * True when the dialog adds an entry: the ID field is editable, IDs are checked for
	 * duplicates, and a failed write removes the appended element again.
	 */
	boolean bNew;
	protected JAlphaField afCANode;
	protected JAlphaField afLdapUrl;
	protected JAlphaField afUser;
	protected JAlphaField afPwd;
	protected JButton btnSave;
	protected JButton btnCancel;

	protected final Component myOwner;
	
   private ResourceBundle rb;

	public JDlgShowCA(
					final Component myOwner,
					final String szRunDir,
					final ResourceBundle _rb) {

		// The dialog is modal and owned by the frame that contains myOwner, so showing it blocks
		// the caller until it is hidden.
		super(JOptionPane.getFrameForComponent(myOwner), _rb.getString("JDlgLdap_140"), true);

		this.myOwner = myOwner;
		CA_PATH = szRunDir;
      rb = _rb;
		JPanel cp = new JPanel(new GridBagLayout());

		// --Row 0
		cp.add(new JLabel(rb.getString("JDlgLdap_150"), JLabel.RIGHT), 
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 
			GridBagConstraints.BOTH, new Insets(20, 10, 0, 10), 0, 0));
		afCANode = new JAlphaField(255);
		cp.add(afCANode, new GridBagConstraints(1, 0, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, 
			GridBagConstraints.BOTH, new Insets(20, 10, 0, 10), 0, 0));

		// --Row 1
		cp.add(new JLabel(rb.getString("JDlgLdap_160"), JLabel.RIGHT), 
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		afLdapUrl = new JAlphaField(40, 255);
		cp.add(afLdapUrl, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

		// --Row 2
		cp.add(new JLabel(rb.getString("JDlgLdap_170"), JLabel.RIGHT), 
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		afUser = new JAlphaField(16, 32);
		cp.add(afUser, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		cp.add(new JLabel(rb.getString("JDlgLdap_180"), JLabel.RIGHT), 
			new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));
		afPwd = new JAlphaField(16, 32);
		cp.add(afPwd, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
			GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

		// --Button 
		JButton btn = new JButton(rb.getString("JDlgLdap_190"));
		// Each mnemonic is the first character of its resource string.
		btn.setMnemonic(rb.getString("JDlgLdap_200").charAt(0));
		btn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The dialog closes only when the save fully succeeded; on any error it stays open
				// so the user can correct the fields.
				if (SaveCANode()) {
					hide();
				}
			}
		});
		cp.add(btn, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, 
			GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));

		btnCancel = new JButton(rb.getString("JDlgLdap_210"));
		btnCancel.setMnemonic(rb.getString("JDlgLdap_220").charAt(0));
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				hide();
			}
		});
		cp.add(btnCancel, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, 
			GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));

		getContentPane().add(cp);

		// pack must run after all rows are added so the size fits the grid before it is centred on
		// the owner.
		pack();
		setLocationRelativeTo(myOwner);

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				// Closing the window only hides it, like Cancel; nothing is saved.
				hide();
			}
		});
		
	}

	public void loadShowCA(Vector vCA, int iRow, boolean bNew) {

		this.vCA = vCA;
		this.iRow = iRow;
		this.bNew = bNew;

		// A new entry starts with empty fields; editing copies the four attributes of element iRow
		// and locks the ID, so an edit cannot rename the key that the duplicate check uses.
		if (bNew) {
			afCANode.setText("");
			afCANode.setEnabled(true);
			afLdapUrl.setText("");
			afUser.setText("");
			afPwd.setText("");
		} else {
			afCANode.setText(((Element) vCA.elementAt(iRow)).getAttribute("ID"));
			// Offset and selection are reset so a long ID or URL is shown from its start.
			afCANode.setScrollOffset(0);
			afCANode.setSelectionStart(0);
			afCANode.setEnabled(false);
			afLdapUrl.setText(((Element) vCA.elementAt(iRow)).getAttribute("Ldap"));
			afLdapUrl.setScrollOffset(0);
			afUser.setText(((Element) vCA.elementAt(iRow)).getAttribute("User"));
			afPwd.setText(((Element) vCA.elementAt(iRow)).getAttribute("Pwd"));
		}
	}

	protected boolean SaveCANode() {
		Element ca;
		String s = afCANode.getText();

		// An empty ID is rejected before anything is changed.
		if (s.length() == 0) {
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
								rb.getString("JDlgLdap_230"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (bNew) {

			// Duplicate IDs are only checked when adding; a match with any existing element's ID
			// attribute cancels the save.
			for (int i = 0; i < vCA.size(); i++) {

				if (s.equals(((Element) vCA.elementAt(i)).getAttribute("ID"))) {
					JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
							rb.getString("JDlgLdap_240") + s + rb.getString("JDlgLdap_250"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
					return false;
				}

			}
		}

		// Attributes are written in the order ID, Ldap, Pwd, User.
		Document doc = new DocumentImpl();
		Element parent = doc.createElement("Zertifizierungsinstanzen");
		ca = doc.createElement("CA");
		ca.setAttribute("ID", afCANode.getText());
		ca.setAttribute("Ldap", afLdapUrl.getText());
		ca.setAttribute("Pwd", afPwd.getText());
		ca.setAttribute("User", afUser.getText());

		// The new element is appended at the end, which is why the error path below can undo it
		// with removeElementAt(size - 1).
		if (bNew) {
			vCA.addElement(ca);
		}  else {
			vCA.set(iRow, ca);
		}

		// Each vector element is copied into a fresh CA element under the Zertifikatsinstanzen
		// root, so the file holds exactly the vector's entries in vector order.
		for (int i = 0; i < vCA.size(); i++) {
			ca = doc.createElement("CA");
			ca.setAttribute("ID", ((Element) vCA.elementAt(i)).getAttribute("ID"));
			ca.setAttribute("Ldap", ((Element) vCA.elementAt(i)).getAttribute("Ldap"));
			ca.setAttribute("Pwd", ((Element) vCA.elementAt(i)).getAttribute("Pwd"));
			ca.setAttribute("User", ((Element) vCA.elementAt(i)).getAttribute("User"));
			parent.appendChild(ca);
		}

		doc.appendChild(parent);

		try {
			OutputStream to = new FileOutputStream(CA_PATH);
			try {
				XMLUtils.serialize(doc, to);
			} finally {
				to.close();
			}
		} catch (Exception e) {
			// Only an added entry is taken back out; an edited entry stays replaced in the vector
			// even though the file was not written.
			if (bNew) {
				vCA.removeElementAt(vCA.size() - 1);
			}
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
						rb.getString("JDlgLdap_120") + e.getMessage() + "!", rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

}
