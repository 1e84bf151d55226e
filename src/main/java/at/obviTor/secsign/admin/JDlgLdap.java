package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Dialog zur Verwaltung der gespeicherten Zertifizierungsinstanzen (LDAP).
 */
public class JDlgLdap extends javax.swing.JDialog {
  /**
   * Empty until the constructor sets it to the install directory plus config/settings/ca.xml.
   * loadCA and UpdateIt read and write this path.
   */
  public String CA_PATH = "";
  /**
   * Holds the CA elements of the last loaded ca.xml in table row order. Index i here must be row i
   * of tblCA, because deleteCA and showCA use the selected row number directly as an index into
   * this vector.
   */
  protected java.util.Vector vCA = new Vector();
  private static int DLG_WIDTH = 600;
  private static int DLG_HEIGHT = 300;
  protected javax.swing.JTable tblCA;
  protected javax.swing.JButton btnNew;
  protected javax.swing.JButton btnRenew;
  protected javax.swing.JButton btnDelete;
  protected javax.swing.JButton btnClose;
  protected JDlgShowCA DlgShowCA;
  private ResourceBundle rb = LangRes.getInstance().getBundle();


  /**
   *  The main program for the JDlgLdap class
   */
  public static void main() {
    // A non-zero result from JUtil.findWindowPart is taken as the secure-viewer window being open,
    // and then no dialog is opened.
    if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION) != 0) {
      System.out.println("class JDlgLdap: found secure-viewer window");
      return;
    } else {
      System.out.println("class JDlgLdap: secure-viewer window not found");
    }
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      // The constructor itself shows the dialog, so no further call is needed here.
      new JDlgLdap(new JFrame(), true);
    } catch (Exception ex) {
      System.err.println("class JDlgLdap: main, exception:" + ex.getMessage());
    }
  }


  /**
   *  Constructor for the JDlgLdap object
   *
   * @param  parent  uebergeordnetes Fenster
   * @param  modal   modaler Dialog
   */
  public JDlgLdap(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    Application AppR = new Application();

    String orgDir = AppR.getInstallDir();
    CA_PATH = orgDir + "/" + "config/settings/ca.xml";

    //Titelbild setzen
    parent.setIconImage(new javax.swing.ImageIcon(orgDir + "/" + "config/images/icon.gif").getImage());

    // CA_PATH must be set before this call. initComponents ends with loadCA, which reads ca.xml
    // and writes an empty one if it is missing.
    initComponents();
    pack();

    // Alles fertig. Fenster soll erscheinen und groeße anpassen.
    // fenstergröße mit bestimmten groeßen an bildschirm auszurichten
    Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
    // Replaces the packed size with a fixed 600x300, centred on the screen. For example, a
    // 1920x1080 screen gives x = 960 - 300 = 660 and y = 540 - 150 = 390.
    setBounds(screenSize.width / 2 - DLG_WIDTH / 2, screenSize.height / 2 - DLG_HEIGHT / 2, DLG_WIDTH, DLG_HEIGHT);

    //fenster anzeigen
    show();
  }


  private void initComponents() {
    setTitle(rb.getString("JDlgLdap_10"));
    getContentPane().setLayout(new GridBagLayout());

    // ZERTIFIZIERUNGSINSTANZEN ANZEIGEN
    tblCA = new JTable(new CAModel());
    tblCA.setPreferredScrollableViewportSize(new Dimension(60, 180));
    // The table spans all four grid columns and has weighty 1.0, so it takes all extra height. The
    // four buttons in row 2 each have weightx 1.0 and share the width equally.
    getContentPane().add(new JScrollPane(tblCA), new GridBagConstraints(0, 0, 4, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    // Listener für Tabelle 'Doppelter Mausklick'
    tblCA.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() == 2) {
          showCA(false);
        }
      }
    });

    // NEW CA BUTTON
    btnNew = new JButton(rb.getString("JDlgLdap_20"));
    // Kuerzel setzen
    btnNew.setMnemonic((rb.getString("JDlgLdap_30")).charAt(0));
    btnNew.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        showCA(true);
      }
    });
    getContentPane().add(btnNew, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    // RENEW CA BUTTON
    btnRenew = new JButton(rb.getString("JDlgLdap_40"));
    // Kuerzel setzen
    btnRenew.setMnemonic((rb.getString("JDlgLdap_50")).charAt(0));
    btnRenew.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        showCA(false);
      }
    });
    getContentPane().add(btnRenew, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    // DELETE CA BUTTON
    btnDelete = new JButton(rb.getString("JDlgLdap_60"));
    // Kuerzel setzen
    btnDelete.setMnemonic((rb.getString("JDlgLdap_70")).charAt(0));
    btnDelete.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent event) {
        deleteCA();
      }
    });
    getContentPane().add(btnDelete, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    // CLOSE BUTTON
    btnClose = new JButton(rb.getString("JDlgLdap_80"));
    // Kuerzel setzen
    btnClose.setMnemonic((rb.getString("JDlgLdap_90")).charAt(0));
    btnClose.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
        dispose();
      }
    });
    getContentPane().add(btnClose, new GridBagConstraints(3, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
    // Runs last, because loadCA puts its rows into tblCA's model and tblCA must already exist.
    loadCA();
  }


  /**
   *  Lade Zertifizierungsinstanzen und stelle sie in zeilenform in haupttabelle
   *  dar
   */
  public void loadCA() {
    // The file is reread on every call. vCA and the table are rebuilt from scratch, so both always
    // mirror ca.xml.
    DOMParser parser = new DOMParser();

    // Datei der Zertifizierungsinstanzen
    File XMLDatei = new File(CA_PATH);

    // Ueberpruefe ob es schon eine ca.xml gibt
    if (!XMLDatei.exists()) {
      //ca.xml exisitert nicht
      //dann erzeugen und neu laden
      UpdateIt();
      // The nested loadCA started by UpdateIt has already filled the table.
      return;
    }

    // Parse mithilfe der ca.xml das dokument in dem die ganzen infos stecken
    try {
      parser.parse(new org.xml.sax.InputSource(new FileInputStream(CA_PATH)));
    } catch (Exception e) {
      // Parse errors go only to the console. The user sees no message here.
      System.err.println("class JDlgLdap: loadCA, exception:" + e.getMessage());
      e.printStackTrace();
    }

    Document doc = parser.getDocument();

    // Knoten holen, die CA´s enthalten
    NodeList CAnodes = null;
    try {
      // "//CA" matches CA elements at any depth in document order, and that order becomes the row
      // order.
      CAnodes = XPathAPI.selectNodeList(doc, "//CA");
    } catch (Exception e) {
      System.err.println("class JDlgLdap: loadCA, exception1:" + e.getMessage());
      e.printStackTrace();
    }

    // Cleared before refilling so that vCA indexes stay aligned with the new rows.
    vCA.removeAllElements();

    Vector vCArows = new Vector();

    // Attribute lesen und die Daten in die Tabelle einfügen
    for (int cnt = 0; CAnodes != null && cnt < CAnodes.getLength(); cnt++) {
      Element el;
      el = (Element) CAnodes.item(cnt);

      // Row layout is ID, Ldap, User, Pwd. A missing attribute comes back from getAttribute as an
      // empty string, not null.
      Object[] oRow = new Object[4];
      oRow[0] = el.getAttribute("ID");
      oRow[1] = el.getAttribute("Ldap");
      oRow[2] = el.getAttribute("User");
      oRow[3] = el.getAttribute("Pwd");

      vCArows.addElement(oRow);
      vCA.addElement(el);
    }

    ((CAModel) tblCA.getModel()).setRows(vCArows);
    tblCA.invalidate();
    tblCA.validate();
    tblCA.repaint();
  }


  /**
   *  loescht eine im hauptfenster markierte ca zeile aus der dazugehörigen xml
   *  datei
   */
  public void deleteCA() {
    // Tabelle durchsuchen, welche CA selektiert wurde
    int iRowNo = tblCA.getSelectedRow();
    // With no row selected, the user gets an error message and nothing is removed.
    if (iRowNo < 0) {
      JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
          rb.getString("JDlgLdap_100"),
          rb.getString("MsgBox_20"),
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    // Sicherheitsabfrage
    if (JOptionPane.showConfirmDialog(this.getContentPane(), rb.getString("JDlgLdap_110"),
        rb.getString("MsgBox_10"),
        JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
      return;
    }

    // The removal only reaches the file because UpdateIt rewrites ca.xml from vCA and then reloads
    // it.
    vCA.removeElementAt(iRowNo);
    UpdateIt();
  }


  /**
   *  schließt das hauptfenster des zertifizierungsinstanzmodules
   *
   * @param  evt  Fensterereignis
   */
  private void closeDialog(java.awt.event.WindowEvent evt) {
    setVisible(false);
    dispose();
  }


  // UPDATE CA INPUTS
  // schreibt oder speichert die daten der zertifizierungsinstanzen in der dazugehörigen xml datei
  private void UpdateIt() {

    // Rebuilds the whole file from vCA. Only the ID, Ldap, Pwd and User attributes of each CA are
    // kept; anything else in the old ca.xml is lost. The old elements are only read, so nothing
    // needs to be imported into the new document.
    Document doc = new org.apache.xerces.dom.DocumentImpl();
    Element eCARoot = doc.createElement("Zertifizierungsinstanzen");

    Element eCA;
    for (int i = 0; i < vCA.size(); i++) {
      eCA = doc.createElement("CA");

      eCA.setAttribute("ID", ((Element) vCA.elementAt(i)).getAttribute("ID"));
      eCA.setAttribute("Ldap", ((Element) vCA.elementAt(i)).getAttribute("Ldap"));
      eCA.setAttribute("Pwd", ((Element) vCA.elementAt(i)).getAttribute("Pwd"));
      eCA.setAttribute("User", ((Element) vCA.elementAt(i)).getAttribute("User"));

      eCARoot.appendChild(eCA);
    }
    doc.appendChild(eCARoot);

    // schreiben der xml
    OutputStream os = null;
    try {
      // FileOutputStream replaces the existing file. A write error is shown to the user, and
      // loadCA still runs afterwards unless the file does not exist, so the table shows what is
      // actually on disk.
      os = new FileOutputStream(CA_PATH);
      XMLUtils.serialize(doc, os);
      os.close();
    } catch (Exception e) {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e2) {
        }
      }
      JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
          rb.getString("JDlgLdap_120") + e.getMessage() + "!",
          rb.getString("MsgBox_20"),
          JOptionPane.ERROR_MESSAGE);
      if (!new File(CA_PATH).exists()) {
        return;
      }
    }

    // lade neu um UI Aktuell zu halten
    loadCA();
  }


  /**
   *  das 2. fenster des zertifizierungsinstanzen Managers
   *
   * @param  bNewCA  neue CA anlegen statt die markierte zu bearbeiten
   */
  private void showCA(boolean bNewCA) {
    // -1 tells JDlgShowCA that no existing row is being edited.
    int ID = -1;

    if (bNewCA == false) {
      // Tabelle durchsuchen, welche CA selektiert wurde
      ID = tblCA.getSelectedRow();
      if (ID < 0) {
        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
            rb.getString("JDlgLdap_100"),
            rb.getString("MsgBox_20"),
            JOptionPane.ERROR_MESSAGE);
        return;
      }
    }

    // The dialog is created once and reused. Its bounds are set only on this first creation.
    if (DlgShowCA == null) {
      DlgShowCA = new JDlgShowCA(this, CA_PATH, rb);
      DlgShowCA.setBounds(200, 200, 550, 200);
    }

    // Passes vCA itself together with the selected row index. The loadCA below then rebuilds vCA
    // and the table from ca.xml.
    DlgShowCA.loadShowCA(vCA, ID, bNewCA);
    DlgShowCA.show();

    // lade neu um UI Aktuell zu halten
    loadCA();
  }


  /**
   *  Oeffnet einen Dateidialog zur Auswahl einer XML-Datei
   *
   * @return    filename/path for selected xml, or null
   */
  private String MakeFileDialog() {
    FileDialog filedialog = new FileDialog(JOptionPane.getFrameForComponent(this),
        rb.getString("JDlgLdap_130"), FileDialog.LOAD);
    filedialog.show();

    String filename;
    // check if one xml was selected
    if (filedialog.getDirectory() == null || filedialog.getFile() == null) {
      return null;
    }
    // The directory and file name are joined with no separator added here.
    filename = filedialog.getDirectory() + filedialog.getFile();
    return filename;
  }
}
