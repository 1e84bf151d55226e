/*
 * Shows one to six data parts in a dialog of text tabs, with a table of signature attributes under
 * them, and reports whether the user pressed sign or cancel. The constructor builds six empty
 * tabs, the attribute table and two button bars. display drops the unused tabs, decodes each part
 * as UTF-8, checks its characters, markup and line lengths, fills the tabs and then makes the
 * dialog visible. The sign, cancel and close buttons set the shared iRet and post a window-closing
 * event; that handler runs the callback on OK, takes over the save file name and disposes the
 * dialog, and disposal resets the tabs through manageTabs. A failure in display also resets the
 * tabs and reaches the caller as ViewerValidationException; in SECURE_VIEWER_MODE a callback must
 * be set first, since activation and closing call it without a null check.
 */
package at.obviTor.secsign.viewer;

import at.obviTor.card.access.Card;
import at.obviTor.exceptions.ValidationException;
import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.images.ImageConverter;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.Callback;
import at.obviTor.secsign.util.Help;
import at.obviTor.secsign.util.JDlgCert;
import at.obviTor.secsign.util.SignatureAttribute;
import at.obviTor.util.BDCHTMLEditorKit;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.XMLUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.accessibility.AccessibleText;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import java.nio.ByteBuffer;

/**
 * Dialog that owns the tab widgets as parallel arrays indexed by part number; tpTextPane[i],
 * panPanel[i] and lblDesc[i] always belong to the same tab i.
 */
public class Viewer extends SecureDialog implements ActionListener {

  /**
   * Number of tabs manageTabs rebuilds; it must stay equal to iCntPanes (both 6), because
   * manageTabs loops this many times over arrays sized iCntPanes.
   */
  public static final int VIEWER_REGISTERCOUNT = 6;

  /**
   * maximum size of display-data in bytes
   */
  private static final int MAX_DISPLAY_DATA = 2 * 1024 * 1024;  //2 MByte

  /**
   * Result codes held in iRet; display resets it to STATUS_CANCELED, and only the sign button sets
   * STATUS_OK.
   */
  private static final int STATUS_OK = 0;
  private static final int STATUS_CANCELED = 1;

  /**
   * Viewer status that means "about to sign": it enables markup validation, shows the sign bar
   * instead of the info bar and starts the CA certificate read on activation.
   */
  public static final int SECURE_VIEWER_MODE = -1;

  /**
   * Static, so the last button pressed in any Viewer instance decides the result that display
   * returns and that windowClosing tests.
   */
  private static int iRet;

  private String IconPath = null;

  public String sFilename = "";

  private boolean bAlreadyActivated = false;

  /**
   * Number of tab slots built by the constructor; display compares it with the number of data
   * parts to know how many tabs to remove.
   */
  private int iCntPanes = 0;

  private Vector vSigAttrs;

  private Log log;

  private int Status_Cert;

  private String sContentType;
  private Callback callback;
  /**
   * Number of parts in the last displayed container; manageTabs also uses it to number the rebuilt
   * tab titles.
   */
  private int containersize;
  /**
   * Native window handle found by title on first activation, used to switch always-on-top on and
   * off again when the window closes; 0 means the lookup failed.
   */
  private int hWnd;
  private int iViewerStatus;
  /**
   * Optional pictures for HTML parts; their total size counts against MAX_DISPLAY_DATA, they are
   * validated in secure mode, and they are cleared and dropped when the window closes.
   */
  private SecureImageContainer secureImageContainer;

  /**
   * Editor kit chosen for the part currently being filled; it is not reset between parts inside
   * the display loop.
   */
  private EditorKit eKit = null;
  /**
   * Holds the HTML status message built by display; the info button wraps it in a new dialog each
   * time it is pressed.
   */
  private JOptionPane jop = new JOptionPane();

  private JCheckBox cbSaveFile;

  private JButton btnCancel;
  private JButton btnClose;
  private JButton btnFilename;
  private JButton btnInfo;
  private JButton btnSign;
  private JTabbedPane jTP1 = null;

  private JLabel InfoLabel;
  /**
   * Recreated by setContentPane and by every manageTabs call, so references to old panels or text
   * panes go stale after a reset.
   */
  private JPanel[] panPanel;
  private JScrollPane scPane;
  private JScrollPane scrollPane2;
  private JScrollPane scrollPane3;
  private JTable tblSigAttrs;
  private JTextField tfFilename;
  private JTextPane[] tpTextPane;

  /**
   * external data of the current data part (e.g. PDF)
   */
  private byte[] btExternalData;

  private ResourceBundle rb = LangRes.getInstance().getBundle();
  private DataContainer dataContainer;
  private JLabel[] lblDesc;

  /** Helper method for test/debugging */
  public static void main(String[] args) throws ViewerValidationException {
    // Sample certificate texts: the short form fills the table cell of the type 2 attribute, the
    // long form is the detail that the "..." button opens.
    String strZert = "Antragsteller:CN = RSA Root CA Certificate O = User Generated Demo Certificates UID 5D667B O = iSaSiLk 3 Java SSL/TLS Library http://jcewww.iaik.at/ L = Internet\n\nG\u00fcltig ab:Freitag, 16. M\u00e4rz 2001 12:32:39\n\nG\u00fcltig bis:Samstag, 16. M\u00e4rz 2002 12:32:39";
    String strZera = "Antragsteller:CN = RSA Root CA Certificate O = User Generated Demo Certificates UID 5D667B O = iSaSiLk 3 Java SSL/TLS Library http://jcewww.iaik.at/ L = Internet";

    String strTest;
    strTest =  "<html>";
    strTest += "<head>";
    strTest += "<title></title>";
    strTest += "</head>";
    strTest += "<body bgcolor='green'>";
    strTest += "<table align='center' cellpadding='0' cellspacing='0' border='1' width='200px'>";
    strTest += "<tr>";
    strTest += "<td text='white'>";
    strTest += "Das ist ein Test";
    strTest += "</td>";
    strTest += "</tr>";
    strTest += "</table>";
    strTest += "</body>";
    strTest += "</html>\t";

    // One long line without breaks; the whole string is under 4096 characters, so display skips
    // the line-length check for it.
    String s = "hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg";

    // The escaped "&lt;" stays escaped for XML validation and is shown as "<" after
    // unescapeXMLData.
    String xml = "<root>haxn &lt; haxn1h</root>";
    byte[] test = xml.getBytes();
    Viewer v = new Viewer(null);

    Vector vSigAttrs = new Vector();
    vSigAttrs.addElement(new SignatureAttribute(2, "Zertifikat", strZera, strZert));
    vSigAttrs.addElement(new SignatureAttribute(3, "Signatur-Zeit", SCUtils.getDateString(new Date()), ""));

    byte[] content = strTest.getBytes();
    byte[] text = s.getBytes();

    // Five parts fill five of the six tabs, so display removes exactly one tab.
    DataContainer dc = new DataContainer();

    dc.addDisplayData(content, "text/html");
    dc.addDisplayData(text, "text/plain");
    dc.addDisplayData(content, "text/html");
    dc.addDisplayData(text, "text/plain");
    dc.addDisplayData(test, "text/xml");

    // a callback without card: the sample data is shown, nothing is signed
    v.setCallback(new Callback((Card) null));
    // Runs in secure mode with validation mode 1, so the HTML and XML parts go through
    // performValidation before they are shown.
    v.display(dc, vSigAttrs, SECURE_VIEWER_MODE, 1);
  }

  /**
   * Builds the whole window once: tab pane in row 0, attribute table in row 1, and in row 2 two
   * button bars of which display shows only one.
   */
  public Viewer(Frame parent) {
    super(parent, true);
    log = Log.getInstance();
    log.write("class Viewer: constructor: start", 2);
    // Number of tab slots; must match VIEWER_REGISTERCOUNT for manageTabs to work on the same
    // array sizes.
    int iReg = 6;

    //Basiskonfiguration
    this.setTitle(WebClient.SL_VIEWER_CAPTION);
    iCntPanes = iReg;

    //Fenstermodul
    this.addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        this_windowActivated(e);
      }
      public void windowClosed(WindowEvent e) {
        this_windowClosed(e);
      }
      public void windowClosing(WindowEvent e) {
        this_windowClosing(e);
      }
    });
    // Set before any component is created so that every widget below uses the system look and
    // feel; failure is only logged and the default stays.
    try {
       UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
     catch(Exception e) {
       log.write("class Viewer: constructor: LookAndFeel - Exception:" +
                 e.getMessage(), 0);

     }

    jTP1 = new JTabbedPane();
    // Creates the six tabs and places jTP1 in row 0; it must run after jTP1 exists and before row
    // 1 and 2 are added, since it also sets the GridBagLayout of the content pane.
    setContentPane(iReg);

    tblSigAttrs = new JTable();
    tblSigAttrs.setFont(new java.awt.Font("Arial", 0, 11));
    // Starts at one row high; display resizes the scroll pane to the header plus 20 pixels per
    // attribute.
    scPane = new JScrollPane(tblSigAttrs, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scPane.setPreferredSize(new Dimension(200, 23));
    scPane.setMaximumSize(new Dimension(5000, 23));
    scPane.setMinimumSize(new Dimension(50, 23));
    JPanel lowerPanel = new JPanel(new GridBagLayout());
    lowerPanel.add(scPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 10, 7, 10), 0, 0));

    JPanel panel1 = new JPanel(new GridBagLayout());
    JPanel panel2 = new JPanel(new GridBagLayout());

    JSeparator sep = new JSeparator();
    sep.setMinimumSize(new Dimension(100, 2));
    panel1.add(sep, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));

    JLabel JLabel1 = new JLabel("");
    panel1.add(JLabel1, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));

    btnCancel = new JButton();
    btnCancel.setIcon(new ImageIcon(ImageConverter.getSCImage("cancel")));
    // Mnemonics take the first character of a resource string, so these resources must not be
    // empty or charAt(0) throws.
    btnCancel.setMnemonic(rb.getString("Viewer_10").charAt(0));
    btnCancel.getAccessibleContext().setAccessibleName(rb.getString("Viewer_20"));
    btnCancel.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          JCancelButtonActionPerformed (event);
        }
    });
    // panel1 is the bar shown in secure mode: cancel, the save-file option with its name field and
    // browse button, and sign.
    panel1.add(btnCancel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));

    cbSaveFile = new JCheckBox (rb.getString("Viewer_30"));
    cbSaveFile.setFont(new java.awt.Font("Arial", 0, 11));
    cbSaveFile.setMnemonic(rb.getString("Viewer_40").charAt(0));
    cbSaveFile.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          checkIfFilenameDisable();
        }
      }
    );
    // The checkbox and the file name field share grid cell (1,1); the top inset of 23 on the field
    // places it under the checkbox.
    panel1.add(cbSaveFile, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 7, 5), 0, 0));

    tfFilename = new JTextField ();
    panel1.add(tfFilename, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(23, 10, 7, 5), 0, 0) );

    btnFilename = new JButton("...");
    btnFilename.setFont(new java.awt.Font("Arial", 0, 11));
    btnFilename.getAccessibleContext().setAccessibleName(rb.getString("Viewer_50"));
    btnFilename.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          getFilename();
        }
    });
    panel1.add(btnFilename, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(23, 10, 7, 5), 0, 0));
    // The checkbox starts unselected, so this call disables the name field and the browse button
    // until the user ticks it.
    checkIfFilenameDisable();

    btnSign = new JButton();
    btnSign.setIcon(new ImageIcon(ImageConverter.getSCImage("sign")));
    btnSign.setMnemonic(rb.getString("Viewer_60").charAt(0));
    btnSign.getAccessibleContext().setAccessibleName(rb.getString("Viewer_70"));
    btnSign.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          JSignButtonActionPerformed (event);
        }
    });

    panel1.add(btnSign, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));

    // Close shares the cancel handler, so it always yields STATUS_CANCELED; it sits on panel2, the
    // bar shown outside secure mode.
    btnClose = new JButton();
    btnClose.setText(rb.getString("Viewer_20"));
    btnClose.setFont(new java.awt.Font("Arial", 0, 13));
    btnClose.setIcon(new ImageIcon(ImageConverter.getSCImage("schliessen")));
    btnClose.setMnemonic(rb.getString("Viewer_10").charAt(0));
    btnClose.getAccessibleContext().setAccessibleName(rb.getString("Viewer_20"));
    btnClose.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          JCancelButtonActionPerformed (event);
        }
    });
    panel2.add(btnClose, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));

    // Shows the verification result text and icon that display sets from the viewer status.
    InfoLabel = new JLabel();
    InfoLabel.setFont(new java.awt.Font("Arial", 1, 13));
    panel2.add(InfoLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));

    btnInfo = new JButton();
    btnInfo.setFont(new java.awt.Font("Arial", 0, 13));
    btnInfo.getAccessibleContext().setAccessibleName(rb.getString("Viewer_80"));
    btnInfo.addActionListener(
      new ActionListener () {
        public void actionPerformed (ActionEvent event) {
          JInfoButtonActionPerformed (event);
        }
    });
    btnInfo.setSelected(true);

    panel2.add(btnInfo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));

    // Attribute table in row 1 with vertical weight 0, so the tab pane in row 0 takes all extra
    // height.
    this.getContentPane().add(lowerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.scrollPane2 = new JScrollPane(panel1);
    scrollPane2.setBorder(null);

    this.scrollPane2.setPreferredSize(new Dimension(800, 74));
    this.scrollPane2.setMaximumSize(new Dimension(5800, 74));
    this.scrollPane2.setMinimumSize(new Dimension(100, 74));
    // scrollPane2 and scrollPane3 occupy the same cell in row 2; display makes exactly one of them
    // visible.
    this.getContentPane().add(scrollPane2, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.scrollPane3 = new JScrollPane(panel2);
    scrollPane3.setBorder(null);
    this.scrollPane3.setPreferredSize(new Dimension(800, 74));
    this.scrollPane3.setMaximumSize(new Dimension(5800, 74));
    this.scrollPane3.setMinimumSize(new Dimension(100, 74));
    this.getContentPane().add(scrollPane3, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    // Hidden until display decides the mode, so a freshly built viewer shows the sign bar.
    scrollPane3.setVisible(false);

    java.awt.Dimension screenSize = getToolkit().getScreenSize();
    // The window covers 98 percent of the screen width and 90 percent of its height; on a
    // 1920x1080 screen that is 1881x972 at x 18, y 48.
    int iWidth = screenSize.width * 98 / 100;
    int iHeight = screenSize.height * 90 / 100;
    setBounds(iWidth * 1 / 100, iHeight * 5 / 100, iWidth, iHeight);
    log.write("class Viewer: constructor: end", 2);
  }

  /**
   * The buttons use their own anonymous listeners, so events reaching this method are not acted
   * on.
   */
  public void actionPerformed (ActionEvent event) {
  }

  /**
   * Fills and shows the dialog, then returns iRet as it stands when setVisible(true) returns.
   * vSigAttrs may be null, giving an empty table; an empty container or total size 0 is rejected,
   * and every exception is turned into ViewerValidationException after the tabs are reset.
   */
  public int display(DataContainer dataContainer, Vector vSigAttrs, int iViewerStatus, int iValidationMode) throws ViewerValidationException {
    log.write("class Viewer: display: start", 2);
    this.iViewerStatus = iViewerStatus;
    try {
      Status_Cert = iViewerStatus;
      this.dataContainer = dataContainer;

      String sViewerStatus = "";
      // Status codes 0 to 5 pick a message for the info dialog; any other value, including
      // SECURE_VIEWER_MODE, leaves the text empty.
      switch (iViewerStatus) {
        case 0:
          sViewerStatus = rb.getString("Viewer_90");
          break;
        case 1:
          sViewerStatus = rb.getString("Viewer_100");
          break;
        case 2:
          sViewerStatus = rb.getString("Viewer_110");
          break;
        case 3:
          sViewerStatus = rb.getString("Viewer_120");
          break;
        case 4:
          sViewerStatus = rb.getString("Viewer_130");
          break;
        case 5:
          sViewerStatus = rb.getString("Viewer_140");
          break;
      }
      String sMessage = "<html><body><table cellpadding='2' cellspacing='2' border='1'" +
                        "style='width: 320px;'><tbody><tr><td><center><b>" +
                        rb.getString("Viewer_150") +
                        "<b></center></td></tr><tr><td><center>" +
                        sViewerStatus +
                        "</center></td></tr></tbody></table></body></html>";
      jop.setMessage(sMessage);
      // Reset before showing, so closing the window by any route other than the sign button
      // reports STATUS_CANCELED.
      iRet = STATUS_CANCELED;

      String sCaption = WebClient.SL_VIEWER_CAPTION;

      // Only status 0 gets the success icons; every other value, SECURE_VIEWER_MODE included, gets
      // the warning ones.
      if (iViewerStatus == 0) {
        InfoLabel.setText(rb.getString("Viewer_160"));
        InfoLabel.setIcon(new ImageIcon(ImageConverter.getSCImage("ver_ok")));
        btnInfo.setText(rb.getString("Viewer_170"));
        btnInfo.setIcon(new ImageIcon(ImageConverter.getSCImage("info_ok")));
      } else {
        InfoLabel.setText(rb.getString("Viewer_180"));
        InfoLabel.setIcon(new ImageIcon(ImageConverter.getSCImage("warn")));
        btnInfo.setText(rb.getString("Viewer_170"));
        btnInfo.setIcon(new ImageIcon(ImageConverter.getSCImage("info_fail")));
      }

      // In secure mode the caption names the signature kind and the PIN from the callback; the
      // title must be final before showing, because activation finds the native window by this
      // title.
      if (iViewerStatus == SECURE_VIEWER_MODE && callback != null) {
        if (callback.isSecureSignature()) {
          sCaption += rb.getString("Viewer_190");
        } else {
          sCaption += rb.getString("Viewer_200");
        }
        sCaption += callback.getPINName() + rb.getString("Viewer_210");
      }
      this.setTitle(sCaption);

      Document document = null;
      JTextPane currentJTextPane = null;
      int iSize = 0;
      int iPictSize = 0;
      // Total bytes over all parts; pictures are added below so the limit applies to everything
      // shown at once.
      for(int i = 0; i < dataContainer.size(); i++) {
        iSize += dataContainer.getContent(i).length;
      }

      if(secureImageContainer != null)
        iPictSize = secureImageContainer.getPictureSize();

      if(iSize > 0) { //data for display exists
        // Example: 2,000,000 bytes of text plus 100,000 bytes of pictures is 2,100,000, above the
        // 2,097,152 limit, so nothing is shown.
        if(iSize + iPictSize > MAX_DISPLAY_DATA){  //to much data
          manageTabs();
          throw new ViewerValidationException("request-data too big for display, size:" + iSize + ", pict-size:" + iPictSize);
        } else {  //ok
          containersize = dataContainer.size();
          // Removes tabs from the highest index downward so the indices still to be removed stay
          // valid; with 2 parts, iDiffpanes is 4 and indices 5, 4, 3 and 2 go, leaving tabs 0 and
          // 1.
          int iDiffpanes = iCntPanes - containersize;
          if(iDiffpanes > 0) { //remove the tabs not needed for the data parts
            for(int i = iDiffpanes; i > 0; i--) {
              jTP1.remove(i + containersize - 1);
            }
          }
          // Outside secure mode only the info and close bar is offered; in secure mode only the
          // sign and cancel bar.
          if(iViewerStatus != SECURE_VIEWER_MODE) {
            scrollPane3.setVisible(true);
            scrollPane2.setVisible(false);
          } else {
            scrollPane3.setVisible(false);
            scrollPane2.setVisible(true);
          }
          // A single part gets the plain title; several parts get the title followed by 1, 2 and
          // so on.
          if(containersize == 1) {
            jTP1.setTitleAt(0, rb.getString("Viewer_220"));
          } else {
            for(int i = 0; i < containersize; i++) {
              jTP1.setTitleAt(i, rb.getString("Viewer_220") + (i + 1));
            }
          }
          // Help topic depends on the mode: signature creation in secure mode, signature
          // verification otherwise.
          Help h = new Help(Viewer.class.getClassLoader(), this.getRootPane());
          if(iViewerStatus == SECURE_VIEWER_MODE) {
            h.init("Signaturerstellung");
          } else {
            h.init("Signaturverifikation");
          }   
          for(int i = 0; i < containersize; i++) {
            String contenttype;
            byte[] content;
            try {
              contenttype = dataContainer.getMimeType(i);
              content = dataContainer.getContent(i);
              // The MIME type of each part is shown as the tooltip of its tab.
              jTP1.setToolTipTextAt(i, contenttype);
            } catch(Exception e) {
              log.write("class Viewer: display: unexpected error:" + e.getMessage(), 0);
              manageTabs();
              throw new ViewerValidationException("unexpected error:" + e.getMessage());     //system-error
            }

            this.sContentType = contenttype;
            log.write("class Viewer: display: content-type" + contenttype, 2);
            // Stored for the table model, renderer and editor, which look rows up in this vector
            // by the same index as the table rows.
            this.vSigAttrs = vSigAttrs;
            log.write("class Viewer: display: set EditorKit", 2);

            // The MIME type picks the editor kit and the content type of the pane; plain-text and
            // SGML-like types are shown as plain text, the XML types as text/xml, and the HTML
            // types as text/html.
            String sStylePlain = "";
            if(contenttype.equals("text/plain")
                || contenttype.equals("text/tab-separated-values")
                || contenttype.equals("application/sgml")
                || contenttype.equals("text/sgml")
                || contenttype.equals("message/rfc822")) {
              eKit = new StyledEditorKit();
              sStylePlain = "text/plain";
            } else if(contenttype.equals("text/xml")
                || contenttype.equals("application/xml")) {
              eKit = new StyledEditorKit();
              sStylePlain = "text/xml";
            } else if(contenttype.equals("text/html")
                || contenttype.equals("application/xhtml+xml")) {
              // With pictures present, an HTML kit built on the secure picture container is used
              // instead of the standard HTMLEditorKit.
              if(secureImageContainer != null) {  //pictures available
                eKit = new BDCHTMLEditorKit(secureImageContainer);
              } else { //no data for pictures
                eKit = new HTMLEditorKit();
              }
              sStylePlain = "text/html";
            } else if (contenttype.equals("application/pdf")) {
              eKit = new HTMLEditorKit();
              sStylePlain = "text/html";
              btExternalData = dataContainer.getExternalData(i);

              String fileName = dataContainer.getFileName(i);
              
              
              if(fileName != null && fileName.length()>0) {
                // An illegal file name makes the URI constructor throw, which the outer catch
                // reports as an unexpected error; only names that begin with "file" lead to a
                // proposal.
                URI uri = new URI(fileName);
                if(uri.toString().startsWith("file")) {
                  // propose the file name with the signature suffix inserted before the extension
                  String tmp = uri.getPath();
                  // Example: path /tmp/doc.pdf with a configured suffix such as _sig gives
                  // /tmp/doc_sig.pdf; a path without a dot keeps an empty extension and gets the
                  // suffix at the end.
                  int punkt = tmp.lastIndexOf('.');
                  String filename = tmp;
                  String suffix = "";
                  if(punkt >= 0) {
                    filename = tmp.substring(0, punkt);
                    suffix = "."+tmp.substring(punkt + 1);
                  }  
                    
                  String tmpSuffix ="";
                  // If the configuration cannot be read, the suffix stays empty and the proposal
                  // is the original path itself.
                  try {
                    tmpSuffix = ObviTorConf.getInstance().getSigSuffix();
                  } catch (Exception e) {
                    System.out.println("Fehler beim Laden der Konfiguration:"+e.getMessage());
                  }
                  tfFilename.setText(filename + tmpSuffix + suffix );
                  // Ticking the save option here needs the enable step below, because setSelected
                  // does not run the checkbox's action listener.
                  cbSaveFile.setSelected(true);
                  checkIfFilenameDisable();
                }
              }
            }
            // The kit is set before the content type so the pane keeps this kit for the content
            // type that follows.
            tpTextPane[i].setEditorKit(eKit);
            tpTextPane[i].setContentType(sStylePlain);

            /* ******
             * convert to Unicode
             * ******
             */
            String outbuf = "";
            try {
              log.write("class Viewer: display: convert from UTF-8 to Unicode", 2);
              // A fresh UTF-8 decoder reports malformed input by throwing, so bytes that are not
              // valid UTF-8 end in the catch below instead of being replaced.
              java.nio.charset.CharsetDecoder toUnicode = java.nio.charset.StandardCharsets.UTF_8.newDecoder();
              char[] charBuf = toUnicode.decode(ByteBuffer.wrap(content)).toString().toCharArray();

              /* ******
               * validate characterset
               * ******
               */
              log.write("class Viewer: display: validate character-set", 2);
              // Allowed are tab, CR, LF, the range 0x20 to 0x7F, the range 0xA0 to 0x17F, five
              // spacing accent marks and the euro sign; the first other character rejects the
              // whole request and reports its code point.
              for(int cnt = 0; cnt<charBuf.length; cnt++) {
                char a = charBuf[cnt];
                if(!(a == 0x09    //tab
                  || a == 0x0d    //return
                  || a == 0x0a    //newline
                  || (a >= 0x20 && a <= 0x7f)
                  || (a >= 0xa0 && a <= 0x17f)
                  || a == 0x02d8 /* breve */
                  || a == 0x02db /* ogonek */
                  || a == 0x02c7 /* caron */
                  || a == 0x02dd /* double acute */
                  || a == 0x02d9 /* dot above */
                  || a == 0x20ac /* euro sign */
                )) {
                  log.write("class Viewer: display: character validation exception, unicode codepoint:" + (int)a, 0);
                  manageTabs();
                  throw new ViewerValidationException("invalid character, unicode codepoint:" + (int)a);
                }
              }
              outbuf = new String(charBuf);
              log.write("class Viewer: display: converted to Unicode", 2);
            } catch(Exception e) {
              log.write("class Viewer: display: unexpected error:" + e.getMessage(), 0);
              manageTabs();
              throw new ViewerValidationException("unexpected error:" + e.getMessage());    //system-error
            }

            // Example: "<img src='a'/>" has a space before "/>", so the tag name is "img" and the
            // text becomes "<img src='a'></img>"; "<br/>" has none and becomes "<br></br>".
            if (contenttype.equals("text/html") || contenttype.equals("application/xhtml+xml")) {
              // expand self-closing tags (<tag .../>) to <tag ...></tag>
              int iStart = outbuf.indexOf("/>");
              int iAltPos = 0;
              int iLength = outbuf.length();
              // The search goes on from the last tag, so the loop ends when no "/>" remains after
              // it, or when "/>" is at index 0, because the else branch then sets iStart to
              // iLength.
              for(;iStart < iLength;) {
                  iStart = outbuf.indexOf("/>", iAltPos);
                  if(iStart > 0) {
                      iAltPos = iStart - 1;
                      // Walks back from the "/>" to the nearest '<'; the next search then starts
                      // at that '<', so a tag is not skipped after the buffer changes length.
                      while(outbuf.charAt(iAltPos) != '<') {
                          iAltPos--;
                      }

                      // The space only counts when it lies inside this tag, that is before the
                      // "/>"; a space further on in the document leaves the whole tag text as the
                      // name.
                      int iSpace = outbuf.indexOf(" ", iAltPos);
                      String strTag = outbuf.substring(iAltPos + 1, iStart);
                      String strTagName = strTag;
                      if(iSpace < iStart && iSpace > 0) {
                        strTagName = outbuf.substring(iAltPos + 1, iSpace);
                      }

                      String strNew = "<" + strTag + "></" + strTagName + ">";
                      // An expansion that would contain "/>" again (e.g. of "</>") is skipped.
                      if(strNew.indexOf("/>") < 0) {
                        // The buffer length is refreshed after each replacement because the loop
                        // bound depends on it.
                        outbuf = XMLUtils.replace(outbuf, "<" + strTag + "/>", strNew);
                        iLength = outbuf.length();
                      } else {
                        // Skipping past this "/>" makes the next search start after it, so the
                        // loop does not find the same spot again.
                        iAltPos = iStart + 2;
                      }
                  } else {
                      iStart = iLength;
                  }
              }

              //Remove XML-header.
              if(outbuf.indexOf("<?xml") >= 0) {
                iStart = outbuf.indexOf("?>");
                if (iStart >= 0) {
                  outbuf = outbuf.substring(iStart + 2);
                }
              }
            }

            /* ******
             * Validate Document (html, xml)
             * ******
             */
            log.write("class Viewer: display: before performValidation", 2);
            // Only secure mode validates markup, and it sees the buffer after tag expansion but
            // before XML unescaping.
            if(iViewerStatus == SECURE_VIEWER_MODE) {
              performValidation(contenttype, outbuf, iValidationMode);
              log.write("class Viewer: display: after performValidation", 2);
            }

            /* ******
             * validate line-length (maximum 4096 characters per line)
             * ******
             */
            if(contenttype.equals("text/tab-separated-values")
              || contenttype.equals("application/sgml")
              || contenttype.equals("text/sgml")
              || contenttype.equals("message/rfc822")
              || contenttype.equals("text/plain")
              || contenttype.equals("application/xml")
              || contenttype.equals("text/xml")) {

              if(contenttype.equals("application/xml")
                || contenttype.equals("text/xml")) {
                // Unescaping happens after validation, so the validator checks the escaped XML
                // while the pane and the line check use the unescaped text.
                outbuf = unescapeXMLData(outbuf);
              }
              
              log.write("class Viewer: display: before validate line-length", 2);
              // A buffer of 4096 characters or fewer cannot hold an over-long line, so the scan
              // runs only above that size.
              if(outbuf.length() > 4 * 1024) {  //nur wenn zeichen > 4096 == muss überprüft werden!!!
                outbuf = XMLUtils.replaceCharacter(outbuf, (char)0x0d);
                int x = 0;
                int pos = outbuf.indexOf("\n");
                while(pos != -1) {
                  // pos - x is the length of the line from x to the newline; a line of exactly
                  // 4096 characters passes, 4097 fails. This exception reaches the outer catch,
                  // which resets the tabs.
                  if(pos-x > 4 * 1024) {
                    throw new ViewerValidationException("too many character/line (maximum 4096)");
                  }
                  x = pos+1;
                  pos = outbuf.indexOf("\n", pos+1);
                }
                // Equals outbuf.length() - x, the length of the text after the last newline; with
                // no newline at all it is the whole buffer, so 5000 characters in one line fail.
                if((outbuf.length()-1-x)+1 > 4 * 1024) {  //test last line
                  throw new ViewerValidationException("too many character/line (maximum 4096)");
                }
              }
              log.write("class Viewer: display: after validate line-length", 2);
            }

            /* ******
             * display out-buffer
             * ******
             */
            tpTextPane[i].setText(outbuf);

            // For HTML the label gets the rendered text read character by character from the pane,
            // not the markup; other types use the buffer as it is.
            if(contenttype.equals("text/html") || contenttype.equals("application/xhtml+xml")) {
              AccessibleText at = tpTextPane[i].getAccessibleContext().getAccessibleText();
              String strTest2 = "";
              int iMax = at.getCharCount();
              for(int j = 0; j < iMax; j++) {
                strTest2 = strTest2 + at.getAtIndex(AccessibleText.CHARACTER, j);
              }
              lblDesc[i].setText(strTest2);
            } else {
              lblDesc[i].setText(outbuf);
            }
          }
        } //to much data ?
      } else {  //data for display exists ?
        throw new ViewerValidationException("cannot display datasize of null");
      }

      // A new model is set before the rows, so the column names come from this model when the
      // renderers look columns up below.
      tblSigAttrs.setModel(new JSigAttrModel());
      Vector vNewList = new Vector();
      if(vSigAttrs != null) {
        for(int i = 0; i < vSigAttrs.size(); i++) {
          Object[] list = new Object[3];
          SignatureAttribute attr = (SignatureAttribute) vSigAttrs.elementAt(i);
          list[0] = new String(attr.getName());
          list[1] = new String(attr.getContent());
          // The third column shows "..." only for attributes that have details; the button itself
          // appears only for type 2 rows.
          if(attr.getDetails().length() > 0) {
            list[2] = new String("...");
          } else {
            list[2] = new String("");
          }
          vNewList.addElement(list);
        }
      }

      // recalculate height of signature-attributes table

      int iHeightOfTable = tblSigAttrs.getTableHeader().getPreferredSize().height + 20 * vNewList.size();
      // Height is the header plus 20 pixels per row, matching the row height of 20 set in
      // renderTableSigAttrs; two attributes give header height plus 40.
      scPane.setPreferredSize(new Dimension(200, iHeightOfTable));
      scPane.setMaximumSize(new Dimension(5000, iHeightOfTable));
      scPane.setMinimumSize(new Dimension(50, iHeightOfTable));
      ((JSigAttrModel)tblSigAttrs.getModel()).setRows(vNewList);
      // The table is laid out and repainted here because its model and scroll pane size changed
      // after construction.
      tblSigAttrs.invalidate();
      tblSigAttrs.validate();
      tblSigAttrs.repaint();
      renderTableSigAttrs();
      // Cleared so that the first activation of this showing runs the always-on-top and
      // certificate steps again.
      bAlreadyActivated = false;
      this.setVisible(true);
      log.write("class Viewer: display: end", 2);
      return iRet;
    } catch(ViewerValidationException ce) {
      manageTabs();
      throw ce;
    } catch(Exception e) {
      log.write("class Viewer: display: unexpected error:" + e.getMessage(), 0);
      manageTabs();
      throw new ViewerValidationException("unexpected error:" + e.getMessage());     //system-error
    } catch(Throwable th) {
      log.write("class Viewer: display: unexpected error (throwable):" + th.getMessage(), 0);
      manageTabs();
      throw new ViewerValidationException("unexpected error:" + th.getMessage());
    }
  }

  /**
   * These four getters report the dialog's current size and position on screen.
   */
  public int getDlgHeight() {
    return this.getSize().height;
  }

  public int getDlgWidth() {
    return this.getSize().width;
  }

  public int getDlgXPos() {
    return this.getX();
  }

  public int getDlgYPos() {
    return this.getY();
  }

  /**
   * The callback must not be null; it is handed this dialog as its main window before any use.
   */
  public void setCallback(Callback callback) {
    this.callback = callback;
    this.callback.setMainWindow(this);
  }

  /**
   * Must be set before display for pictures to be counted, rendered and validated.
   */
  public void setSecureImageContainer(SecureImageContainer container) {
    secureImageContainer = container;
  }

  /**
   * Replaces every UIManager default whose value is a FontUIResource with the given font; other
   * defaults keep their values.
   */
  public static void setUIFont (FontUIResource f){
    Enumeration keys = UIManager.getDefaults().keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = UIManager.get(key);
      if(value instanceof FontUIResource)
        UIManager.put(key, f);
    }
  } 

  /**
   * Runs its steps once per display call; later activations, such as returning from the info
   * dialog, are ignored until display clears the flag.
   */
  void this_windowActivated(WindowEvent e) {
    if(!bAlreadyActivated) {
      super.windowActivated();
      // The native handle is looked up by window title, so it depends on the title that display
      // set before showing.
      hWnd = JUtil.getHwnd(getTitle());
      if(hWnd != 0) {
        JUtil.setWindowAlwaysOnTop(hWnd, true);
      }
      // In secure mode the CA certificate read starts here; windowClosing waits for it before
      // disposing.
      if(iViewerStatus == SECURE_VIEWER_MODE) {
        callback.readCACertificates();
      }
      bAlreadyActivated = true;
    }
  }

  /**
   * Runs after dispose: resets the tabs, drops always-on-top and clears the pictures so a later
   * display starts empty.
   */
  void this_windowClosed(WindowEvent e) {
    log.write("class Viewer: this_windowClosed: begin", 2);
    manageTabs();

    // removes item again from list of top-level windows
    JUtil.setWindowAlwaysOnTop(hWnd, false);
    if(secureImageContainer != null) {
      secureImageContainer.clearImages();
      secureImageContainer = null;
    }
    log.write("class Viewer: this_windowClosed: end", 2);

  }

  /**
   * Reached from the sign, cancel and close buttons and from the window's own close control; on
   * STATUS_OK the callback processes first, and the file name is kept only when the option is
   * ticked and the field is not empty.
   */
  void this_windowClosing(WindowEvent e) {
    log.write("class Viewer: this_windowClosing: before callback process", 2);
    if(iRet == STATUS_OK) {
      callback.process();
      String s = tfFilename.getText();
      if(cbSaveFile.isSelected() && s.length() > 0) {
        sFilename = s;
      }
    }
    log.write("class Viewer: this_windowClosing: after callback process", 2);
    // Waits for the certificate read started on activation, so it has ended before the dialog is
    // disposed.
    if(iViewerStatus == SECURE_VIEWER_MODE) {
      log.write("class Viewer: this_windowClosing: before waitForCACertificates", 2);
      callback.waitForCACertificates();
    }
    dispose();
    log.write("class Viewer: this_windowClosing: after dispose", 2);
  }

  /**
   * Sets the cancel result and routes through the normal closing path so windowClosing and
   * windowClosed run the same way as on sign.
   */
  private void JCancelButtonActionPerformed (ActionEvent event) {
    log.write("class Viewer: JCancelButtonActionPerformed", 2 );
    iRet = STATUS_CANCELED;
    dispatchEvent (new WindowEvent (this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Shows the status message built by display in a new dialog titled from the resources.
   */
  private void JInfoButtonActionPerformed (ActionEvent event) {
    log.write("class Viewer: JVerifyButtonActionPerformed: start", 2);
    JDialog dlg = jop.createDialog(this, rb.getString("Viewer_230"));
    dlg.show();
    log.write("class Viewer: JVerifyButtonActionPerformed: end", 2);
  }

  /**
   * Sets STATUS_OK before the closing event, so windowClosing runs the callback.
   */
  private void JSignButtonActionPerformed (ActionEvent event) {
    log.write("class Viewer: JSignButtonActionPerformed", 2);
    iRet = STATUS_OK;
    dispatchEvent (new WindowEvent (this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Returns the absolute path chosen in a save dialog, or null when the user does not approve a
   * file.
   */
  private String MakeFileDialog() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(rb.getString("Viewer_30"));
    int returnVal = chooser.showSaveDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile().getAbsolutePath();
    }
    return null;
  }

  /**
   * Keeps the name field and browse button enabled exactly while the save option is ticked; the
   * field turns light gray when disabled.
   */
  private void checkIfFilenameDisable() {
    if(cbSaveFile.isSelected()) {
      tfFilename.setEnabled(true);
      tfFilename.setBackground(Color.white);
      btnFilename.setEnabled(true);
    } else {
      tfFilename.setEnabled(false);
      tfFilename.setBackground(Color.lightGray);
      btnFilename.setEnabled(false);
    }
  }

  /**
   * A cancelled file dialog leaves the text field unchanged.
   */
  private void getFilename() {
    String s = MakeFileDialog();
    if(s != null) {
      tfFilename.setText(s);
    }
  }

  /**
   * Rebuilds six empty tabs with fresh panes, panels and labels and replaces jTP1 in row 0 of the
   * content pane, so any removed tabs and old content are gone.
   */
  private void manageTabs() {
    log.write("class Viewer: manageTabs", 2);

    jTP1.removeAll();

    eKit = null;

    tpTextPane = null;
    tpTextPane = new JTextPane[iCntPanes];

    panPanel = null;
    panPanel = new JPanel[iCntPanes];

    this.getContentPane().remove(jTP1);
    jTP1 = null;
    jTP1 = new JTabbedPane();
    this.getContentPane().add(jTP1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    lblDesc = null;
    lblDesc = new JLabel[iCntPanes];

    // Unlike setContentPane, the panels are added to the tabs without a scroll pane.
    for(int i = 0; i < VIEWER_REGISTERCOUNT; i++) {
      panPanel[i] = new JPanel();
      panPanel[i].setLayout(new GridBagLayout());
      tpTextPane[i] = new JTextPane();
      tpTextPane[i].setText("");
      tpTextPane[i].setEditable(false);

      lblDesc[i] = new JLabel();
      lblDesc[i].setLabelFor(tpTextPane[i]);
      panPanel[i].add(tpTextPane[i], new GridBagConstraints(0, i * 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
      // Titles here count from containersize; after a 2-part display the tabs are numbered 2 to 7.
      int j = i + containersize;
      jTP1.addTab(rb.getString("Viewer_220") + " " + j, new ImageIcon(IconPath), panPanel[i], "");
    }
  }

  /**
   * HTML types go through SecureHTMLProcessor with the given mode and then each picture is
   * validated; XML types go through SecureXMLProcessor; other types are not checked. Any failure
   * resets the tabs and is rethrown as ViewerValidationException.
   */
  private void performValidation(String contenttype, String doc, int iValidationMode) throws ViewerValidationException {
    log.write("class Viewer: performValidation: start", 2);
    if(contenttype.equals("text/html") || contenttype.equals("application/xhtml+xml")) {
      try {
        SecureHTMLProcessor sxp = new SecureHTMLProcessor(doc, iValidationMode);
        sxp.validate();
      } catch(ValidationException ve) {
        log.write("class Viewer: performValidation: ValidationException: Exception:" + ve.getMessage(), 0);
        manageTabs();
        throw new ViewerValidationException("class Viewer: performValidation: Exception:" + ve.getMessage());
      }

      // Every picture in the container is validated when an HTML part is checked, whether or not
      // the part refers to it.
      if(secureImageContainer != null) {
        log.write("class Viewer: performValidation: before validate pictures", 2);
        try {
          Enumeration e = secureImageContainer.getImages();
          ImgTag m;
          while(e.hasMoreElements()) {
            m = (ImgTag) e.nextElement();
            m.validate();
          }
        } catch(Exception e) {
          log.write("class Viewer: performValidation: Image-ValidationException: Exception:" + e.getMessage(), 0);
          manageTabs();
          throw new ViewerValidationException("class Viewer: performValidation: Image-Exception:" + e.getMessage());
        }
        log.write("class Viewer: performValidation: after validate pictures", 2);
      }
    } else if(contenttype.equals("application/xml") || contenttype.equals("text/xml")) {
      try {
        new SecureXMLProcessor(doc).validate();
      } catch(ValidationException ve) {
        log.write("class Viewer: performValidation: ValidationException: Exception:" + ve.getMessage(), 0);
        manageTabs();
        throw new ViewerValidationException("class Viewer: performValidation: Exception:" + ve.getMessage());
      }
    }
  }

  /**
   * Sets the renderers, editor and column widths; it must run after the model is set, since
   * columns are looked up by the names the model reports.
   */
  private void renderTableSigAttrs() {
    DefaultTableCellRenderer tcr = new DefaultTableCellRenderer() {
      // Only ColoredItem values are drawn; the model wraps every in-range cell in one, black on
      // white.
      public void setValue(Object val) {
        if(val instanceof ColoredItem) {
          Color fg = ((ColoredItem)val).getForeground();
          Color bg = ((ColoredItem)val).getBackground();
          this.setForeground(fg);
          this.setBackground(bg);
          this.setText(val.toString());
        }
      }
    };

    DefaultCellEditor defCellEdit = new DefaultCellEditor(new JTextField());
    tblSigAttrs.setDefaultRenderer(Object.class, tcr);
    tblSigAttrs.setDefaultEditor(Object.class, defCellEdit);

    // The third column is found by its header " ", so JSigAttrModel must keep that name for column
    // 2.
    tblSigAttrs.getColumn(" ").setCellRenderer(new ButtonRenderer());
    tblSigAttrs.getColumn(" ").setCellEditor(new ButtonEditor(new JCheckBox(), this));

    tblSigAttrs.getColumn(rb.getString("Viewer_240")).setPreferredWidth(80);
    tblSigAttrs.getColumn(rb.getString("Viewer_250")).setPreferredWidth(680);
    tblSigAttrs.getColumn(" ").setPreferredWidth(5);
    tblSigAttrs.getTableHeader().setFont(new java.awt.Font("Arial", 0, 11));
    tblSigAttrs.setRowHeight(20);
    tblSigAttrs.setPreferredScrollableViewportSize(new Dimension(410, 60));
    // Selects the first cell of the table after every display.
    tblSigAttrs.changeSelection(0, 0, false, false);

  }

  /**
   * @param iCountPanes integer containing number of tab-panes
   */
  private void setContentPane(int iCountPanes) {
    log.write("class Viewer: setContentPane: start", 2);
    // Called once from the constructor; jTP1 must already exist because the tabs are added to it
    // here.
    tpTextPane = new JTextPane[iCountPanes];
    panPanel = new JPanel[iCountPanes];

    lblDesc = new JLabel[iCountPanes];
  
    Application app = new Application();
    // The tab icon comes from the install directory; manageTabs reuses IconPath for the rebuilt
    // tabs.
    IconPath = app.getInstallDir() + "/config/images/icon.gif";
    ImageIcon icon = new ImageIcon(IconPath);

    for (int i = 0; i < iCountPanes; i++) {
      int iMaHori = 10;
      int iMaVert = 10;
      panPanel[i] = new JPanel();
      panPanel[i].setLayout(new GridBagLayout());
      tpTextPane[i] = new JTextPane();
      
      lblDesc[i] = new JLabel();      
      lblDesc[i].setLabelFor(tpTextPane[i]);
      
      tpTextPane[i].setText("");
      tpTextPane[i].setEditable(false);
      GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(iMaVert, iMaHori, iMaVert, iMaHori), 0, 0);
      panPanel[i].add(tpTextPane[i], gbc);

      // Each tab wraps its panel in a borderless scroll pane so long content can scroll inside the
      // tab.
      JScrollPane scrollPaneX = new JScrollPane(panPanel[i]);
      scrollPaneX.setBorder(null);
      jTP1.addTab(rb.getString("Viewer_220") + " " + (i + 1), icon, scrollPaneX, "");
      jTP1.setFont( new java.awt.Font("Arial",1, 12));
    }
    jTP1.setSelectedIndex(0);
    this.getContentPane().setLayout(new GridBagLayout());
    this.getContentPane().add(jTP1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    log.write("class Viewer: setContentPane: end", 2);
  }

  /**
   * Turns the three escapes "&lt;", "&gt;" and "&amp;" back into characters; other entities stay
   * as they are.
   */
  private String unescapeXMLData(String data) {
    //removes xml-escaped characters
    String tmp = XMLUtils.replace(data, "&lt;", "<");
    // "&amp;" is replaced last so that "&amp;lt;" turns into "&lt;" and not into "<".
    tmp = XMLUtils.replace(tmp, "&gt;", ">");
    return XMLUtils.replace(tmp, "&amp;", "&");
  }

  /**
   * Cell editor for the "..." column: a click on a type 2 row opens the certificate details in a
   * JDlgCert dialog.
   */
  public class ButtonEditor extends DefaultCellEditor {
    protected JButton button;
    private String label;
    private boolean isPushed;
    private String sDetails;
    private JDialog owner;

    /**
     * The checkbox only satisfies the DefaultCellEditor constructor; the editor shows its own
     * button instead.
     */
    public ButtonEditor(final JCheckBox checkBox, JDialog parent) {
      super(checkBox);
      owner = parent;
      button = new JButton();
      button.setOpaque(true);
      button.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The button's click stops editing, which makes the table ask for the value and so opens
          // the details dialog.
          fireEditingStopped();
        }
      });
    }

    /**
     * Opens the details dialog only while isPushed is true, then clears it; returning the label
     * keeps the cell text unchanged.
     */
    public Object getCellEditorValue() {
      if(isPushed) {
        String[] details = new String[1];
        details[0] = sDetails;
        JDlgCert dlg = new JDlgCert(owner, details);
        
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 500x500 dialog; on a 1920x1080 screen it sits at x 710, y 290.
        dlg.setBounds(((dim.width - 500)/2), ((dim.height - 500)/2), 500, 500);
        dlg.show();
      }
      isPushed = false;
      return new String(label) ;
    }

    /**
     * Arms isPushed and records the row's details; rows whose attribute is not type 2 get an empty
     * label instead of the button.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      label = (value == null) ? "" : value.toString();
      button.setText( label );
      isPushed = true;
      // The table row index is used on vSigAttrs directly, which holds because display builds the
      // rows in the same order.
      SignatureAttribute attr = (SignatureAttribute) vSigAttrs.elementAt(row);
      if(attr.getType() != 2) {
        return new JLabel("");
      }
      sDetails = attr.getDetails();
      return button;
    }

    /**
     * Clears isPushed before the superclass asks for the value, so stopping an edit by other means
     * opens no dialog.
     */
    public boolean stopCellEditing() {
      isPushed = false;
      return super.stopCellEditing();
    }

    protected void fireEditingStopped() {
      super.fireEditingStopped();
    }
  }

  /**
   * Draws the "..." cell as a button for type 2 attributes and as an empty label for all others.
   */
  public class ButtonRenderer extends JButton implements TableCellRenderer {
    public ButtonRenderer() {
      setOpaque(true);
      setFont(new java.awt.Font("Arial", 0, 11));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      setText((value == null) ? "" : value.toString());
      SignatureAttribute attr = (SignatureAttribute) vSigAttrs.elementAt(row);
      if(attr.getType() != 2) {
        return new JLabel("");
      }
      return this;
    }
  }

  /**
   * Three columns: name, content and the details button column named " "; each row is an Object[3]
   * built by display.
   */
  public class JSigAttrModel extends AbstractTableModel {
    protected Vector rows = new Vector();

    public int getColumnCount() {
      return 3;
    }

    /**
     * Columns 0 and 1 take their names from the resources that renderTableSigAttrs also uses to
     * find them.
     */
    public String getColumnName(int col) {
      switch(col) {
        case 0:
          return rb.getString("Viewer_240");
        case 1:
          return rb.getString("Viewer_250");
        case 2:
          return " ";
        default:
          return null;
      }
    }

    public int getRowCount() {
      return rows.size();
    }

    /**
     * Every in-range cell is wrapped in a ColoredItem, black on white; out-of-range rows give
     * null.
     */
    public Object getValueAt(int row, int col) {
      if(row >= 0 && row < rows.size()) {
        Object[] array = (Object[])rows.elementAt(row);
        Color color = new Color(255, 255, 255);
        ColoredItem item = new ColoredItem(array[col], Color.black, Color.white);
        return item;
      } else {
        return null;
      }
    }

    /**
     * Only the details column of a type 2 attribute is editable, which is what lets the button
     * editor start.
     */
    public boolean isCellEditable(int row, int col) {
      SignatureAttribute attr = (SignatureAttribute) vSigAttrs.elementAt(row);
      if (this.getColumnName(col).equals(" ") && attr.getType() == 2) {
        return true;
      }
      return false;
    }

    /**
     * Keeps the given vector itself and notifies the table that all data changed.
     */
    public void setRows(Vector vec) {
      rows = vec;
      this.fireTableDataChanged();
    }

    /**
     * Writes into the row array held by the model; out-of-range rows are ignored.
     */
    public void setValueAt(Object value, int row, int col) {
      if(row >= 0 && row < rows.size()) {
        Object[] array = (Object[])rows.elementAt(row);
        array[col] = value;
        return;
      } else {
        return;
      }
    }
  }

  /**
   * Pairs a cell value with its colors; toString gives an empty string for a null value.
   */
  class ColoredItem {
    private Color background;
    private Color foreground;
    private Object object;

    public ColoredItem(Object object, Color foreground, Color background) {
      this.object = object;
      this.foreground = foreground;
      this.background = background;
    }

    public Color getBackground() {
      return background;
    }

    public Color getForeground() {
      return foreground;
    }

    public Object getObject() {
      return object;
    }

    public void setBackground(Color background) {
      this.background = background;
    }

    public void setForeground(Color foreground) {
      this.foreground = foreground;
    }

    public void setObject(Object object) {
      this.object = object;
    }

    public String toString() {
      return (object != null) ? object.toString() : "";
    }
  }

  /**
   * Checks the desktop against fixed minimums: color depth and screen area.
   */
  private class ValidateDesktop {

    public boolean validateColorDepth() {
      java.awt.image.ColorModel cm = java.awt.Toolkit.getDefaultToolkit().getColorModel();
      int iBits = cm.getPixelSize();
      log.write("class ValidateDesktop: colordepth: " + iBits + " bit", 2);
      // Fewer than 24 bits per pixel fails.
      if(iBits < 24) {
        return false;
      }
      return true;
    }

    public boolean validateResolution() {
      java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
      int iHeight = screenSize.height;
      int iWidth = screenSize.width;
      log.write("class ValidateDesktop: resolution: " + iWidth + "x" + iHeight, 2);
      // Compares the screen area, not each side, with 480,000 pixels: 1000x480 passes, 1280x360
      // (460,800) fails.
      if(iHeight * iWidth < 800 * 600) {
        return false;
      }
      return true;
    }

  }

}
