/*
 * Shows and manages the list of certificates stored as Base64 text in certs.xml under the install
 * directory. loadCerts parses the file into two parallel sequences, table rows and the vCerts
 * vector in the same order, so a selected row index is used directly as a vCerts index. Each
 * change (import after duplicate check and fingerprint confirmation, or delete after confirmation)
 * edits vCerts first. UpdateIt then rewrites the whole file from vCerts and calls loadCerts, so
 * the table and vector are rebuilt from what was written. The standalone main only opens the
 * dialog when no window matching the secure-viewer caption exists.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.Help;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.util.Base64;

public class JDlgZert extends javax.swing.JDialog 
{
	/**
	 * Set in the constructor to the install directory plus /config/settings/certs.xml; both
	 * loading and saving use it.
	 */
	public String CERTS_PATH = "";
	/**
	 * Holds the parsed X509Certificate objects, index-aligned with the table rows built in
	 * loadCerts.
	 */
	protected Vector vCerts = new Vector();
	private ResourceBundle rb = LangRes.getInstance().getBundle();

	/**
	 * Fixed dialog size used for centring; on a 1920x1080 screen the origin is (960-350, 540-175)
	 * = (610, 365).
	 */
	private static int DLG_WIDTH = 700;
	private static int DLG_HEIGHT = 350;

	protected JTable tblCerts;
	protected JButton btnNew;
	protected JButton btnRenew;
	protected JButton btnDelete;
	protected JButton btnClose;
	

	
/**
	* main function does not start if the secure-viewer window exists.
	*/
	public static void main()
	{
		// A nonzero handle means a window whose caption matches the secure-viewer caption was
		// found, and the dialog is not opened.
		long winHandle = JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION);
		if ( winHandle != 0)
		{
			System.out.println("class JDlgZert: found secure-viewer window");
			return;
		}
		else
			System.out.println("class JDlgZert: secure-viewer window not found");
		try 
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			// The constructor itself shows the dialog, so creating it is enough to run it.
			new JDlgZert(new javax.swing.JFrame(), true);
		}
		catch(Exception e)
		{
			System.err.println("class JDlgZert: main, exception:" + e.getMessage());
		}
	}



	public JDlgZert(javax.swing.JFrame parent, boolean modal) 
	{
		super(parent, modal);
		Application app = new Application();
		// The install directory comes from the native Application helper and is the base for both
		// the certificate file and the window icon.
		String runDir = app.getInstallDir();
		CERTS_PATH = runDir + "/config/settings/certs.xml";
		ImageIcon myImg = new ImageIcon(runDir + "/config/images/icon.gif");
		parent.setIconImage(myImg.getImage());
		initComponents();
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds(screenSize.width/2 - DLG_WIDTH/2, screenSize.height/2 - DLG_HEIGHT/2, DLG_WIDTH, DLG_HEIGHT);
		// show is called last, after size and position are set; with modal true it blocks here
		// until the dialog is closed.
		show();
		
	}



	private void initComponents()
	{
		setTitle(rb.getString("JDlgZert_10"));

		// Get the dialog pane
		java.awt.Container dialogPane = getContentPane();

		// Set the dialog pane layout
		dialogPane.setLayout (new GridBagLayout());

		// The table model is filled by loadCerts below, which must run after tblCerts exists
		// because it writes into that model.
		tblCerts = new JTable(new CertsModel());
		tblCerts.setPreferredScrollableViewportSize(new Dimension(60, 180));
		javax.swing.JScrollPane pane = new javax.swing.JScrollPane(tblCerts);
		dialogPane.add(pane, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, 
			GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

		btnNew = new JButton(rb.getString("JDlgZert_20"));
		btnNew.setMnemonic(rb.getString("JDlgZert_30").charAt(0));
		btnNew.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// The button always imports a new certificate; the false argument selects the add
				// path, not the replace path.
				ImportNewCert(false);
			}
		});
		dialogPane.add(btnNew, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
			GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		btnDelete = new JButton(rb.getString("JDlgZert_40"));
		btnDelete.setMnemonic(rb.getString("JDlgZert_50").charAt(0));
		btnDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteCerts();
			}
		});
		dialogPane.add(btnDelete, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
			GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

		btnClose = new JButton(rb.getString("JDlgZert_60"));
		btnClose.setMnemonic(rb.getString("JDlgZert_70").charAt(0));
		btnClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setVisible(false);
				// dispose releases the window; a closed dialog is not reused.
				dispose();
			}
		});
		dialogPane.add(btnClose, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, 
			GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));


		// Loading here also creates certs.xml with an empty root when the file does not exist.
		loadCerts();

		//-- HELP
		try
		{ 
			// A failure to set up help is only logged, so the dialog still opens without help.
			Help hlp = new Help(JDlgZert.class.getClassLoader(), this.getRootPane());
			hlp.init("Zertifikatverwaltung");
		}
		catch(Exception e)
		{// no Help found!
			System.out.println("JDlgZert FEHLER HELP");
		}

}

	
	public void loadCerts()
	{
		File f = new File(CERTS_PATH);
		// A missing file is created by UpdateIt from the current vCerts, which is empty on first
		// load, and UpdateIt calls loadCerts again once the file exists.
		if (!f.exists())
		{
			UpdateIt();
			return;
		}

		X509Certificate dummyCert = null;
		// Validity dates are shown in GMT with day.month.year order and a literal GMT suffix.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss 'GMT'");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		TimeZone tz = sdf.getTimeZone();
		// The MIME decoder accepts the line breaks that UpdateIt inserts every 76 characters.
		Base64.Decoder dec = Base64.getMimeDecoder();
		DOMParser parser = new DOMParser();

		try
		{
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parse failure returns before vCerts is cleared, so the previous list stays shown.
			parser.parse(new InputSource(new FileInputStream(CERTS_PATH)));
		} 
		catch (Exception e)
		{
			System.err.println("class JDlgZert: loadCerts, exception:" + e.getMessage());
			e.printStackTrace();
			return;
		}
		Document doc = parser.getDocument();

		NodeList nlCerts = null;
		try 
		{
			// Selects every Zertifikat element at any depth, in document order.
			nlCerts = XPathAPI.selectNodeList(doc, "//Zertifikat");
		}
		catch(Exception e)
		{
			System.err.println("class JDlgZert: loadCerts, exception1:" + e.getMessage()); 
			e.printStackTrace();
			return;
		}

		vCerts.removeAllElements();
		Vector vReturn = new Vector();

		for (int i = 0; i < nlCerts.getLength(); i++)
		{
			// The Base64 certificate is taken from the element's first child node, the text node
			// that UpdateIt writes.
			String encodedCert = ((Element) nlCerts.item(i)).getFirstChild().getNodeValue();
			try
			{
				dummyCert = new X509Certificate(dec.decode(encodedCert));
			}
			catch(Exception e)
			{
				System.err.println("class JDlgZert: loadCerts, exception2:" + e.getMessage()); 
				e.printStackTrace();
				// A certificate that fails to decode is logged and skipped, so it is left out of
				// both the table and vCerts and disappears from the file on the next rewrite.
				continue;
			}

			// Five columns: serial number in decimal, subject DN, issuer DN, not-before and
			// not-after.
			Object[] row = new Object[5];
			row[0] = dummyCert.getSerialNumber().toString();
			row[1] = dummyCert.getSubjectDN().getName();
			row[2] = dummyCert.getIssuerDN().getName();
			row[3] = sdf.format(dummyCert.getNotBefore());
			row[4] = sdf.format(dummyCert.getNotAfter());
			vReturn.addElement(row);
			vCerts.addElement(dummyCert);
		}
		((CertsModel)tblCerts.getModel()).setRows(vReturn);
		tblCerts.invalidate();
		tblCerts.validate();
		tblCerts.repaint();

	}
/**
 * remove Cert. form list
 */
	public void deleteCerts()
	{
		int selected = tblCerts.getSelectedRow();
		// A negative index means no row is selected.
		if (selected < 0)
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),rb.getString("JDlgZert_80"),
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (JOptionPane.showConfirmDialog(getContentPane(), rb.getString("JDlgZert_90"), 
							rb.getString("MsgBox_10"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null) != JOptionPane.OK_OPTION)
		{
			return;
		}

		// Removing from vCerts and rewriting the file is what deletes the entry; the reload in
		// UpdateIt then removes the table row.
		vCerts.removeElementAt(selected);
		UpdateIt();
	}

	

	/**
	 *  Close the dialog
	 */
	private void closeDialog(WindowEvent evt)
	{
		setVisible(false);
		dispose();
	}


	/**
	 *  update certs.xml
	 */
	private void UpdateIt()
	{
		// Encodes with 76-character lines separated by a single newline, matching the MIME decoder
		// in loadCerts.
		Base64.Encoder enc = Base64.getMimeEncoder(76, new byte[]{'\n'});
		Document doc = new DocumentImpl();
		Element parent = doc.createElement("Zertifikate");

		for (int i = 0; i < vCerts.size(); i++)
		{
			String Subject = ((X509Certificate) vCerts.elementAt(i)).getSubjectDN().getName();
			String Serial = ((X509Certificate) vCerts.elementAt(i)).getSerialNumber().toString();
			String EncodedCert = enc.encodeToString(((X509Certificate) vCerts.elementAt(i)).toByteArray());

			byte[] extID = null;
			try
			{
				// Any exception while reading a certificate's SubjectKeyIdentifier aborts the
				// whole rewrite before the file is opened, so the file stays unchanged.
				extID = ( (SubjectKeyIdentifier)((X509Certificate) vCerts.elementAt(i)).getExtension(SubjectKeyIdentifier.oid) ).get();
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),rb.getString("JDlgZert_100"), 
														rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The key identifier bytes are stored Base64-encoded in an attribute next to Subject
			// and Serial; the certificate itself is the element's text.
			String SubjectKeyIdentifier = enc.encodeToString(extID);

			Element cert = doc.createElement("Zertifikat");
			cert.setAttribute("Subject", Subject);
			cert.setAttribute("Serial", Serial);
			cert.setAttribute("SubjectKeyIdentifier", SubjectKeyIdentifier);
			cert.appendChild(doc.createTextNode(EncodedCert));
			parent.appendChild(cert);
		}

		doc.appendChild(parent);

		try
		{
			// The file is overwritten in place; the finally block closes the stream even when
			// serialising fails.
			OutputStream to = new FileOutputStream(CERTS_PATH);
			try
			{
				XMLUtils.serialize(doc, to);
			}
			finally
			{
				to.close();
			}
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_110") + e.getMessage() + "!", 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// The reload rebuilds vCerts and the table from the file just written.
		loadCerts();
	}


	private void ImportNewCert(boolean bRenew)
	{
		// Replacing needs a selected row to replace; adding does not.
		if (bRenew && tblCerts.getSelectedRow() < 0)
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_80"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;
		}


		InputStream from = null;
		String path = null;

		// A null path means the user cancelled the file dialog.
		if ((path = MakeFileDialog()) == null)
		{
			return;
		}

		try
		{
			from = new FileInputStream(path);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_120"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		X509Certificate dummy = null;
		try
		{
			// The IAIK constructor reads the certificate from the stream; the stream is closed on
			// both the success and the failure path.
			dummy = new X509Certificate(from);
			from.close();
		}
		catch (Exception e)
		{
			try { from.close(); } catch (Exception ex) { }
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_130"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;

		}

		// A replacement is checked against the selected certificate, and a new one against every
		// stored certificate for duplicates.
		if (bRenew)
		{
			if (!CheckRenew(dummy))
			{
				JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_140"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else if (!CheckNew(dummy))
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_150"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return;
		}


		// The user must confirm the shown fingerprints; declining cancels the import with no
		// change.
		if (!getFingerprint(dummy))
		{
			return;
		}

		if (bRenew)
		{
			// The selected row index is reused as the vCerts index, relying on the row order built
			// in loadCerts.
			vCerts.set(tblCerts.getSelectedRow(), dummy);
		}
		else
		{
			vCerts.addElement(dummy);
		}

		UpdateIt();

	}


	private String MakeFileDialog()
	{
	   Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	   // The owner frame is moved to screen centre minus 200 by 125 before the AWT file dialog is
	   // shown for it.
	   JOptionPane.getFrameForComponent(this).setLocation( screenSize.width/2 - 200,
					screenSize.height/2 - 125 );
		FileDialog fd = new FileDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_160"), 
												FileDialog.LOAD);
		fd.show();

		// A cancelled dialog leaves the directory or file null.
		if (fd.getDirectory() == null || fd.getFile() == null)
		{
			return null;
		}
		else
		{
			// The directory string from FileDialog is joined to the file name with no separator
			// added.
			return fd.getDirectory() + fd.getFile();
		}

	}


	private boolean CheckRenew(X509Certificate cert)
	{
		int iRow = tblCerts.getSelectedRow();
		
		if (iRow < 0)
		{
			return false;
		}

		// The old-prefixed values come from the imported certificate, and the new-prefixed values
		// come from the stored, selected one.
		String oldSubject = cert.getSubjectDN().getName();
		String oldSerial = cert.getSerialNumber().toString();
		Date oldTime = cert.getNotAfter();

		String newSubject = ((X509Certificate) vCerts.elementAt(iRow)).getSubjectDN().getName();
		String newSerial = ((X509Certificate) vCerts.elementAt(iRow)).getSerialNumber().toString();
		Date newTime = ((X509Certificate) vCerts.elementAt(iRow)).getNotAfter();

		// Subject DN and decimal serial must match the selected certificate exactly.
		if (!newSubject.equals(oldSubject))
		{
			return false;
		}

		if (!newSerial.equals(oldSerial))
		{
			return false;
		}

		// The import is rejected when the stored certificate expires later than the imported one;
		// an equal expiry is accepted.
		if (newTime.compareTo(oldTime) > 0)
		{
			return false;
		}

		return true;
	}


	private boolean CheckNew(X509Certificate cert)
	{
		String Subject = cert.getSubjectDN().getName();
		String Serial = cert.getSerialNumber().toString();
		byte[] extID = null;

		try
		{
			// A certificate whose SubjectKeyIdentifier cannot be read is refused with an error
			// message.
			extID = ((SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid)).get();
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_100"), 
											rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		int iCount = 0;
		for (int i = 0; i < vCerts.size(); i++)
		{
			String dbSubject = ((X509Certificate) vCerts.elementAt(i)).getSubjectDN().getName();
			String dbSerial = ((X509Certificate) vCerts.elementAt(i)).getSerialNumber().toString();
			byte[] dbExtID = null;

			try
			{
				dbExtID = ((SubjectKeyIdentifier) ((X509Certificate) vCerts.elementAt(i)).getExtension(SubjectKeyIdentifier.oid)).get();
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this), rb.getString("JDlgZert_100"), 
												rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// An entry counts as a duplicate only when subject DN, serial and SubjectKeyIdentifier
			// bytes all match; a length difference skips the byte loop.
			if (dbSubject.equals(Subject) && dbSerial.equals(Serial))
			{
				boolean bEqual = true;
				if (extID.length != dbExtID.length)
				{
					bEqual = false;
				}

				for (int a = 0; bEqual && a < extID.length; a++)
				{
					if (extID[a] != dbExtID[a])
					{
						bEqual = false;
					}
				}

				if (bEqual)
				{
					iCount++;
				}
			}
		}


		// One matching stored certificate is enough to reject the import.
		if (iCount > 0)
		{
			return false;
		}

		return true;
	}

/**
 * fingerprint dialog
 */
	private boolean getFingerprint(X509Certificate cert)
	{
		byte[] Data = null;

		try
		{
			// The fingerprints are computed over the certificate's encoded bytes.
			Data = cert.getEncoded();
		}
		catch(Exception e)
		{
			return false;
		}

		String SHAFP = getCertificateFingerPrints(Data, "SHA1");
		// When no provider offers an algorithm, getCertificateFingerPrints returns null, and
		// string concatenation shows the word null in the message.
		String RIPEMDFP = getCertificateFingerPrints(Data, "RIPEMD-160");

		int iOption = JOptionPane.showConfirmDialog(JOptionPane.getFrameForComponent(this), "SHA1: " + SHAFP + 
							rb.getString("JDlgZert_170") + "RipeMD160: " + RIPEMDFP, rb.getString("JDlgZert_180"), 
							JOptionPane.YES_NO_OPTION);								


		// Only Yes accepts; No or closing the dialog returns false.
		if (iOption != JOptionPane.YES_OPTION)
		{
			return false;
		}

		return true;
	}

/**
 * getting the SHA1 or RIPEMD-160 fingerprint of certificate
 */
	private String getCertificateFingerPrints(byte[] byteCert, String alg)
	{

		String sReturn = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(alg);
			md.update(byteCert);
			byte[] digest = md.digest();

			for (int i = 0; i < digest.length; i++)
			{
				// A space goes before every second byte, so a 20-byte SHA1 digest shows as ten
				// groups of four hex digits.
				if (i > 0 && i%2 == 0)
				{
					sReturn += " ";
				}

				int b = digest[i] & 0xff;
				String hex = Integer.toHexString(b);

				// Single-digit values are zero-padded; bytes 0x0A, 0xFF, 0x12 give "0A", then
				// "0AFF", then "0AFF 12".
				if (hex.length() == 1)
				{
					sReturn += "0";
				}

				sReturn += hex.toUpperCase();
			}
			return sReturn;
		}
		catch(Exception e)
		{
			System.err.println("class JDlgZert: getCertificateFingerPrint, exception:" + e.getMessage());
			return null;
		}
	}

	
}
