/*
 * Shows a window with two radio buttons, SHA-1 or an alternative, that sets the hash flag held by
 * ObviTorConf. The constructor builds the widgets, and init then reads the current flag and
 * preselects the matching button. OK writes the flag, saves the configuration and closes the
 * window; the second button closes it without saving. Each handler obtains the configuration
 * through its own getInstance call.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.ObviTorConf;
import at.obviTor.util.jni.Application;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Ein Fenster, ueber das die Sicherheitseinstellungen bestimmt werden, die bei
 * Erzeugen des Hash-Wertes fuer das Signieren verwendet werden, z.B. der
 * verwendete Hash-Algorithmus.
 */
public class JDlgSecSettings extends JFrame {

  /**
   * Both fields are set before the constructor body runs, so initComponents can read the labels.
   */
  private LangRes langRes = LangRes.getInstance();
  private ResourceBundle rb = langRes.getBundle();

  /**
   * Neues Fenster erzeugen.
   */
  public JDlgSecSettings() {
    // pack is called after init has chosen a radio button, and it sets the final window size from
    // the preferred sizes, replacing the 270 by 205 set just before.
    super();
    String installDir;

    installDir = (new Application()).getInstallDir();
    this.setIconImage(new ImageIcon(installDir +
                                    "/config/images/icon.gif").getImage());

    initComponents();
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setSize(270, 205);
    setResizable(false);
    init();
    this.pack();
    setLocationRelativeTo(null);
  }

  /**
   * Neues Fenster anzeigen (statische Methode).
   */
  public static void main() {
    // The look and feel is set before the window is created so that its widgets use it; any
    // exception is printed and the window is not shown.
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      new JDlgSecSettings().show();
    }
    catch (Exception e) {
      System.out.println("class JDlgSecSettings: main, exception:" +
                         e.getMessage());
    }
  }

  public static void main(String[] args) {
    main();
  }

  /**
   * Groups the two radio buttons, so selecting one clears the other.
   */
  private ButtonGroup OptionsHash;
  private JTabbedPane jTabbedPane1;
  private JPanel jPanel1;
  private JLabel jLabel1;
  private JRadioButton jRadioButton1;
  private JRadioButton jRadioButton2;
  private JButton jButton1;
  private JButton jButton2;

  /**
   * Lays out one tab with the prompt on row 0, the SHA-1 choice on row 1, the other choice on row
   * 2, and OK and the second button on row 3.
   */
  private void initComponents() {

    OptionsHash = new ButtonGroup();
    jTabbedPane1 = new JTabbedPane();
    jPanel1 = new JPanel();
    jLabel1 = new JLabel();
    jRadioButton1 = new JRadioButton();
    jRadioButton2 = new JRadioButton();
    jButton1 = new JButton();
    jButton2 = new JButton();

    setTitle(rb.getString("JDlgSecSettings_10"));
    jPanel1.setLayout(new GridBagLayout());

    //Hash
    jLabel1.setText(rb.getString("JDlgSecSettings_20"));
    GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
    gridBagConstraints1.gridx = 0;
    gridBagConstraints1.gridy = 0;
    gridBagConstraints1.gridwidth = 3;
    gridBagConstraints1.ipady = 6;
    gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints1.insets = new Insets(20, 30, 0, 0);
    jPanel1.add(jLabel1, gridBagConstraints1);

    OptionsHash.add(jRadioButton1);
    jRadioButton1.setText("SHA-1");

    GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
    gridBagConstraints2.gridx = 0;
    gridBagConstraints2.gridy = 1;
    gridBagConstraints2.ipady = -3;
    gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints2.insets = new Insets(10, 40, 0, 0);
    jPanel1.add(jRadioButton1, gridBagConstraints2);

    OptionsHash.add(jRadioButton2);
    jRadioButton2.setText(rb.getString("JDlgSecSettings_30"));

    GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
    gridBagConstraints3.gridx = 0;
    gridBagConstraints3.gridy = 2;
    gridBagConstraints3.gridwidth = 5;
    gridBagConstraints3.ipady = -3;
    gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints3.insets = new Insets(10, 40, 0, 0);
    jPanel1.add(jRadioButton2, gridBagConstraints3);

    jButton1.setText("OK");
    jButton1.setMnemonic('O');
    jButton1.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton1ActionPerformed(evt);
      }
    });
    GridBagConstraints GridBagConstraints5 = new GridBagConstraints();
    GridBagConstraints5.gridx = 0;
    GridBagConstraints5.gridy = 3;
    GridBagConstraints5.gridwidth = 2;
    GridBagConstraints5.ipadx = 35;
    GridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints5.insets = new Insets(20, 30, 12, 0);
    jPanel1.add(jButton1, GridBagConstraints5);

    jButton2.setText(rb.getString("JDlgSecSettings_40"));
    // The mnemonic is the first character of the same localized label, so it changes with the
    // language.
    jButton2.setMnemonic(rb.getString("JDlgSecSettings_40").charAt(0));
    jButton2.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        jButton2ActionPerformed(evt);
      }
    });
    GridBagConstraints GridBagConstraints6 = new GridBagConstraints();
    GridBagConstraints6.gridx = 2;
    GridBagConstraints6.gridy = 3;
    GridBagConstraints6.gridwidth = 6;
    GridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
    GridBagConstraints6.insets = new Insets(20, 30, 12, 36);
    jPanel1.add(jButton2, GridBagConstraints6);

    jTabbedPane1.addTab(rb.getString("JDlgSecSettings_50"), jPanel1);
    getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

    pack();
  }

  private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
    dispose();
  }

  /**
   * If the configuration cannot be obtained, nothing is saved and the window just closes. Any
   * state other than SHA-1 selected, including neither button selected, stores false. A failed
   * save prints the error and shows a message, and the window is disposed in every case.
   */
  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    ObviTorConf conf = null;
    try {
      conf = ObviTorConf.getInstance();
    }
    catch (Exception e) {
    }

    if (conf != null) {
      if (this.jRadioButton1.isSelected()) {
        conf.setHashSHA1(true);
      }
      else {
        conf.setHashSHA1(false);
      }
      try {
        conf.save();
      }
      catch (Exception e) {
        System.out.println(
            "Fehler beim Speichern der Konfiguration. Fehler:" + e.getMessage());
        JOptionPane.showMessageDialog(this,
                                      rb.getString(
            "JDlgSecSettings_60"),
                                      rb.getString("MsgBox_20"),
                                      JOptionPane.ERROR_MESSAGE);
      }
    }

    dispose();
  }

  private void init() {
    ObviTorConf conf = null;
    try {
      conf = ObviTorConf.getInstance();
    }
    catch (Exception e) {
      System.out.println("Fehler beim Laden der Konfiguration:" + e.getMessage());
    }

    if (conf != null) {
      // Only the exact string "1" counts as SHA-1; any other value selects the second button. If
      // loading failed, neither button is selected.
      if (conf.getHashSHA1().equals("1")) {
        this.jRadioButton1.setSelected(true);
      }
      else {
        this.jRadioButton2.setSelected(true);
      }
    }

  }

}
