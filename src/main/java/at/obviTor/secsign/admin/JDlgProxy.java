/*
 * Shows a modal dialog for editing an HTTP proxy, a secure proxy and the user and password for
 * each, kept in a four-line proxy.conf under the install directory's config/settings folder. The
 * constructor builds the widgets, then getSettings fills them from the file and clicks the
 * checkboxes, so itemStateChanged unlocks the fields that have values. OK and Test both write the
 * fields back through setSettings and then call SetProxy.set. Test then tries to fetch two fixed
 * URLs through an external reference resolver and reports the result in a message box. The static
 * proxy_path, set in the constructor, is the folder both getSettings and setSettings use.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.BDCExternalReferenceResolverImpl;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

public class JDlgProxy
    extends JDialog implements ActionListener, ItemListener {

  /**
   * Folder that holds proxy.conf; it is only assigned in the constructor, so getSettings and
   * setSettings depend on a dialog having been constructed first.
   */
  static public String proxy_path = "";

  /**
   * Returns without opening anything when JUtil.findWindowPart gives a nonzero handle for the
   * secure-viewer caption. Otherwise it sets the system look and feel and constructs the dialog;
   * the constructor shows it modally, so this call blocks until the dialog is closed.
   */
  public static void main() {
    final int w = JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION);
    if (0 != w) {
      System.out.println("class JDlgProxy: found secure-viewer window");
      return;
    }
    else {
      System.out.println("class JDlgProxy: secure-viewer window not found");
    }
    try {
      javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      // The dialog is not kept in a variable because its constructor already shows it; the hidden
      // JFrame serves only as the parent and as the holder of the icon.
      JDlgProxy dlgProxy = new JDlgProxy(new javax.swing.JFrame(), true);
    }
    catch (Exception ex) {
      System.out.println("class JDlgProxy: main, exception:" + ex.getMessage());
    }
  }

  public static void main(String[] args) {
    main();
  }

  /**
   * The order matters: initComponents must run before getSettings, which writes into the fields
   * and clicks the checkboxes, and pack must run before setLocationRelativeTo so that centring
   * uses the final size; setVisible comes last because it blocks while the modal dialog is open.
   */
  public JDlgProxy(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    String proxy_pfad = ""; //Initialisierung
    final Application app = new Application();

    final String my_dir = app.getInstallDir();
    System.out.println("class JDlgProxy: after getInstallDir");

    proxy_path = my_dir + "/config/settings";

    parent.setIconImage(new ImageIcon(my_dir + "/config/images/icon.gif").getImage());
    System.out.println("class JDlgProxy: after setIcon");

    this.initComponents();
    System.out.println("class JDlgProxy: after initComponents");
    pack();
    System.out.println("class JDlgProxy: after pack");
    getSettings();
    System.out.println("class JDlgProxy: after getSettings");
    setLocationRelativeTo(null);
    setVisible(true);
  }

  /**
   * Field initializers run after super() returns and before the rest of the constructor body, so
   * the bundle is ready when initComponents reads the labels.
   */
  private ResourceBundle rb = LangRes.getInstance().getBundle();

  /**
   * Writer for proxy.conf, opened anew on each call to setSettings.
   */
  private PrintWriter handle;
  /**
   * Reads up to four lines in this order: proxy host:port, secure proxy host:port,
   * user:hex-password, secure user:hex-password. Each line is split at its first colon, so
   * "proxy.local:8080" gives host "proxy.local" and port "8080". A line without a colon goes
   * wholly into the host or user field, and a missing line leaves its fields empty.
   */
  private void getSettings() {
    BufferedReader reader = null;
    String tmp;
    try {
      // Creates an empty file only if none exists, so that on a first run the reader opens an
      // empty file rather than failing; an existing file is left as it is.
      new File(proxy_path + "/proxy.conf").createNewFile(); //Datei wird erzeugt, wenn nicht bereits vorhanden
      reader = new BufferedReader(new FileReader(new File(proxy_path, "proxy.conf")));
    }
    catch (IOException e1) {
      System.out.println(e1.getMessage());
    }

    try {
      tmp = reader.readLine();
      if (tmp != null) {
        // Everything after the first colon, including any further colons, goes into the port
        // field.
        final int pp = tmp.indexOf(":");
        if (pp >= 0) {
          this.fld_proxy.setText(tmp.substring(0, pp));
          this.fld_port.setText(tmp.substring(pp + 1));
        }
        else {
          this.fld_proxy.setText(tmp);
        }
      }

      tmp = reader.readLine();
      if (tmp != null) {
        final int pp = tmp.indexOf(":");
        if (pp >= 0) {
          this.fld_secureproxy.setText(tmp.substring(0, pp));
          this.fld_secureport.setText(tmp.substring(pp + 1));
        }
        else {
          this.fld_secureproxy.setText(tmp);
        }
      }

      tmp = reader.readLine();
      if (tmp != null) {
        final int pp = tmp.indexOf(":");
        if (pp >= 0) {
          this.fld_user.setText(tmp.substring(0, pp));
          // The stored password is hex text; fromHex turns it back into bytes, which are decoded
          // as UTF-8, reversing the encoding that setSettings writes.
          this.fld_password.setText(new String(SCUtils.fromHex(tmp.substring(pp + 1)), "UTF-8"));
        }
        else {
          this.fld_user.setText(tmp);
        }
      }

      tmp = reader.readLine();
      if (tmp != null) {
        final int pp = tmp.indexOf(":");
        if (pp >= 0) {
          this.fld_secureuser.setText(tmp.substring(0, pp));
          this.fld_securepassword.setText(new String(SCUtils.fromHex(tmp.substring(pp + 1)), "UTF-8"));
        }
        else {
          this.fld_secureuser.setText(tmp);
        }
      }


      // Both checkboxes start unselected, so one doClick selects a checkbox and fires
      // itemStateChanged, which makes the fields editable without clearing the text that was just
      // loaded.
      if (this.fld_proxy.getText().length() > 0 || this.fld_secureproxy.getText().length() > 0) {
        cb_useproxy.doClick();
      }
      // Selecting the auth checkbox also sets the proxy checkbox through itemStateChanged, so
      // saved credentials imply that the proxy section is turned on.
      if (this.fld_user.getText().length() > 0 || this.fld_secureuser.getText().length() > 0) {
        cb_useauth.doClick();
      }
    }
    catch (Exception e1) {
      System.out.println(e1.getMessage());
    }
    finally {
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException e2) {
          System.out.println(e2.getMessage());
        }
      }
    }
  }

  /**
   * Writes the four lines in the same order getSettings reads them. A section whose checkbox is
   * off is written as two empty lines, so the lines that follow keep their positions. For example,
   * with only the proxy section on, host "p" and no port, the file holds "p" and then three empty
   * lines.
   */
  private void setSettings() {
    try {
      File file = new File(proxy_path + "/proxy.conf");
      file.delete(); //Datei wird gelöscht, wenn bereits vorhanden
      file.createNewFile(); //.. und neu erzeugt
      // FileOutputStream without the append flag writes from the start of the file, so old content
      // is replaced, not extended.
      handle = new PrintWriter(new FileOutputStream(new File(proxy_path, "proxy.conf")));

      if (cb_useproxy.isSelected()) { //Schreibe Textfelder in Datei
        String tmp = fld_proxy.getText();
        // The colon is added only when a port is given, so a host without a port is read back
        // wholly into the host field.
        if (fld_port.getText().length() > 0)
          tmp = tmp + ":" + fld_port.getText();

        handle.println(tmp);
        tmp = fld_secureproxy.getText();
        if (fld_secureport.getText().length() > 0)
          tmp = tmp + ":" + fld_secureport.getText();

        handle.println(tmp);
      }
      else {
        handle.println("");
        handle.println("");
      }

      if (cb_useauth.isSelected()) {
        String tmp = fld_user.getText();
        if (fld_password.getText().length() > 0)
          tmp = tmp + ":" + SCUtils.toHex( (fld_password.getText()).getBytes("UTF-8"), false);

        handle.println(tmp);
        tmp = fld_secureuser.getText();
        if (fld_securepassword.getText().length() > 0)
          tmp = tmp + ":" + SCUtils.toHex( (fld_securepassword.getText()).getBytes("UTF-8"), false);

        handle.println(tmp);
      }
      else {
        handle.println("");
        handle.println("");
      }

      // Closing flushes the buffered lines to the file; until this runs, nothing written through
      // the PrintWriter is sure to be on disk.
      handle.close();
    }
    catch (IOException e) {
      System.out.println("class JDlgProxy: setProxySettings-Exception:" + e.getMessage());
    }
  }

  /**
   * The host, port, user and password inputs are created read-only and become editable only
   * through itemStateChanged.
   */
  protected TextField fld_proxy;
  protected TextField fld_port;
  protected TextField fld_user;

  protected JPasswordField fld_password;
  protected TextField fld_secureproxy;
  protected TextField fld_secureport;
  protected TextField fld_secureuser;

  protected JPasswordField fld_securepassword;
  protected JCheckBox cb_useproxy;
  protected JCheckBox cb_useauth;
  protected JLabel lb_user;
  protected JLabel lb_user_secure;
  protected JLabel lb_passwd;
  protected JLabel lb_passwd_secure;
  protected JLabel lb_proxyport;
  protected JLabel lb_proxyport_secure;
  protected JLabel label_proxy;
  protected JLabel label_auth;
  /**
   * Holds a new colon label for each of the four input rows; only the last one created stays
   * referenced.
   */
  protected JLabel label_doppelpunkt;
  protected JButton button_test;

  /**
   * Builds a grid with column 0 for the host or user, column 1 for a colon, column 2 for the port
   * or password and column 3 for hints or checkboxes. Rows 0 to 2 cover the proxies, rows 3 to 5
   * the credentials and row 6 the buttons. All inputs start read-only and the Test button starts
   * disabled.
   */
  private void initComponents() {
    setTitle(rb.getString("JDlgProxy_10"));
    final GridBagLayout gridbag = new GridBagLayout();
    getContentPane().setLayout(gridbag);
    GridBagConstraints c = makegbc(0, 0, 3, 1);

    label_proxy = new JLabel(rb.getString("JDlgProxy_20"));
    gridbag.setConstraints(label_proxy, c);
    this.getContentPane().add(label_proxy);

    c = makegbc(3, 0, 1, 1);
    cb_useproxy = new JCheckBox("", false);
    cb_useproxy.addItemListener(this);
    gridbag.setConstraints(cb_useproxy, c);
    this.getContentPane().add(cb_useproxy);

    c = makegbc(0, 1, 1, 1);
    fld_proxy = new TextField(15);
    fld_proxy.setEditable(false);
    gridbag.setConstraints(fld_proxy, c);
    this.getContentPane().add(fld_proxy);

    c = makegbc(1, 1, 1, 1);
    label_doppelpunkt = new JLabel(":");
    gridbag.setConstraints(label_doppelpunkt, c);
    this.getContentPane().add(label_doppelpunkt);

    c = makegbc(2, 1, 1, 1);
    fld_port = new TextField(5);
    fld_port.setEditable(false);
    gridbag.setConstraints(fld_port, c);
    this.getContentPane().add(fld_port);

    c = makegbc(3, 1, 1, 1);
    lb_proxyport = new JLabel("(proxy:port)");

    gridbag.setConstraints(lb_proxyport, c);
    this.getContentPane().add(lb_proxyport);

    c = makegbc(0, 2, 1, 1);
    fld_secureproxy = new TextField(15);
    fld_secureproxy.setEditable(false);
    gridbag.setConstraints(fld_secureproxy, c);
    this.getContentPane().add(fld_secureproxy);

    c = makegbc(1, 2, 1, 1);
    label_doppelpunkt = new JLabel(":");
    gridbag.setConstraints(label_doppelpunkt, c);
    this.getContentPane().add(label_doppelpunkt);

    c = makegbc(2, 2, 1, 1);
    fld_secureport = new TextField(5);
    fld_secureport.setEditable(false);
    gridbag.setConstraints(fld_secureport, c);
    this.getContentPane().add(fld_secureport);

    c = makegbc(3, 2, 1, 1);
    lb_proxyport_secure = new JLabel("(secure proxy:port)");

    gridbag.setConstraints(lb_proxyport_secure, c);
    this.getContentPane().add(lb_proxyport_secure);

    c = makegbc(0, 3, 3, 1);
    label_auth = new JLabel(rb.getString("JDlgProxy_30"));
    gridbag.setConstraints(label_auth, c);
    this.getContentPane().add(label_auth);

    c = makegbc(3, 3, 1, 1);
    cb_useauth = new JCheckBox("", false);
    cb_useauth.addItemListener(this);
    gridbag.setConstraints(cb_useauth, c);
    this.getContentPane().add(cb_useauth);

    c = makegbc(0, 4, 1, 1);
    fld_user = new TextField(15);
    gridbag.setConstraints(fld_user, c);
    fld_user.setEditable(false);
    this.getContentPane().add(fld_user);

    c = makegbc(1, 4, 1, 1);
    label_doppelpunkt = new JLabel(":");
    gridbag.setConstraints(label_doppelpunkt, c);
    this.getContentPane().add(label_doppelpunkt);

    c = makegbc(2, 4, 1, 1);
    fld_password = new JPasswordField(10);
    gridbag.setConstraints(fld_password, c);
    fld_password.setEditable(false);
    this.getContentPane().add(fld_password);

    c = makegbc(3, 4, 1, 1);
    lb_user = new JLabel("(user:password)");
    gridbag.setConstraints(lb_user, c);
    this.getContentPane().add(lb_user);

    c = makegbc(0, 5, 1, 1);
    fld_secureuser = new TextField(15);
    gridbag.setConstraints(fld_secureuser, c);
    fld_secureuser.setEditable(false);
    this.getContentPane().add(fld_secureuser);

    label_doppelpunkt = new JLabel(":");
    c = makegbc(1, 5, 1, 1);
    gridbag.setConstraints(label_doppelpunkt, c);
    this.getContentPane().add(label_doppelpunkt);

    c = makegbc(2, 5, 1, 1);
    fld_securepassword = new JPasswordField(10);
    gridbag.setConstraints(fld_securepassword, c);
    fld_securepassword.setEditable(false);
    this.getContentPane().add(fld_securepassword);

    c = makegbc(3, 5, 1, 1);
    lb_user_secure = new JLabel("(secure user:password)");
    gridbag.setConstraints(lb_user_secure, c);
    this.getContentPane().add(lb_user_secure);

    // The button's label comes from the bundle, and actionPerformed tells the buttons apart by
    // comparing the action command, which for a JButton defaults to its text, with the same bundle
    // strings.
    JButton button = new JButton(rb.getString("JDlgProxy_40"));
    button.setMnemonic(rb.getString("JDlgProxy_50").charAt(0));
    button.addActionListener(this);
    c = makegbc(0, 6, 2, 2);
    c.anchor = GridBagConstraints.SOUTHWEST;
    gridbag.setConstraints(button, c);
    this.getContentPane().add(button);

    button_test = new JButton(rb.getString("JDlgProxy_60"));
    button_test.setEnabled(false);
    button_test.setMnemonic(rb.getString("JDlgProxy_70").charAt(0));
    button_test.addActionListener(this);
    c = makegbc(2, 6, 1, 2);
    c.anchor = GridBagConstraints.SOUTHEAST;
    gridbag.setConstraints(button_test, c);
    this.getContentPane().add(button_test);

    JButton button_ok = new JButton(rb.getString("JDlgProxy_80"));
    button_ok.setMnemonic(rb.getString("JDlgProxy_90").charAt(0));
    button_ok.addActionListener(this);
    c = makegbc(3, 6, 1, 2);
    c.anchor = GridBagConstraints.SOUTHEAST;
    gridbag.setConstraints(button_ok, c);
    this.getContentPane().add(button_ok);
    pack();

    // Attaches help for the "Proxy" topic to the root pane; any failure is ignored, so the dialog
    // still opens without help.
    try {
      new at.obviTor.secsign.util.Help(JDlgProxy.class.getClassLoader(),
                                       getRootPane()).init("Proxy");
    }
    catch (Exception e) {
    };
  }

  /**
   * Builds constraints for a cell at x,y spanning w columns and h rows with 3-pixel insets; for
   * example, makegbc(0, 6, 2, 2) gives the Cancel button two columns and two rows starting at row
   * 6.
   */
  private GridBagConstraints makegbc(int x, int y, int w, int h) {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = x;
    c.gridy = y;
    c.gridwidth = w;
    c.gridheight = h;
    c.insets = new Insets(3, 3, 3, 3);
    return c;
  }

  // Eingabefelder je nach Auswahl der Checkboxen freigeben oder sperren
  public void itemStateChanged(ItemEvent e) {
    JCheckBox hsl = (JCheckBox) e.getSource();
    Object obj = e.getSource();
    int state = e.getStateChange();

    // Unchecking the proxy box also unchecks the auth box. That setSelected call fires another
    // item event, which runs the auth branch below and locks the credential fields.
    if (obj == cb_useproxy) {
      if (state == ItemEvent.SELECTED) { // Abhängigkeit des Proxy
        fld_proxy.setEditable(true);
        fld_port.setEditable(true);
        fld_secureproxy.setEditable(true);
        fld_secureport.setEditable(true);
        button_test.setEnabled(true);
      }
      else if (state == ItemEvent.DESELECTED) {
        fld_proxy.setEditable(false);
        fld_port.setEditable(false);
        fld_secureproxy.setEditable(false);
        fld_secureport.setEditable(false);
        cb_useauth.setSelected(false); //Abwahl der Benutzerauthentifikation bei "kein Proxy"
        button_test.setEnabled(false);
      }
    }

    // Checking auth unlocks all eight inputs and checks the proxy box, because credentials only
    // apply through a proxy. Unchecking it locks just the credential fields and leaves the proxy
    // fields as they are.
    if (obj == cb_useauth) { // Abhängigkeit der Authentifikation
      if (state == ItemEvent.SELECTED) {
        fld_proxy.setEditable(true);
        fld_port.setEditable(true);
        fld_user.setEditable(true);
        fld_secureproxy.setEditable(true);
        fld_secureport.setEditable(true);
        fld_secureuser.setEditable(true);
        fld_password.setEditable(true);
        fld_securepassword.setEditable(true);
        cb_useproxy.setSelected(true); //Auswahl der Proxyauswahl, wenn benutzerauth. angeklickt wird
        button_test.setEnabled(true);
      }
      else if (state == ItemEvent.DESELECTED) {
        fld_user.setEditable(false);
        fld_secureuser.setEditable(false);
        fld_password.setEditable(false);
        fld_securepassword.setEditable(false);
      }
    }
  }

  /* Abbrechen, OK oder Test Button */
  public void actionPerformed(ActionEvent e1) {
    // The three checks are separate ifs rather than else-ifs, so each bundle text must be
    // distinct, or a single click would run more than one branch.
    String cmd = e1.getActionCommand();
    if (cmd.equals(rb.getString("JDlgProxy_40"))) {
      setVisible(false);
      dispose();
    }

    // The file is written before SetProxy.set is called, so it runs with the values just entered.
    if (cmd.equals(rb.getString("JDlgProxy_80"))) {
      setSettings();
      at.obviTor.util.SetProxy.set();
      setVisible(false);
      dispose();
    }

    if (cmd.equals(rb.getString("JDlgProxy_60"))) {
      // Test saves first so that the check uses the entered values; those values stay saved even
      // if the test fails or the dialog is then cancelled.
      setSettings();

      // Teste Proxy-Verbindung
      at.obviTor.util.SetProxy.set();
      if ( (testProxyConnection()) == true) {
        JOptionPane.showMessageDialog(this,
                                      rb.getString(
            "JDlgProxy_100"),
                                      rb.getString("MsgBox_10"),
                                      JOptionPane.INFORMATION_MESSAGE);
      }
      else {
        JOptionPane.showMessageDialog(this, rb.getString(
            "JDlgProxy_110"), rb.getString("MsgBox_20"),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Versuche eine bekannte URL zu laden.
   * @return  - true falls die Verbindung erfolgreich ist, sonst false
   */
  private boolean testProxyConnection() {

    // Succeeds if either URL can be read through the resolver; the second URL is tried only when
    // the first fails. All exceptions are swallowed. If the resolver cannot be created, res stays
    // null, both attempts throw, and the result is false.
    boolean bResult = false;
    BDCExternalReferenceResolverImpl res = null;
    try {
      res = new BDCExternalReferenceResolverImpl(new URI("http://base"));
    }
    catch (Exception e) {}

    try {
      Utils.readFromInputStream(res.resolve(new URI("http://www.vendor.example/")));
      bResult = true;
    }
    catch (Exception e2) {
    }

    if (bResult == false) {
      try {
        Utils.readFromInputStream(res.resolve(new URI("http://www.a-trust.at/")));
        bResult = true;
      }
      catch (Exception e2) {
      }
    }

    return bResult; // zurückliefern von true, falls die Verbindung geklappt hat
  }

  /**
   * Hides and releases the dialog, the same steps as the Cancel branch.
   */
  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }
}
