/*
 * Shows read-only text in a modal dialog titled Infobox Inhalt, with one icon button below it.
 * Callers set the content with setText and then show the dialog. Both the button and the window's
 * close box only hide it, so the same instance can be filled and shown again.
 */
package at.obviTor.secsign.admin;

import at.obviTor.secsign.images.ImageConverter;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

class JDlgInfobox extends JDialog {
	protected JTextPane tpTextPane;
	protected JButton btnCancel;

	public JDlgInfobox(JFrame parent) {
		super(parent, "Infobox Inhalt", true);
		JPanel panel = new JPanel(new GridBagLayout());

		tpTextPane = new JTextPane();
		tpTextPane.setEditable(false);
		tpTextPane.setFont(new Font("Arial", Font.PLAIN, 11));
		// The scroll pane spans both columns and takes all extra space in both directions, while
		// the button below keeps its own size.
		panel.add(new JScrollPane(tpTextPane),
				new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(10, 10, 10, 10), 0, 0));

		btnCancel = new JButton();
		btnCancel.setIcon(new ImageIcon(ImageConverter.getSCImage("cancel")));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				hide();
			}
		});
		panel.add(btnCancel,
				new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 10, 10, 10), 0, 0));

		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(parent);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				hide();
			}
		});
	}

	public void setText(String text) {
		tpTextPane.setText(text);
	}

}
