package at.obviTor.secsign.util;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * This class shows a 'About - dialog'.
 *
 */
public class About extends JDialog
{
	/**
	 * Fixed size passed to setBounds after pack, so it overrides the packed size.
	 */
	private static int DLG_WIDTH = 480;
	private static int DLG_HEIGHT = 264;

	JButton btnOK;
	JPanel panel;

	/**
	 * Localized texts are read from this bundle by key; getString throws if a key is missing.
	 */
	private ResourceBundle rb = LangRes.getInstance().getBundle();

	public static void main()
	{
		int iResult = -1;
		// A non-zero result counts as found; in that case no dialog opens and only a console line
		// is written.
		iResult = JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION);
		if (iResult != 0)
		{
			System.out.println("class About: found secure-viewer window");
		}
		else
		{
			System.out.println("class About: secure-viewer window not found");
			try
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				// A throwaway frame acts as the owner and receives the icon. It is disposed only
				// after the modal dialog has closed, because the constructor blocks until then.
				JFrame jf = new JFrame();
				About about = new About(jf);
				jf.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Constructor.
	 *
	 * @param frame Window who request the about-dialog
	 * @throws Exception
	 */
	public About(JFrame frame) throws Exception
	{
		super(frame, true);

		//Adapt dialog to Language
		setTitle(rb.getString("About_10") + WebClient.sTitle);

		// set call when clicking on Close Icon to a new function
		addWindowListener(new WindowAdapter()
		{ public void windowClosing(WindowEvent e){ this_windowClose(); }});

		panel = new JPanel();
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(panel);
		panel.setLayout(new GridBagLayout());

		// determine application directory
		Application jjj = new Application();
		// The icon and splash paths below are built from this install directory.
		String sInstallDir = jjj.getInstallDir();

		// set icon on the parent frame
		Image ii = new javax.swing.ImageIcon( sInstallDir+"/config/images/icon.gif" ).getImage();
		frame.setIconImage(ii);

		Icon icon;
		icon = new javax.swing.ImageIcon( sInstallDir+"/config/images/splash.gif" );
		JLabel labelImage = new JLabel( icon, JLabel.CENTER );
		// The splash sits in column 0, spans three rows and is anchored top-left.
		panel.add(labelImage, new GridBagConstraints(0, 0, 1, 3, 1.0, 1.0
				,GridBagConstraints.NORTHWEST
				,GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));

		JLabel labelX;
		labelX = new JLabel(rb.getString("About_20"));
		Font StdFont = new Font( "Dialog",Font.PLAIN, 12 );
		labelX.setFont(StdFont);
		// Every text label uses row 0. Column 1 holds the right-anchored captions and column 2 the
		// values. The top insets 10, 35, 60 and 85 stack each pair 25 pixels apart within that
		// single cell.
		panel.add(labelX, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(10, 0, 0, 5), 0, 0));

		labelX = new JLabel("Example Vendor Company");
		Font BoldFont = new Font("Dialog", Font.BOLD, 12);
		labelX.setFont(BoldFont);
		panel.add(labelX, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(10, 0, 0, 10), 0, 0));

		labelX = new JLabel(rb.getString("About_30"));
		labelX.setFont(StdFont);
		panel.add(labelX, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(35, 0, 0, 5), 0, 0));

		JLabel labelY = new JLabel(WebClient.sTitle);
		labelY.setFont(BoldFont);
		panel.add(labelY, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(35, 0, 0, 10), 0, 0));

		labelX = new JLabel("Version:");
		labelX.setFont(StdFont);
		panel.add(labelX, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(60, 0, 0, 5), 0, 0));

		// The version text is a fixed number followed by whatever getFeatures returns.
		labelY = new JLabel( "2.0.0 " + getFeatures() );
		labelY.setFont(BoldFont);
		panel.add(labelY, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(60, 0, 0, 10), 0, 0));

		labelX = new JLabel(rb.getString("About_40"));
		labelX.setFont(StdFont);
		panel.add(labelX, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(85, 0, 0, 5), 0, 0));
		labelY = new JLabel( "21.11.2018" );
		labelY.setFont(BoldFont);
		panel.add(labelY, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.NORTHEAST
				,GridBagConstraints.NONE, new Insets(85, 0, 0, 10), 0, 0));

		String sCopyRight = "Copyright 2001-2018 by Example Vendor" ;
		JButton btnCopyright = new JButton(sCopyRight);
		btnCopyright.setFont(StdFont);
		btnCopyright.setBorder(null);
		btnCopyright.setEnabled(false);
		btnCopyright.setBackground(new Color(255, 255, 255));

		// Row 3 spans all three columns, directly below the three rows taken by the splash.
		panel.add(btnCopyright, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE
				,new Insets(0, 18, 0, 10), 0, 0));

		JButton btnOK = new JButton("       OK        ");
		btnOK.setMnemonic('O');
		btnOK.addActionListener(new ActionListener()
		{ public void actionPerformed(ActionEvent e){ this_windowClose(); }});

		panel.add(btnOK, new GridBagConstraints(0, 5, 3, 1, 1.0, 0.0
				,GridBagConstraints.CENTER
				,GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

		this.getContentPane().add(scrollPane);

		// Set window-size and location
		pack();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension d = tk.getScreenSize();
		// Centers the dialog on the screen. On a 1920x1080 screen, x = 960 - 240 = 720 and y = 540
		// - 132 = 408.
		setBounds((d.width/2)-(DLG_WIDTH /2)
				, (d.height/2)-(DLG_HEIGHT /2)
				, DLG_WIDTH
				, DLG_HEIGHT);

		panel.setBackground(new Color(255, 255, 255));

		setVisible(true);
	}

	public void this_windowClose()
	{
		// Shared by the OK button and the window-closing listener; dispose ends the blocking
		// setVisible call in the constructor.
		dispose();
	}

	public String getFeatures()
	{
		String sResult = "";

		// Always returns the same fixed feature text, which is appended to the version label.
		return "(eCard + PDF - enabled)";
	}

}
