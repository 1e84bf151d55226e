/*
 * Shows a non-modal confirmation window with a message and two buttons, and records which button
 * was pressed in two volatile flags. Another thread polls those flags through okPressed and
 * cancelPressed. Closing the window sets the cancel flag, the same as the second button. The
 * dialog never hides or disposes itself and never resets a flag, so the caller must close it once
 * a flag is set.
 */
package at.obviTor.util;

import at.obviTor.locale.LangRes;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Rückfrage an den Benutzer (z.B. vor dem Lesen einer Infobox): nicht modal, der Aufrufer fragt
 * okPressed und cancelPressed ab, bis ein Knopf gedrückt wurde. Der Fenstertitel ist der Titel,
 * unter dem der Aufrufer das Fenster sucht.
 */
public class InfoDialog extends JDialog
{
  /**
   * Volatile because the button and window listeners write on the event thread while the caller
   * reads from its own thread.
   */
  private volatile boolean bOKPressed = false;
  private volatile boolean bCancelPressed = false;

  public InfoDialog(Frame parent, String title, String message, int fontSize)
  {
    super(parent, title);
    this.setResizable(false);
    // The window stays open when the user closes it; the window listener below turns the close
    // into a cancel instead.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    JPanel pnlCenter = new JPanel(new GridBagLayout());
    JLabel label = new JLabel(message, SwingConstants.CENTER);
    // Style 0 is Font.PLAIN.
    label.setFont(new Font("Arial", 0, fontSize));
    // The label spans both grid columns of row 0, above the two buttons that share row 1 with
    // equal weight.
    pnlCenter.add(label, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    JButton btnOK = new JButton("OK");
    btnOK.setPreferredSize(new Dimension(120, 28));
    btnOK.addActionListener(ae -> bOKPressed = true);
    pnlCenter.add(btnOK, new GridBagConstraints(0, 1, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    JButton btnCancel = new JButton(LangRes.getInstance().getBundle().getString("InfoDialog_10"));
    btnCancel.setPreferredSize(new Dimension(120, 28));
    btnCancel.addActionListener(ae -> bCancelPressed = true);
    pnlCenter.add(btnCancel, new GridBagConstraints(1, 1, 1, 1, 0.5, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    getContentPane().add(pnlCenter);
    pack();
    // With a null argument the dialog is centred on the screen rather than on parent.
    setLocationRelativeTo(null);

    // Schließen des Fensters zählt als Abbruch.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent we)
      {
        bCancelPressed = true;
      }
    });
  }

  public boolean okPressed()
  {
    return bOKPressed;
  }

  public boolean cancelPressed()
  {
    return bCancelPressed;
  }
}
