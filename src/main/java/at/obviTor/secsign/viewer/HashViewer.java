/*
 * Shows up to six text documents from a HashDataContainer in a modal tabbed dialog, with a table
 * of hash attributes for the selected tab, and records whether the user signs or cancels.
 * display() checks the total size, trims the tabs to the document count, decodes each document's
 * bytes as UTF-8, rejects characters outside a fixed set and then blocks in setVisible until the
 * dialog closes. Sign and cancel both set the static result code and then raise WINDOW_CLOSING.
 * The closing handler copies the chosen filename and disposes the dialog. The closed handler
 * rebuilds empty tabs through manageTabs, so the same instance can call display again.
 */
package at.obviTor.secsign.viewer;

import at.obviTor.exceptions.ViewerValidationException;
import at.obviTor.secsign.images.ImageConverter;
import at.obviTor.secsign.util.HashAttribute;
import at.obviTor.util.Log;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

import java.nio.ByteBuffer;

public class HashViewer extends JDialog implements ActionListener, ChangeListener { // max. VIEWER_REGISTERCOUNT Container
  private String IconPath = null;

  /**
   * Fixed number of tabs built by the constructor and rebuilt by manageTabs; a container with more
   * entries than this cannot be shown.
   */
  public static final int VIEWER_REGISTERCOUNT = 6; // number of dokuments shown in viewer

  /**
   * 2097152 bytes is 2 * 1024 * 1024; display compares it with the summed byte length of all
   * container entries.
   */
  private static final int MAX_DISPLAY_DATA = 2097152; /* 2 mb */

  private static final int STATUS_OK = 0;
  private static final int STATUS_CANCELED = 1;

  /**
   * Set only by the closing handler, and only when the save checkbox is ticked and the filename
   * field is non-empty; otherwise it keeps its previous value.
   */
  public String sFilename = ""; // filename for document

  /**
   * Reset to false by display before showing, so the always-on-top handling in
   * this_windowActivated runs once per display call.
   */
  private boolean bAlreadyActivated = false;

  /**
   * Static, so every HashViewer instance shares one result code; display sets it to canceled
   * first, and only the sign button turns it to OK.
   */
  private static int iRet;
  // constants for different mime types
  private static final String MIMETYPE_TEXT_PLAIN = "text/plain";
  private static final String MIMETYPE_TEXT_XML = "text/xml";
  private static final String MIMETYPE_TEXT_HTML = "text/html";

  private Log log;

  private String sContentType;

  /**
   * Document count of the last display call; manageTabs also reads it for the titles of the
   * rebuilt tabs.
   */
  private int containersize;

  /**
   * Set at the start of display so the tab change listener can look up the attributes of whichever
   * tab gets selected.
   */
  private HashDataContainer container;

  /**
   * Native handle found by window title on first activation; it stays 0 if the lookup fails, and
   * the closed handler uses it to clear always-on-top.
   */
  private int hWnd;

  /**
   * Tab count used to size the text pane and panel arrays and to work out how many surplus tabs
   * display removes.
   */
  private int iCntPanes = 0;

  private JCheckBox cbSaveFile;
  private JButton btnCancel;
  private JButton btnClose;
  private JButton btnFilename;
  private JButton btnInfo;
  private JButton btnSign;
  private EditorKit eKit = null;
  private JTabbedPane jTP1 = null;
  private JLabel InfoLabel;
  private JPanel[] panPanel;
  private JScrollPane scPane;
  private JScrollPane scrollPane2;
  private JScrollPane scrollPane3;
  private JTable tblHashAttrs;
  private JTextField tfFilename;
  private JTextPane[] tpTextPane;

  /**
   * Demo entry point that builds five sample entries (XML, HTML, plain text) with three hash
   * attributes each and opens the viewer on them.
   */
  public static void main(String[] args) throws ViewerValidationException {
    String str = "<html>";
    str += "<head>";
    str += "<title></title>";
    str += "</head>";

    str += "<body bgcolor='green'>";
    str += "<table align='center' cellpadding='0' cellspacing='0' border='1' width='200px'>";
    str += "<tr>";
    str += "<td text='white'>";
    str += "</td>";
    str += "</tr>";
    str += "</table>";

    str += "</body>";
    str += "</html>\t";

    String img = "hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_" +
        "hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_" +
        "hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg_" +
        "hdsghdhgshgdshgdshdgsgdshhgdshsgdhdsghlsdghlsghdlsghshgdshgdshhgsdhdsg";
    byte[] byteData = "<root>haxn &lt; haxn1h</root>".getBytes();
    byte[] byteData1 = str.getBytes();
    byte[] byteData2 = img.getBytes();

    // A null owner gives an ownerless modal dialog.
    HashViewer hash = new HashViewer(null);
    Vector vCCTemp = new Vector();
    vCCTemp.addElement(new HashAttribute(1, "HashAlgorithmus", "sha1"));
    vCCTemp.addElement(new HashAttribute(2, "Hashwert", "DGSFSHGJFHKLGDFDFFDSDFSSGHSDG"));
    vCCTemp.addElement(new HashAttribute(3, "FriendlyName", "DGSgdsdgasgds"));

    Vector vCCTemp1 = new Vector();
    vCCTemp1.addElement(new HashAttribute(1, "HashAlgorithmus", "sha12222"));
    vCCTemp1.addElement(new HashAttribute(2, "Hashwert", "DGSFSHGJFHK222222222222222222222"));
    vCCTemp1.addElement(new HashAttribute(3, "FriendlyName", "DGSgdsdgasgds222222222"));

    Vector vCCTemp2 = new Vector();
    vCCTemp2.addElement(new HashAttribute(1, "HashAlgorithmus", "sha1333"));
    vCCTemp2.addElement(new HashAttribute(2, "Hashwert", "DGSFSHGJFHK3333"));
    vCCTemp2.addElement(new HashAttribute(3, "FriendlyName", "DGSgdsdgasgds33333"));

    HashDataContainer container = new HashDataContainer();
    container.addHashData(byteData, "text/xml", "", vCCTemp);
    container.addHashData(byteData1, "text/html", "", vCCTemp1);
    container.addHashData(byteData2, "text/plain", "", vCCTemp2);
    container.addHashData(byteData1, "text/html", "", vCCTemp);
    container.addHashData(byteData2, "text/plain", "", vCCTemp1);
    hash.display(container);
  }

  /**
   * Constructor for the HashViewer object
   * @param owner Dialog owner
   */

  public HashViewer(Frame owner) {
    // The true flag makes the dialog modal, which is why setVisible(true) in display blocks until
    // the dialog is disposed.
    super(owner, true);
    log = Log.getInstance();
    log.write("class HashViewer: constructor: start", 2);
    int iMaxPaneCnt = VIEWER_REGISTERCOUNT;

    this.setTitle("Hash Viewer");
    iCntPanes = iMaxPaneCnt;
    // Activation pins the window on top, closing stores the filename and disposes, and closed
    // resets the tabs; the three handlers run in the order closing, then closed.
    addWindowListener(new WindowAdapter() {
      public void windowActivated(WindowEvent pWindowEvent) {
        this_windowActivated(pWindowEvent);
      }

      public void windowClosed(WindowEvent pWindowEvent) {
        this_windowClosed(pWindowEvent);
      }

      public void windowClosing(WindowEvent pWindowEvent) {
        this_windowClosing(pWindowEvent);
      }
    });
    // A failed look-and-feel switch is only logged, and the dialog goes on with the current look
    // and feel.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      log.write("class HashViewer: constructor: LookAndFeel-Exception:" + e.getMessage(), 0);
    }
    jTP1 = new JTabbedPane();
    // Builds the tabs first because the change listener below is registered on the jTP1 instance
    // created just above.
    setContentPane(iMaxPaneCnt); // one paned panel for each document
    // This listener is added after setContentPane has selected tab 0, so building the tabs does
    // not call JTappedPaneChanged while container is still null.
    jTP1.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent pEvent) {
        JTappedPaneChanged(pEvent);
      }
    });

    tblHashAttrs = new JTable();
    tblHashAttrs.setFont(new Font("Arial", 0, 11));
    scPane = new JScrollPane(tblHashAttrs, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // Starts one row high (23 pixels); setHashInfo later resizes it to the number of attribute
    // rows.
    scPane.setPreferredSize(new Dimension(200, 23));
    scPane.setMaximumSize(new Dimension(5000, 23));
    scPane.setMinimumSize(new Dimension(50, 23));
    JPanel pSCBox = new JPanel(new GridBagLayout());
    pSCBox.add(scPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(7, 10, 7, 10), 0, 0));

    JPanel pPanel = new JPanel(new GridBagLayout());
    JPanel pCancelButtons = new JPanel(new GridBagLayout());

    // Button-Panel
    JSeparator pSep = new JSeparator();
    pSep.setMinimumSize(new Dimension(100, 2));
    pPanel.add(pSep, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0, GridBagConstraints.NORTH,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
    JLabel pInfo = new JLabel("");
    pPanel.add(pInfo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));
    btnCancel = new JButton();
    btnCancel.setIcon(new ImageIcon(ImageConverter.getSCImage("cancel")));
    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        JCancelButtonActionPerformed(pEvent);
      }
    });
    pPanel.add(btnCancel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.NORTHEAST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(15, 10, 7, 10), 0, 0));
    // /Button-Panel

    cbSaveFile = new JCheckBox("Dokument speichern");
    cbSaveFile.setFont(new Font("Arial", 0, 11));
    cbSaveFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        checkIfFilenameDisable();
      }
    });
    // The checkbox and the filename field share grid cell (1,1); their top insets of 0 and 23
    // place the field under the checkbox.
    pPanel.add(cbSaveFile, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 7, 5), 0, 0));
    tfFilename = new JTextField();
    pPanel.add(tfFilename, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(23, 10, 7, 5), 0, 0));
    btnFilename = new JButton("...");
    btnFilename.setFont(new Font("Arial", 0, 11));
    // button gets its own action listener
    btnFilename.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        getFilename();
      }
    });
    pPanel.add(btnFilename, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(23, 10, 7, 5), 0, 0));
    // Called once here so the filename field and the "..." button start disabled, matching the
    // unticked checkbox.
    checkIfFilenameDisable();

    // button gets its own action listener
    btnSign = new JButton();
    btnSign.setIcon(new ImageIcon(ImageConverter.getSCImage("sign")));
    btnSign.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        JSignButtonActionPerformed(pEvent);
      }
    });
    btnSign.setMnemonic(2);
    btnSign.setSelected(true);
    pPanel.add(btnSign, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));
    // Button-Panel Close only
    btnClose = new JButton();
    btnClose.setText("   Schliessen   ");
    btnClose.setFont(new Font("Arial", 0, 13));
    btnClose.setIcon(new ImageIcon(ImageConverter.getSCImage("schliessen")));
    btnClose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent pEvent) {
        JCancelButtonActionPerformed(pEvent);
      }
    });
    pCancelButtons.add(btnClose, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));
    InfoLabel = new JLabel();
    InfoLabel.setFont(new Font("Arial", 1, 13));
    pCancelButtons.add(InfoLabel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 10, 7, 10), 0, 0));
    // /Info panel
    // /Button-Panel Close only

    getContentPane().add(pSCBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // add scrollpane to main panel
    scrollPane2 = new JScrollPane(pPanel);
    scrollPane2.setBorder(null);
    scrollPane2.setPreferredSize(new Dimension(800, 74));
    scrollPane2.setMaximumSize(new Dimension(5800, 74));
    scrollPane2.setMinimumSize(new Dimension(100, 74));
    getContentPane().add(scrollPane2, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    // Button-Panel Close only, add scrollpane to main panel
    scrollPane3 = new JScrollPane(pCancelButtons);
    scrollPane3.setBorder(null);
    scrollPane3.setPreferredSize(new Dimension(800, 74));
    scrollPane3.setMaximumSize(new Dimension(5800, 74));
    scrollPane3.setMinimumSize(new Dimension(100, 74));
    // Placed in the same grid cell as scrollPane2 and hidden right after, so only the sign/cancel
    // panel is visible.
    this.getContentPane().add(scrollPane3, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
        0, 0), 0, 0));

    // show buttons and hide info panel
    scrollPane3.setVisible(false);

    Dimension dim = this.getToolkit().getScreenSize(); // get screen size
    // set dialog size to 86% of the screen
    int iWidth = (dim.width * 86) / 100;
    int iHeight = (dim.height * 86) / 100;
    int yPos = (iWidth * 7) / 100;
    int xPos = (iHeight * 7) / 100;
    // Size is 86% of the screen and the offset is 7% of that size; for a 1920x1080 screen the size
    // is 1651x928 and the dialog sits at x=115, y=64.
    this.setBounds(yPos, xPos, iWidth, iHeight); // set position and size
    log.write("class HashViewer: constructor: end", 2);
  }

  // /HashViewer

  public void actionPerformed(ActionEvent pEvent) {}

  public void stateChanged(ChangeEvent pEvent) {}

  /**
   * display content in viewer
   * @param pContainer Dokumentencontainer to be shown
   * @exception ViewerValidationException
   * @return     Ok or canceled
   */

  public int display(HashDataContainer pContainer) throws ViewerValidationException {
    log.write("class HashViewer: display: start", 2);
    // Stored before any tab is changed, because removing or selecting tabs can fire
    // JTappedPaneChanged, which reads container.
    container = pContainer;
    byte[] bytData = null;
    String mimetype = null;
    int dataLen = 0;
    int pictLen = 0;

    try {
      iRet = STATUS_CANCELED; // now cancel possible

      setTitle("Hash Viewer");
      // Sums the raw byte lengths of every entry; an empty container or all-empty contents give 0
      // and are rejected below.
      for (int i = 0; i < pContainer.size(); i++) { // fetch length of content
        dataLen += pContainer.getContent(i).length;
      }
      if (dataLen <= 0) {
        // no document to show
        throw new ViewerValidationException("cannot display datasize of null");
      }
      // For example, three entries of 1 MB each (3145728 bytes) exceed 2097152 and abort before
      // any tab is filled.
      if (dataLen + pictLen > MAX_DISPLAY_DATA) { // data is too big for display
        manageTabs(); // delete all panels

        throw new ViewerValidationException("request-data too big for display, size:" + dataLen + ", pict-size:" + pictLen);
      }

      // set document i titles
      containersize = pContainer.size();
      // Removes surplus tabs from the highest index down so earlier indices do not shift; with 2
      // documents, itemcount is 4 and indices 5, 4, 3 and 2 are removed.
      int itemcount = iCntPanes - containersize;
      if (itemcount > 0) {
        for (int i = itemcount; i > 0; i--) {
          jTP1.remove(i + containersize - 1);

        }
      }

      // A single document gets a plain title; more get numbered titles starting at 1. With more
      // than six entries, index 6 has no tab, and the resulting exception ends in the generic
      // catch below.
      if (containersize == 1) {
        jTP1.setTitleAt(0, "Dokument");
      }
      else {
        for (int i = 0; i < containersize; i++) {
          jTP1.setTitleAt(i, "Dokument" + (i + 1));
        }
      }

      // Each container index i fills tab i with the matching text pane.
      for (int ii = 0; ii < containersize; ii++) { // get Variables from container
        // set Modus, get content-type

        try {
          mimetype = pContainer.getMimeType(ii);
          bytData = pContainer.getContent(ii);
          //set tooltip to mimetype
          jTP1.setToolTipTextAt(ii, mimetype);

        }
        catch (Exception e) {
          log.write("class HashViewer: display: unexpected error:" + e.getMessage(), 0);
          this.manageTabs(); // delete all panels
          throw new ViewerValidationException("unexpected error:" + e.getMessage());
        }
        // /set Modus, get content-type

        sContentType = mimetype;
        log.write("class HashViewer: display: content-type" + mimetype, 2);
        log.write("class HashViewer: display: set EditorKit", 2);
        // Plain text and XML both get a StyledEditorKit, so XML is shown as literal text; only
        // HTML is rendered.
        if (mimetype.equals(MIMETYPE_TEXT_PLAIN)) { // set Texttype to plain
          eKit = new StyledEditorKit();
        }
        else if (mimetype.equals(MIMETYPE_TEXT_XML)) { // set Texttype to xml
          eKit = new StyledEditorKit();
        }
        else if (mimetype.equals(MIMETYPE_TEXT_HTML)) { // set Texttype to html(webcontent)

          eKit = new HTMLEditorKit();

        }
        tpTextPane[ii].setEditorKit(eKit);
        tpTextPane[ii].setContentType(mimetype);
        String sShowContent = "";

        // transform data to String
        try {
          log.write("class HashViewer: display: convert from UTF-8 to Unicode", 2);
          // A fresh decoder from newDecoder reports malformed input instead of replacing it, so
          // invalid UTF-8 throws and ends as a ViewerValidationException.
          java.nio.charset.CharsetDecoder conv = java.nio.charset.StandardCharsets.UTF_8.newDecoder();
          char[] cContdata = conv.decode(ByteBuffer.wrap(bytData)).toString().toCharArray();
          log.write("class HashViewer: display: validate character-set", 2);
          for (int i = 0; i < cContdata.length; i++) { // validate characters
            char actchar = cContdata[i];
            // Allowed are tab, LF, CR, 0x20–0x7f, 0xa0–0x17f and six single code points. Any other
            // character, such as a control character below 0x20 or anything in 0x80–0x9f, rejects
            // the whole request and clears the tabs.
            if (!(actchar == 0x09 || actchar == 0x0a || actchar == 0x0d
                  || (actchar >= 0x20 && actchar <= 0x7f)
                  || (actchar >= 0xa0 && actchar <= 0x17f)
                  || actchar == 0x2d8 || actchar == 0x2db || actchar == 0x2c7
                  || actchar == 0x2dd || actchar == 0x2d9 || actchar == 0x20ac)) {
              log.write("class HashViewer: display: character validation exception, unicode codepoint:" + ((int) actchar), 0);
              this.manageTabs(); // delete all panels

              throw new ViewerValidationException("invalid character, unicode codepoint:" + ((int) actchar));
            }
          }
          sShowContent = new String(cContdata);
          log.write("class HashViewer: display: converted to Unicode", 2);
        }
        catch (Exception e) {
          log.write("class HashViewer: display: unexpected error:" + e.getMessage(), 0);
          this.manageTabs(); // delete all panels

          throw new ViewerValidationException("unexpected error:" + e.getMessage());
        }
        log.write("class HashViewer: display: before set content", 2);
        // For HTML content the HTMLEditorKit set above parses this string, so the tab shows
        // rendered markup rather than source text.
        tpTextPane[ii].setText(sShowContent); // set string as content of actual tabbed-panel
        log.write("class HashViewer: display: after set content", 2);
      }
      // show hashattrs to selected document
      setHashInfo(pContainer.getHashAttribute(0));
      bAlreadyActivated = false;
      // Blocks here because the dialog is modal; control returns only after the window has been
      // disposed by the closing handler.
      this.setVisible(true);
      log.write("class HashViewer: display: end", 2);
      // Canceled unless the sign button set it to OK; closing the window by its frame also leaves
      // it canceled.
      return (iRet); // return Value OK or cancel
    }
    catch (ViewerValidationException e) { // handle all checked exceptions
      // Every failure path resets the tabs through manageTabs before rethrowing, so a later
      // display call starts from a full set of empty tabs.
      this.manageTabs(); // delete all panels
      throw e;
    }
    catch (Exception e) {
      // Any other failure, for example an entry with a null MIME type reaching mimetype.equals, is
      // wrapped in a ViewerValidationException.
      log.write("class HashViewer: display: unexpected error:" + e.getMessage(), 0);
      this.manageTabs(); // delete all panels
      throw new ViewerValidationException("unexpected error:" + e.getMessage());
    }
    catch (Throwable e) {
      log.write("class HashViewer: display: unexpected error (throwable):" + e.getMessage(), 0);
      this.manageTabs(); // delete all panels
      throw new ViewerValidationException("unexpected error:" + e.getMessage());
    }
  }

  // /display

  /**
   * set HashAttributes to HashInfo
   * @param pHashattrs HashAttributes to be set
   */
  private void setHashInfo(Vector pHashattrs) {
    log.write("class HashViewer: setHashInfos: start", 2);
    // A new model on each call means the rows of the previously shown document are dropped, not
    // merged.
    tblHashAttrs.setModel(new JHashAttrModel());
    Vector vHashattr = new Vector();
    if (pHashattrs != null) {
      for (int i = 0; i < pHashattrs.size(); i++) {
        // Only slots 0 (name) and 1 (content) are filled; the model reads just these two columns.
        Object[] oIssueDat = new Object[3];
        HashAttribute hashattr = (HashAttribute) pHashattrs.elementAt(i);
        oIssueDat[0] = new String(hashattr.getName());
        oIssueDat[1] = new String(hashattr.getContent());
        vHashattr.addElement(oIssueDat);
      }
    }
    // The table area grows by one 20-pixel row per attribute over a 23-pixel header, so three
    // attributes give 83 pixels.
    int height = 23;
    height += vHashattr.size() * 20;
    scPane.setPreferredSize(new Dimension(200, height));
    scPane.setMaximumSize(new Dimension(5000, height));
    scPane.setMinimumSize(new Dimension(50, height));

    ( (JHashAttrModel) tblHashAttrs.getModel()).setRows(vHashattr);

    tblHashAttrs.invalidate();
    tblHashAttrs.validate();
    tblHashAttrs.repaint();
    // The renderer takes its colors and text from ColoredItem values, which
    // JHashAttrModel.getValueAt returns for every valid row.
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
      public void setValue(Object value) {
        if (value instanceof ColoredItem) {
          Color foreground = ( (ColoredItem) value).getForeground();
          Color background = ( (ColoredItem) value).getBackground();
          setForeground(foreground);
          setBackground(background);
          setText(value.toString());
        }
      }
    };
    tblHashAttrs.setDefaultRenderer(Object.class, renderer);
    tblHashAttrs.setDefaultEditor(Object.class, new DefaultCellEditor(new JTextField()));
    //set columnwidth
    tblHashAttrs.getColumn("Bezeichnung").setPreferredWidth(80);
    tblHashAttrs.getColumn("Inhalt").setPreferredWidth(680);
    tblHashAttrs.getTableHeader().setFont(new Font("Arial", 0, 11));
    tblHashAttrs.setRowHeight(20);
    //set viewport size of tbl
    tblHashAttrs.setPreferredScrollableViewportSize(new Dimension(410, 60));
    log.write("class HashViewer: setHashInfos: end", 2);
  }

  //  /setHashInfo

  /**
   * returns actual dialog height
   * @return Dialog-height
   */
  public int getDlgHeight() {
    return (this.getSize().height);
  }

  // /getDlgHeight

  /**
   * returns actual dialog width
   * @return Dialog-width
   */
  public int getDlgWidth() {
    return (this.getSize().width);
  }

  // /getDlgWidth

  /**
   * returns actual X-START-Position
   * @return X-START-Position
   */
  public int getDlgXPos() {
    return (this.getX());
  }

  // /getDlgXPos

  /**
   * returns actual Y-START-Position
   * @return Y-START-Position
   */
  public int getDlgYPos() {
    return (this.getY());
  }

  /**
   * Replaces every font default in UIManager that is a FontUIResource with the given font;
   * components created afterwards pick it up.
   */
  public static void setUIFont(FontUIResource f) { //sets the default font for all Components
    Enumeration keys = UIManager.getDefaults().keys();
    while (keys.hasMoreElements()) {
      Object key = keys.nextElement();
      Object value = UIManager.get(key);
      if (value instanceof FontUIResource) {
        UIManager.put(key, f);
      }
    }
  }

  // /setUIFont

  /**
   * sets the dialog always on top on first activation
   * @param pWindowEvent window event
   */
  void this_windowActivated(WindowEvent pWindowEvent) {
    // Runs only on the first activation after display, so later focus changes do not repeat the
    // native calls.
    if (!this.bAlreadyActivated) {
      this.hWnd = JUtil.getHwnd(this.getTitle()); // get hWnd of ourself

      // A handle of 0 means the title lookup found no window, and the on-top call is skipped.
      if (this.hWnd != 0) {
        // set windows always on top
        JUtil.setWindowAlwaysOnTop(this.hWnd, true);
      }
      this.bAlreadyActivated = true;
    }
  }

  // /this_windowActivated

  /**
   * resets the tabs and the always-on-top state after closing
   * @param pWindowEvent window event
   */
  void this_windowClosed(WindowEvent pWindowEvent) {
    log.write("class HashViewer: this_windowClosed: begin", 2);
    this.manageTabs(); // delete all panels
    // Clears always-on-top using the handle saved at activation, after the tabs have been reset
    // for the next display.
    JUtil.setWindowAlwaysOnTop(this.hWnd, false);
    log.write("class HashViewer: this_windowClosed: end", 2);
  }

  // /this_windowClosed

  /**
   * captured window closing
   * @param pWindowEvent window event
   */
  void this_windowClosing(WindowEvent pWindowEvent) {
    // check if save document as file
    String szFilename = this.tfFilename.getText(); // get filename
    // The filename is taken only when saving is ticked and the field holds text; otherwise
    // sFilename keeps its previous value.
    if (this.cbSaveFile.isSelected() && szFilename.length() > 0) { // set filename if save is selected and filename isn't empty
      this.sFilename = szFilename;
    }
    log.write("class HashViewer: this_windowClosing: after callback process", 2);
    // dispose fires WINDOW_CLOSED, which runs this_windowClosed and lets the blocked setVisible
    // call in display return.
    this.dispose(); // kill dialog and call windowClosed
    log.write("class HashViewer: this_windowClosing: after dispose", 2);
  }

  // /this_windowClosing

  /**
   * action if another tappedpane is selected
   * @param pEvent change event
   */
  private void JTappedPaneChanged(ChangeEvent pEvent) {
    log.write("class HashViewer: JTappedPaneChanged", 2);
    // The selected index is used directly as the container index, which relies on tab i showing
    // container entry i.
    int actTabbedPane = jTP1.getSelectedIndex(); // get actual tabbed-pane index
    Vector hashattrs = container.getHashAttribute(actTabbedPane); // get hash attributes for actual document

    this.setHashInfo(hashattrs); // show actual hashInfo
  }

  // /JTappedPaneChanged

  /**
   * cancel dialog and return code
   *
   * @param pEvent action event
   */
  private void JCancelButtonActionPerformed(ActionEvent pEvent) {
    log.write("class HashViewer: JCancelButtonActionPerformed", 2);
    // Setting the result before raising WINDOW_CLOSING ensures display returns canceled once the
    // close path finishes.
    iRet = STATUS_CANCELED; // return value for cancel button
    // Raising WINDOW_CLOSING rather than calling dispose sends the buttons through the same
    // filename-saving close path as the window frame.
    this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  //  /JCancelButtonActionPerformed

  /**
   * sign button, documents confirmed for signing
   * @param pEvent action event
   */
  private void JSignButtonActionPerformed(ActionEvent pEvent) {
    log.write("class HashViewer: JSignButtonActionPerformed", 2);
    // The only place that sets the OK result; display returns it after the close path completes.
    iRet = STATUS_OK; // OK button
    this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  // /JSignButtonActionPerformed

  /**
   * openFiledialog for selection of filename
   * @return filename
   */
  private String MakeFileDialog() {
    JFileChooser fdialog;
    fdialog = new JFileChooser();
    fdialog.setDialogTitle("Signatur speichern");

    // Returns null if the chooser is cancelled or closed.
    if (fdialog.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
      return (fdialog.getSelectedFile().getAbsolutePath());
    }
    else {
      return (null);
    }
  }

  // /MakeFileDialog

  /**
   * set filename button enable/non-enable
   */
  private void checkIfFilenameDisable() {
    // The filename field and the "..." button are enabled only while saving is ticked; the grey
    // background marks the disabled state.
    if (cbSaveFile.isSelected()) { // checked
      tfFilename.setEnabled(true);
      tfFilename.setBackground(Color.white);
      btnFilename.setEnabled(true);
    }
    else {
      tfFilename.setEnabled(false);
      tfFilename.setBackground(Color.lightGray);
      btnFilename.setEnabled(false);
    }
  }

  //  /checkIfFilenameDisable

  /**
   * open file dialog and set the chosen filename
   */
  private void getFilename() {
    // A cancelled chooser returns null, and setText(null) on a text field clears the field.
    this.tfFilename.setText(this.MakeFileDialog()); // get filename, set text into textbox

  }

  // /getFilename

  /**
   * delete all tabs
   */
  private void manageTabs() {
    log.write("class HashViewer: manageTabs", 2);
    // Drops the old arrays and tab pane and builds fresh empty ones, so no document text or editor
    // kit carries over to the next display.
    eKit = null;
    tpTextPane = null; // delete all tabbed-panels
    tpTextPane = new JTextPane[this.iCntPanes];
    panPanel = null;
    panPanel = new JPanel[this.iCntPanes]; // create registers (empty)
    // The old tab pane must be taken out of the content pane before a new one is added in the same
    // grid cell.
    getContentPane().remove(jTP1);
    jTP1 = null;
    jTP1 = new JTabbedPane();
    for (int ii = 0; ii < VIEWER_REGISTERCOUNT; ii++) { // register create empty
      panPanel[ii] = new JPanel();
      panPanel[ii].setLayout(new GridBagLayout());
      tpTextPane[ii] = new JTextPane();
      tpTextPane[ii].setText("");
      tpTextPane[ii].setEditable(false);

      // set document content win JTextPane
      panPanel[ii].add(tpTextPane[ii], new GridBagConstraints(0, ii * 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
      // Tab titles here are offset by the last document count, and display overwrites them with
      // its own titles on the next call.
      int actPane = (ii + containersize);
      jTP1.addTab("Dokument " + actPane, new ImageIcon(this.IconPath), panPanel[ii], ""); // add panels to JTabbedPane
    }
    // The listener is added after all tabs exist, so the automatic selection of the first added
    // tab does not trigger it.
    jTP1.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent pEvent) {
        JTappedPaneChanged(pEvent);
      }
    });
    getContentPane().add(jTP1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  // /manageTabs

  /**
   * creates one tab with a text pane for each document
   * @param pCntPane number of tabs
   */

  private void setContentPane(int pCntPane) {
    log.write("class HashViewer: setContentPane: start", 2);
    // Both arrays are indexed like the tabs: element i of each belongs to tab i.
    tpTextPane = new JTextPane[pCntPane];
    panPanel = new JPanel[pCntPane];
    Application jniApp = new Application();
    // The icon path is built from the application's install directory and is reused by manageTabs
    // when it rebuilds the tabs.
    this.IconPath = jniApp.getInstallDir() + "/config/images/icon.gif";
    ImageIcon icon = new ImageIcon(this.IconPath);

    for (int ii = 0; ii < pCntPane; ii++) {
      final int iTop = 10;
      final int iLeft = 10;
      final int iDefaultBorder = 10;

      panPanel[ii] = new JPanel();
      panPanel[ii].setLayout(new GridBagLayout());
      tpTextPane[ii] = new JTextPane();
      tpTextPane[ii].setText("");
      tpTextPane[ii].setEditable(false);
      GridBagConstraints gridBagConstraint = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
          GridBagConstraints.BOTH, new Insets(iTop, iLeft, iDefaultBorder, iDefaultBorder), 0, 0);
      panPanel[ii].add(tpTextPane[ii], gridBagConstraint);
      JScrollPane scrollPane = new JScrollPane(panPanel[ii]);
      scrollPane.setBorder(null); // dont show default scrollpane border
      // Each text pane sits in a panel wrapped in a scroll pane, so long documents scroll inside
      // their tab.
      jTP1.addTab("Dokument " + (ii + 1), icon, scrollPane, ""); // add panels to JTabbedPane
      jTP1.setFont(new Font("Arial", 1, 12));
    }
    // The first tab is selected before the change listener exists, so no attribute lookup happens
    // during construction.
    jTP1.setSelectedIndex(0); // select register of first document
    // Installs the GridBagLayout that the constructor relies on for the rows: tabs at 0, attribute
    // table at 1, button panels at 2.
    getContentPane().setLayout(new GridBagLayout());
    getContentPane().add(jTP1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    log.write("class HashViewer: setContentPane: end", 2);
  }

  // /setContentPane

  //  /JHashAttrModel
  public class JHashAttrModel extends AbstractTableModel {
    /**
     * Each row is an Object array whose slots 0 and 1 are the name and content columns.
     */
    protected Vector rows;

    public JHashAttrModel() {
      rows = new Vector();
    }

    /**
     * returns ammount of columns, in this Model 2
     * @return columnCount
     */
    public int getColumnCount() {
      return (2);
    }

    /**
     * returns the name of the column
     * @return name of column
     * @param col column number
     */
    public String getColumnName(int col) {
      switch (col) {
        case 0:
          return "Bezeichnung";
        case 1:
          return "Inhalt";
        default:
          return null;
      }
    }

    /**
     * returns the rowCount
     * @return rowCount
     */
    public int getRowCount() {
      return (rows.size());
    }

    /**
     * returns the value at row, col
     * @return the value Rowitem
     * @param row row
     * @param col col
     */
    public Object getValueAt(int row, int col) {
      // Rows outside the current data give null, which the renderer does not treat as a
      // ColoredItem.
      if (row >= 0 && row < rows.size()) {
        Object[] rowData = (Object[]) rows.elementAt(row);
        Color colback = new Color(255, 255, 255);
        // Every cell is wrapped as black text on white so the renderer in setHashInfo can set its
        // colors.
        return new ColoredItem(rowData[col], Color.black, Color.white);
      }
      else {
        return (null);
      }
    }

    /**
     * set rows in the table
     * @param rows Vector with data to be shown
     */
    public void setRows(Vector rows) {
      // Keeps the given Vector itself, not a copy, then tells the table to reload all rows.
      this.rows = rows;
      fireTableDataChanged();
    }

    /**
     * set value at row, col
     * @param value value to be set
     * @param row row
     * @param col col
     */
    public void setValueAt(Object value, int row, int col) {
      // Writes into the stored row array in place; out-of-range rows are ignored.
      if (row >= 0 && row < rows.size()) {
        Object[] rowData = (Object[]) rows.elementAt(row);
        rowData[col] = value;
      }
    }
  }

  // class JHashAttrModel
  private class ColoredItem {
    /**
     * Value holder used as a table cell so the renderer can read colors together with the text.
     */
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
      // A null wrapped object gives an empty string, so such a cell shows blank text rather than
      // "null".
      String result = "";
      if (object != null) {
        result = object.toString();
      }
      return result;
    }
  }


}

// /HashViewer
