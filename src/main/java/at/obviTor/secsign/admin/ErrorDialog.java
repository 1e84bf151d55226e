/*
 * Shows a fixed-size error dialog with a fail icon, a titled white panel holding the wrapped
 * message text, and an OK button. The constructor switches the look and feel, builds the
 * components, then sets the icon, title and text and centers the window. initComponents must run
 * first because it creates the fields that the constructor then fills in. Both OK and the window's
 * close button hide and dispose the dialog.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.images.ImageConverter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class ErrorDialog extends JDialog {
  private JPanel jPanel2;
  private JLabel lblImage;
  protected JPanel jPanel1;
  private JButton btnOk;
  private JTextArea errorMsg;

  public ErrorDialog(Frame parent, boolean modal, String type, String message) {
    super(parent, modal);
    try {
      // The look and feel is set for the whole process; if it can't be loaded, the error is only
      // printed and the current look stays.
      UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
    } catch (Exception e) {
      System.err.println(e.getMessage());
    }
    initComponents();

    lblImage.setIcon(new ImageIcon(ImageConverter.getSCImage("info_fail")));

    // The fixed 270 by 150 size replaces the size that pack computed in initComponents.
    setSize(270, 150);
    setTitle(type);

    errorMsg.setText(message);

    // On a 1920 by 1080 screen this places the top-left corner at (825, 465).
    center(this, 270, 150);
  }

  private void initComponents() {
    ResourceBundle rb = LangRes.getInstance().getBundle();
  
    jPanel1 = new JPanel();
    btnOk = new JButton();
    jPanel2 = new JPanel();
    errorMsg = new JTextArea();
    lblImage = new JLabel();

    setResizable(false);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        closeDialog(evt);
      }
    });

    btnOk.setText("OK");
    btnOk.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        btnOkActionPerformed(evt);
      }
    });

    jPanel1.add(btnOk);

    getContentPane().add(jPanel1, "South");

    jPanel2.setLayout(new BorderLayout());
    jPanel2.setBackground(new Color(255, 255, 255));
    // The border title is a localized string from the shared bundle.
    jPanel2.setBorder(new TitledBorder(rb.getString("ErrorDialog_10")));
    errorMsg.setEditable(false);
    // Style 0 is Font.PLAIN.
    errorMsg.setFont(new Font("Arial", 0, 12));
    errorMsg.setRows(5);
    errorMsg.setLineWrap(true);
    errorMsg.setWrapStyleWord(true);
    jPanel2.add(errorMsg, "Center");

    // Top alignment keeps the icon level with the first line of text when a long message wraps.
    lblImage.setVerticalAlignment(JLabel.TOP);
    jPanel2.add(lblImage, "West");

    getContentPane().add(jPanel2, "Center");

    pack();
  }

  private void btnOkActionPerformed(ActionEvent evt) {
    setVisible(false);
    dispose();
  }

  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }

  public static void main(String args[]) {
    // Manual test entry that opens a modal dialog over a frame that is never shown.
    new ErrorDialog(new JFrame(), true, "Test", "Testfehler").show();
  }

  private void center(Window w, int width, int height) {
    Dimension screenSize =
    Toolkit.getDefaultToolkit().getScreenSize();
    w.setBounds((screenSize.width - width) / 2,
    (screenSize.height - height) / 2,
    width, height);
  }


}
