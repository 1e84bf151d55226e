/*
 * Shows a modal dialog with one radio button per Protection and lets the user pick an entry that
 * the card reports as disabled, returning the choice through the static dlgOptions. For each
 * entry, its AID is selected on the card and getFBZ is queried. Only entries returning exactly
 * 0x80016984 stay enabled; all others get a suffix and are greyed out. The constructor returns
 * after this_OK or this_cancel has disposed the dialog, so the caller reads iRet and iIndex
 * afterwards.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.locale.LangRes;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.SCard;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

/**
 * Dialog zur Auswahl eines PIN
 * 
 */
class JDlgPINSelect extends JDialog
{
	private SCard card;
	// Um von anderen Fenstern/Threads auf das Objekt DlgOptions
	// zugreifen zu können, muss es zumindest auf Package-Ebene
	// deklariert sein.
	public static DlgOptions dlgOptions = null;	
	private int DLG_WIDTH = 400;
	/**
	 * Grows by 30 per protection and replaces the packed height in setBounds. Example: 2
	 * protections give 140.
	 */
	private int DLG_HEIGHT = 80;
	private Protection [] protections;
	VerticalPanel panel1, panel2;
	JRadioButton [] rbPIN;
	ButtonGroup bgGroup;
	JButton btnOK, btnCancel;

	/**
	 * The owner is null, so no hidden frame is created here or disposed after the dialog closes.
	 */
	public JDlgPINSelect(Protection [] prots, SCard card) throws CardAdminException
	{
		// Konstruktor des Donatoren
		super( (JFrame) null,true );

		// calll the resource bundle
		LangRes langRes = LangRes.getInstance();
		ResourceBundle dlgTexts = langRes.getBundle();

		this.setTitle( dlgTexts.getString("activatePIN_200"));
		this.protections = prots;
		this.card = card;

		// WindowListener implementieren
		this.addWindowListener( new WindowAdapter()
			{
				public void windowClosing( WindowEvent e )
				{
					this_cancel();
				}
			} );

		getContentPane().setLayout( new GridBagLayout() );

		// Panel 1	
		panel1 = new VerticalPanel();
		panel1.setLayout( new GridBagLayout() );
		panel1.setBorder( new EtchedBorder() );

		// Group for all radio buttons
		bgGroup = new ButtonGroup();

		// OK-Button anlegen
		btnOK = new JButton( "        OK        " );
		btnOK.setFont( new Font("Arial", Font.PLAIN, 11) );
		btnOK.setMnemonic('O');
		btnOK.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					this_OK();
				}
			} );

		// Index of the first entry that can be chosen, or -1 if no entry qualifies.
		int iFirstSelect = -1;

		// Radio Buttons
		rbPIN = new JRadioButton[protections.length];

		for ( int i = 0; i < protections.length; i++ )
		{
			rbPIN[i] = new JRadioButton( "", false );
			rbPIN[i].setFont( new Font("Arial", Font.PLAIN, 11) );
			bgGroup.add( rbPIN[i] );

			panel1.add( rbPIN[i], new GridBagConstraints(	0,i,2,1,1,0,
				GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets( 5,5,5,5 ),0,0 ) );
			DLG_HEIGHT += 30;

			byte [] aid = null;
			try
			{
				aid = SCUtils.fromHex( protections[i].getAID() );
			}
			catch( Exception ex )
			{ }

			// Selects the entry's AID first so that getFBZ for its PID runs in that directory.
			card.changeDirectory(aid);
			int iRet = card.getFBZ( protections[i].getPID() );
			System.out.println("result:"+iRet);

			// Here the one enabled case is the disabled state; any other result, including a
			// usable counter, makes the entry unavailable.
			if (iRet == 0x80016984) {
				// PIN disabled, can be activated
				rbPIN[i].setText( protections[i].getName() );

				if (iFirstSelect == -1) {
					iFirstSelect = i;
				}
			}
			else {
				rbPIN[i].setText( protections[i].getName() 
				+ dlgTexts.getString("activatePIN_90") );
				rbPIN[i].setEnabled( false );
			}

			rbPIN[i].setMnemonic( rbPIN[i].getText().charAt(0) );
		}

		// When no entry returned 0x80016984, OK is disabled, so only Cancel or closing the window
		// ends the dialog.
		if (iFirstSelect >= 0) {
			// Select first selectable PIN
			rbPIN[iFirstSelect].setSelected(true);
		}
		else {
			// disable OK button if no PIN can be selected
			btnOK.setEnabled(false);
		}

		getContentPane().add( panel1,
			new GridBagConstraints(0,0,1, 1,1,1,GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,new Insets( 10,10,10,10 ),0,0) );

		// Panel 2	
		panel2 = new VerticalPanel();
		panel2.setLayout( new GridBagLayout() );

		// OK-Button anlegen
		panel2.add( btnOK,
			new GridBagConstraints(0,0, 1, 1,1,0,GridBagConstraints.EAST,
			GridBagConstraints.HORIZONTAL,new Insets( 10,10,0,10 ),0,0) );

		// cancel-Button anlegen
		btnCancel = new JButton( dlgTexts.getString("activatePIN_100") );
		btnCancel.setFont( new Font("Arial", Font.PLAIN, 11) );
		btnCancel.setMnemonic( dlgTexts.getString("activatePIN_105").charAt(0) );
		btnCancel.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					this_cancel();
				}
			} );
		panel2.add( btnCancel,
			new GridBagConstraints(0,1, 1, 1,1,0,GridBagConstraints.EAST,
			GridBagConstraints.HORIZONTAL,new Insets( 10,10,10,10 ),0,0) );

		getContentPane().add( panel2,
			new GridBagConstraints(1,0,1, 1,1,1,GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,new Insets( 10,10,10,10 ),0,0) );

		// Panels zusammensetzen
		this.pack();

		// Position der der Dialogbox
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window using DLG_WIDTH and the accumulated DLG_HEIGHT rather than the size
		// computed by pack.
		this.setBounds( screenSize.width/2- DLG_WIDTH/2, screenSize.height/2- DLG_HEIGHT/2, 
			DLG_WIDTH, DLG_HEIGHT );

		// Dialog darf nicht in der Groesse veraendert werden
		this.setResizable(false);  

		// Dialog sichtbar machen
		this.setVisible(true);
	}

	public void this_cancel()
	{
		// Closing the window also lands here; iIndex is left unchanged.
		dlgOptions.iRet = dlgOptions.ID_CANCEL;
		dispose();
	}

	public void this_OK()
	{
		dlgOptions.iRet = dlgOptions.ID_OK;

		LangRes langRes = LangRes.getInstance();
		ResourceBundle dlgTexts = langRes.getBundle();

		// The ButtonGroup allows at most one selection; its index is stored, and iIndex is left
		// alone if nothing is selected.
		for ( int i = 0; i < rbPIN.length; i++ )
		{
			if ( rbPIN[i].isSelected() )
			{
				dlgOptions.iIndex = i;
				break;
			}
		}
		this.dispose();
	}
}
