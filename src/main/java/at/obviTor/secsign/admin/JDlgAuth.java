/*
 * Lets an administrator import a PKCS12 certificate, store its password and switch certificate
 * authentication on or off. All of it is kept in a three-line auth.conf under the install
 * directory's config/settings folder. The constructor resolves that folder into the static
 * cert_path, builds the grid, loads auth.conf into the widgets through getSettings and then shows
 * the modal dialog. Button clicks reach actionPerformed, which closes the dialog, saves through
 * setSettings or imports through ImportCert; ImportCert picks its file with MakeFileDialog.
 * auth.conf holds the certificate file name, the Base64 text of the CryptoUtils-encrypted
 * password, and enable or disable, in that order.
 */
package at.obviTor.secsign.admin;

import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.Help;
import at.obviTor.util.CryptoUtils;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import iaik.pkcs.pkcs12.PKCS12;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

import java.util.Base64;

/**
 * Acts as its own listener: button clicks arrive in actionPerformed and changes to the
 * authentication checkbox arrive in itemStateChanged.
 */
public class JDlgAuth extends JDialog implements ActionListener, ItemListener {

    private JPasswordField text_auth; // PIN auth
    /**
     * Ticking this box makes the password field editable; its state is written to auth.conf as
     * enable or disable.
     */
    private JCheckBox cb_usecert;

    /**
     * Static, and set by each constructor call to the config/settings folder under the install
     * directory; every file access in this class builds its paths from it, so the constructor must
     * run first.
     */
    private static String cert_path = ""; // Pfad fuer Zertifikat
    /**
     * Holds the bare file name of the last file chosen in MakeFileDialog, without its directory;
     * ImportCert writes it as the first line of auth.conf and shows it in lb_cert.
     */
    private static String StrCert = ""; // Variable fuer Zertifikatsname

    private JLabel lb_import, lb_cert, lb_info, label_cert, label_auth;
    private JButton btnImport;
    private PrintWriter handle;

    /**
     * Loaded values kept so that setSettings can tell whether the enable flag or the password
     * changed, and only then tell the user a restart is needed.
     */
    private String act1 = ""; // fuer Ueberpruefung, ob Settings geaendert wurden
    private String pw1 = ""; // fuer Ueberpruefung, ob Passwort geaendert wurde

    /**
     * Opens the dialog unless JUtil.findWindowPart returns a nonzero result for the viewer
     * caption, which the log treats as the viewer window being open.
     */
    public static void main() {
        if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION) != 0) {
            System.out.println("class JDlgAuth: found secure-viewer window");
            return;
        } else {
            System.out.println("class JDlgAuth: secure-viewer window not found");        
        }

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Construction blocks here until the modal dialog is closed, because the constructor
            // itself calls setVisible(true); any exception is only logged.
            new JDlgAuth(new JFrame(), true);
        } catch (Exception e) {
            System.out.println("class JDlgAuth: main, exception:" + e.getMessage());
        }
    }

    public JDlgAuth(Frame parent, boolean modal) {
        super(parent, modal);
        String p = (new Application()).getInstallDir();
        // Despite the name this is the settings folder, not a certificate path; for example,
        // install dir /opt/x gives /opt/x/config/settings.
        cert_path = p + "/config/settings";

        parent.setIconImage(new ImageIcon(p + "/config/images/icon.gif").getImage());

        // GUI init
        initComponents();

        // Handling Settings
        getSettings();
        // Settings are loaded only after the widgets exist, since getSettings writes into lb_cert,
        // text_auth and cb_usecert.
        pack();

        setLocationRelativeTo(null);
        // With modal set to true, this call does not return until the dialog is hidden or
        // disposed.
        setVisible(true);
    }

    /**
     * Reads auth.conf line by line into the widgets: the certificate name into lb_cert, the
     * decrypted password into text_auth and the enable flag into cb_usecert. If the file cannot be
     * opened, in stays null, the first read throws and the catch only logs it, so the dialog keeps
     * its defaults.
     */
    private void getSettings()
    {
        BufferedReader in = null;

        try {
            // Wenn 'auth.conf' nicht existiert, dann wird sie angelegt.
            File cxx = new File(cert_path + "/auth.conf");
            // createNewFile does nothing when the file already exists, so an existing
            // configuration is kept; a new, empty file makes every readLine return null.
            cxx.createNewFile();

            // Erzeugung des BufferedReader aus der Datei 'auth.conf'. in hat alle

            // Informationen der Datei
            in = new BufferedReader(new FileReader(new File(cert_path, "auth.conf")));
        } catch (IOException iox) {
            System.out.println("Error (new File): " + iox.getMessage());
        }

        try {
            // Variablen fuer Zertifikat, Passwort
            String cert_n = in.readLine();
            // This local shadows the pw1 field; the field is set separately below so that
            // setSettings can compare against it.
            String pw1 = in.readLine();

            // enable or disable
            String act2 = in.readLine();
            in.close();
            
            if (pw1 != null) {
                // The MIME decoder accepts line breaks in the Base64 text; the decoded bytes are
                // then decrypted with CryptoUtils and read as UTF-8, which reverses what
                // setSettings writes.
                Base64.Decoder dec = Base64.getMimeDecoder();
                byte[] decstr = dec.decode(pw1);
        
                decstr = CryptoUtils.decrypt(decstr);        
                String decstr2 = new String(decstr, "UTF8");        
                                       
                pw1 = decstr2;
                
                this.pw1 = decstr2;                
            }

            lb_cert.setText(cert_n); // Importiertes Zertifikat
            text_auth.setText(pw1); // Passwort             
                        
            // Falls act2 enable, aktiviere Einstellung
            if ( (act2 != null) && (cert_n != null) ) {                
                
                // The flag is remembered only when both the certificate line and the flag line
                // exist. Otherwise act1 stays empty, and the next save counts as a change.
                this.act1 = act2;
                
                if (act2.equals("enable")) {                                        
                    // doClick toggles the box, which initComponents leaves unselected, so it ends
                    // up selected and itemStateChanged makes the password field editable.
                    this.cb_usecert.doClick();

                }
            }

        } catch (Exception iox) {
            System.out.println("Error (get Settings)" + iox.getMessage());
        }

    }

    /**
     * Rewrites auth.conf from the dialog, but only when its first line holds a certificate name.
     * Without one nothing is written, and if authentication was ticked the user is told that no
     * certificate was imported.
     */
    private void setSettings()
    {
        BufferedReader in = null;

        String encstr = "";
        String cert_n = "";
        String pw1 = "";
        String use_cert = "";

        // Wenn 'auth.conf' nicht existiert, dann wird sie angelegt.
        try {
            File cxx = new File(cert_path + "/auth.conf");
            cxx.createNewFile();

            // Erzeugung des BufferedReader aus der Datei 'auth.conf'. In hat alle

            // Informationen der Datei
            in = new BufferedReader(new FileReader(new File(cert_path, "auth.conf")));
        } catch (IOException iox) {
            System.out.println("Error (new File): " + iox.getMessage());
        }

        // 'auth.conf' lesen
        try {
            // Only the certificate line is read back; the password and flag lines are rebuilt from
            // the widgets.
            cert_n = in.readLine();
            in.close();

            pw1 = "";
            use_cert = "";

            if (cert_n != null) {

                File file = new File(cert_path + "/auth.conf");
                // The file is deleted and created again before the writer below fills it with the
                // three lines.
                file.delete();
                file.createNewFile();

                // PrintWriter handle neu anlegen und schreiben.
                this.handle = new PrintWriter(new FileOutputStream(new File(cert_path, "auth.conf")));
                // das Zertifikat
                this.handle.println(cert_n);

                // Passwort
                if (this.text_auth.getText().length() > 0) { 
                    // An empty field writes an empty second line and leaves pw1 as an empty
                    // string, so clearing the password counts as a change only if one was loaded.
                    pw1 = this.text_auth.getText();
                    
                    Base64.Encoder base64encoder = Base64.getEncoder();
             
                    // The password bytes are encoded as UTF-8, encrypted with CryptoUtils and
                    // stored as one line of standard Base64, which getSettings decodes with the
                    // MIME decoder.
                    byte[] newenc = CryptoUtils.encrypt(this.text_auth.getText().getBytes("UTF8"));                  
                    encstr = base64encoder.encodeToString(newenc);
      
                    this.handle.println(encstr);
                } else {this.handle.println("");}
                
                if (this.cb_usecert.isSelected()) {
                    this.handle.println("enable");
                    use_cert = "enable";
                }
                else {
                    this.handle.println("disable");
                    use_cert = "disable";
                }
                
                this.handle.close();
                
                // For example, if enable and password abc were loaded and are saved unchanged, no
                // message appears; changing either value shows the notice that the settings take
                // effect only after a restart.
                if (use_cert.equals(this.act1) && pw1.equals(this.pw1)) {
                        // no changes
                    
                    } else {
                        
                        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                                "Die geänderten Einstellungen werden erst bei einem Neustart der Bürgerkartenumgebung wirksam.",
                                "Information", JOptionPane.INFORMATION_MESSAGE);    
                                            
                }
            } else {
                if (this.cb_usecert.isSelected()) {                                                    
                    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                            "Es wurde kein Zertifikat importiert - Authentifizierung konnte nicht aktiviert werden",
                            "Information", JOptionPane.INFORMATION_MESSAGE);    
                }
            }
        } catch (Exception e) {
            System.out.println("class JDlgAuth: setAuthSettings-Exception: " + e.getMessage());
        }

        // Runs after both branches and after any caught exception, so saving always closes the
        // dialog.
        setVisible(false);
        dispose();
    }

    
    /**
     * Lays out six rows in a two-column grid. Labels sit on the left; the certificate name, import
     * button, checkbox and password field sit on the right. An empty spacer row follows, with
     * Abbrechen and Speichern anchored to the bottom corners.
     */
    private void initComponents() {
        setTitle("Authentifizierung");        
        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        GridBagConstraints con = null;

        // default zeile
        con = makegbc(0, 0, 1, 1);
        lb_import = new JLabel("Derzeit importiertes Zertifikat:");
        layout.setConstraints(lb_import, con);
        getContentPane().add(lb_import);        

        // cert box
        con = makegbc(1, 0, 1, 1);
        lb_cert = new JLabel("keines");
                
        layout.setConstraints(lb_cert, con);
        getContentPane().add(lb_cert);

        // default zeile
        con = makegbc(0, 1, 1, 1);
        lb_info = new JLabel("PKCS12 Zertifikat importieren: ");

        layout.setConstraints(lb_info, con);
        getContentPane().add(lb_info);
        
        // import button
        con = makegbc(1, 1, 1, 1);                
        btnImport = new JButton("Auswählen");
        btnImport.addActionListener(this);
                
        layout.setConstraints(btnImport, con);
        getContentPane().add(btnImport);
        
        // default zeile
        con = makegbc(0, 2, 1, 1);
        label_cert = new JLabel("Authentifizierung aktivieren?");

        layout.setConstraints(label_cert, con);
        getContentPane().add(label_cert);

        // disabled by def
        con = makegbc(1, 2, 1, 1);
        cb_usecert = new JCheckBox("", false);
        cb_usecert.addItemListener(this);
        
        layout.setConstraints(cb_usecert, con);
        getContentPane().add(cb_usecert);

        // default zeile
        con = makegbc(0, 3, 1, 1);
        label_auth = new JLabel("Zertifikats-Kennwort:");

        layout.setConstraints(label_auth, con);
        getContentPane().add(label_auth);


        // auth box
        con = makegbc(1, 3, 1, 1);        
        text_auth = new JPasswordField(18);

        layout.setConstraints(text_auth, con);
        // Stays read-only until cb_usecert is selected.
        text_auth.setEditable(false);
        getContentPane().add(text_auth);

        // default zeile
        con = makegbc(0, 4, 1, 1);
        JLabel lbl = new JLabel("");

        layout.setConstraints(lbl, con);
        getContentPane().add(lbl);

        JButton button = new JButton("Abbrechen");
        button.addActionListener(this);

        // cancel button
        con = makegbc(0, 5, 1, 1);
        con.anchor = GridBagConstraints.SOUTHWEST;

        layout.setConstraints(button, con);
        getContentPane().add(button);

        JButton button1 = new JButton(" Speichern ");
        button1.addActionListener(this);

        // save button
        con = makegbc(1, 5, 1, 1);
        con.anchor = GridBagConstraints.SOUTHEAST;

        layout.setConstraints(button1, con);
        getContentPane().add(button1);

        //Help init.
        try {
            // Help is registered on this dialog's root pane under the Auth topic; any failure is
            // ignored, so the dialog still opens without help.
            Help helpLoader = new Help(JDlgProxy.class.getClassLoader(), this.getRootPane());
            helpLoader.init("Auth");
        } catch (Exception hex) {
        }
    }

    /**
     * Every cell built here is one column by one row, with 4-pixel insets on each side.
     */
    private GridBagConstraints makegbc(int x, int y, int w, int h) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbc.insets = new Insets(4, 4, 4, 4);
        return gbc;
    }

    /**
     * Keeps the password field editable exactly while the authentication box is ticked, including
     * when code changes the box through doClick or setSelected.
     */
    public void itemStateChanged(ItemEvent e) {
        JCheckBox cb = (JCheckBox) (e.getSource());
        int state = e.getStateChange();
        if (cb == this.cb_usecert) {
            if (state == ItemEvent.SELECTED) {
                text_auth.setEditable(true);
            }
            if (state == ItemEvent.DESELECTED) {
                text_auth.setEditable(false);
            }
        }
    }

    /**
     *
     * @param event java.awt.event.ActionEvent
     */
    public void actionPerformed(ActionEvent event) {
        // The action command defaults to the button text, so these strings must match the labels
        // exactly, including the spaces around " Speichern ".
        String cmd = event.getActionCommand();
        if (cmd.equals("Abbrechen")) {
            setVisible(false);
            dispose();
        }
        if (cmd.equals(" Speichern ")) {
            setSettings();
        }
        if (cmd.equals("Auswählen")) {
            ImportCert();
        }
    }

    /** Closes the dialog
     * @param event java.awt.event.WindowEvent
     */
    private void closeDialog(WindowEvent event) {
        setVisible(false);
        dispose();
    }

    
    /**
     * Validates the chosen file as PKCS12 and copies it to obvitor.p12. It then rewrites auth.conf
     * with the certificate name alone, which drops any stored password and enable flag, and resets
     * the dialog to match.
     */
    private void ImportCert()
    {
        InputStream fis = null;
        PKCS12 p12;

        // A null result means the file chooser was cancelled.
        String aux = MakeFileDialog();
        if (aux == null)
            return;
        
        try {            
            fis = new FileInputStream(aux);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                    "Die angegebene Datei ist nicht vorhanden!",
                    "Information", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // Parsing the stream as PKCS12 is the validity check; if parsing fails, an error is
            // shown and obvitor.p12 and auth.conf are left untouched.
            p12 = new PKCS12(fis); // test, ob datei gueltiges PKCS12
            fis.close();
        } catch (Exception e) {
            try { fis.close(); } catch (IOException ioe) { }
            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                    "Die Datei ist kein gültiges PKCS12-Zertifikat!",
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            System.out.println("class JDlgAuth: ImportCert: Error: " + e.getMessage());
            return;
        }

        try {
            // The parsed PKCS12 is written out to obvitor.p12 in the settings folder, replacing
            // any earlier import.
            OutputStream out = new FileOutputStream(cert_path + "/obvitor.p12");
            p12.writeTo(out); // kopiere Cert

            // Output Stream schliessen
            out.close();            
                 
            // Setze in konfigurationsdatei
            this.handle = new PrintWriter(new FileOutputStream(new File(cert_path, "auth.conf")));
            // FileOutputStream truncates auth.conf, so only this name line remains.
            this.handle.println(StrCert); 
            this.handle.close();
        } catch (Exception moo) {
            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                    "Beim Speichern ist ein Fehler aufgetreten: " + moo.getMessage() + "!",
                     "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }

        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(this),
                StrCert + " wurde erfolgreich importiert!",
                "Information", JOptionPane.INFORMATION_MESSAGE);
        
        // Setze Wert in Dialog
        lb_cert.setText(StrCert);
        // Unticking fires itemStateChanged, which locks the password field again.
        this.cb_usecert.setSelected(false);
        this.text_auth.setText("");
   
        this.pack();

    }

        private String MakeFileDialog()
    {
        // Moves the owner frame so its corner sits 200 pixels left of and 125 pixels above the
        // screen centre; for example, 1920x1080 gives 760, 415.
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        
        JOptionPane.getFrameForComponent(this).setLocation(
            size.width / 2 - 200, 
            size.height / 2 - 125
        );     
        FileDialog d = new FileDialog(JOptionPane.getFrameForComponent(this),
                "Zertifikat auswählen...", FileDialog.LOAD);

        // The LOAD dialog is modal, so show blocks until the user picks a file or cancels.
        d.show();

        // Cancelling leaves the directory and file null, which the caller reads as no selection.
        if (d.getDirectory() == null || d.getFile() == null)
        {
            return null;
        }
        else{
            // Keeps just the name for ImportCert, while the full path of directory plus name is
            // returned for opening.
            StrCert = d.getFile();
            return (d.getDirectory() + d.getFile());
        }
        
    }
    
    
  
}
