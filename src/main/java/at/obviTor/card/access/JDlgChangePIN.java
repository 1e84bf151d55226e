/*
 * Shows a modal dialog with one radio button per Protection so the user can pick an entry, and
 * reports the choice through the shared static dlgOptions. In the "ECardOCard" mode, each entry's
 * AID is selected on the card and getFBZ is queried; the result sets the button's label and
 * decides whether the button is enabled. In any other mode, every entry is offered with its plain
 * name. Because the dialog is modal, the constructor returns only after this_OK or this_cancel has
 * written iRet (and iIndex on OK) and disposed it. dlgOptions must be set before the user closes
 * the dialog.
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
class JDlgChangePIN extends JDialog
{
	private SCard card;
	// Um von anderen Fenstern/Threads auf das Objekt DlgOptions
	// zugreifen zu können, muss es zumindest auf Package-Ebene
	// deklariert sein.
	public static DlgOptions dlgOptions = null;	
	/**
	 * Picks the mode: only the exact string "ECardOCard" queries the card; any other value lists
	 * the names unchecked.
	 */
	private String Dialogtype = "";
	/**
	 * Base size before rows are added. DLG_HEIGHT grows by 30 per protection and, with DLG_WIDTH,
	 * overrides the packed size in setBounds.
	 */
	private int DLG_WIDTH = 420;
	private int DLG_HEIGHT = 60;
	private Protection [] protections;
	VerticalPanel panel1, panel2;
	/**
	 * Button i stands for protections[i]; that same index is what this_OK stores in
	 * dlgOptions.iIndex.
	 */
	JRadioButton [] rbPIN;
	ButtonGroup bgGroup;
	JButton btnOK, btnCancel;

	/**
	 * Any CardAdminException raised while querying the card leaves the constructor before the
	 * dialog is shown.
	 */
	public JDlgChangePIN(String dialogtype, Protection [] prots, SCard card) throws CardAdminException
	{
		// Konstruktor des Donatoren
		super( new JFrame(),true );

		// calll the resource bundle
		LangRes langRes = LangRes.getInstance();
		ResourceBundle dlgTexts = langRes.getBundle();

		this.setTitle( dlgTexts.getString("changePIN_60"));
		this.Dialogtype = dialogtype;
		this.protections = prots;
		this.card = card;

		// WindowListener implementieren
		this.addWindowListener( new WindowAdapter()
			{
				// Closing the window is handled exactly like pressing Cancel.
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

		// Index of the first entry that can be chosen, or -1 while none has been found.
		int iFirstSelect = -1;

		if (Dialogtype.equals("ECardOCard")) {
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
        {
        }

        // Each protection's AID is selected before its PID is queried, so the query runs in that
        // entry's directory.
        card.changeDirectory(aid);
		    int iRet = card.getFBZ( protections[i].getPID() );
		    System.out.println("result:"+iRet);

		    // The upper 24 bits must equal 0x80020000 and the low nibble is the counter. Example:
		    // 0x80020003 gives iFBZ 3, an enabled button with 3 in its label; 0x80020000 gives
		    // iFBZ 0, and the button is disabled.
		    if ((iRet & 0xFFFFFF00) == 0x80020000) {
			    // PIN available
			    int iFBZ = (iRet & 0x0000000F);
			    if (iFBZ == 0) {
				    rbPIN[i].setText( protections[i].getName() + dlgTexts.getString("changePIN_70") );
				    rbPIN[i].setEnabled(false);
			    }
			    else {
				    rbPIN[i].setText( protections[i].getName() + dlgTexts.getString("changePIN_80")+iFBZ+dlgTexts.getString("changePIN_90") );

				    if (iFirstSelect == -1) {
				    	iFirstSelect = i;
      		    }
			    }
		    }
		    else {
			    // Only the exact value 0x80016984 gets the disabled text; every other non-matching
			    // result shows the bare name and is also disabled.
			    if (iRet == 0x80016984) {
				    // PIN disabled
				    rbPIN[i].setText( protections[i].getName() + dlgTexts.getString("changePIN_100") );
				    rbPIN[i].setEnabled(false);
			    }
			    else {
				    // PIN not available ???
				    rbPIN[i].setText( protections[i].getName());
				    rbPIN[i].setEnabled(false);
			    }
		    }

        // The mnemonic is the first character of the final label, so duplicates are possible when
        // names share an initial.
        rbPIN[i].setMnemonic( rbPIN[i].getText().charAt(0) );
      }

      // With no enabled entry, OK is disabled, so only Cancel or closing the window can end the
      // dialog.
      if (iFirstSelect >= 0) {
      	  // Select first enabled PIN or PUK
      	  rbPIN[iFirstSelect].setSelected(true);
      }
      else {
      	// disable OK button if all PINs are disabled
      	btnOK.setEnabled(false);
      }
    }
    else {		
      // Radio Buttons
      rbPIN = new JRadioButton[protections.length];

      // No card access in this mode: every button stays enabled, and the first one is preselected
      // after the loop.
      for ( int i = 0; i < protections.length; i++ )
      {
        rbPIN[i] = new JRadioButton( "", false );
        rbPIN[i].setFont( new Font("Arial", Font.PLAIN, 11) );
        bgGroup.add( rbPIN[i] );

        panel1.add( rbPIN[i], new GridBagConstraints(	0,i,2,1,1,0,
			  GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets( 5,5,5,5 ),0,0 ) );
        DLG_HEIGHT += 30;

		rbPIN[i].setText( protections[i].getName() );

        rbPIN[i].setMnemonic( rbPIN[i].getText().charAt(0) );
      }
	  
	  // Select first PIN
      rbPIN[0].setSelected(true);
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
		btnCancel = new JButton( dlgTexts.getString("changePIN_110") );
		btnCancel.setFont( new Font("Arial", Font.PLAIN, 11) );
		btnCancel.setMnemonic( dlgTexts.getString("changePIN_120").charAt(0) );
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
		// Centres the fixed size on the screen. Example: 3 protections give height 150, so on a
		// 1920x1080 screen the bounds are x=750, y=465, 420x150.
		this.setBounds( screenSize.width/2- DLG_WIDTH/2, screenSize.height/2- DLG_HEIGHT/2, 
			DLG_WIDTH, DLG_HEIGHT );

		// Dialog darf nicht in der Groesse veraendert werden
		this.setResizable(false);  

		// Dialog sichtbar machen
		this.setVisible(true);
		// Runs only after the modal dialog has closed, and disposes the invisible JFrame created
		// as its owner in the super call.
		getOwner().dispose();
	}

	public void this_cancel()
	{
		// Cancel leaves dlgOptions.iIndex at whatever value it already had.
		dlgOptions.iRet = dlgOptions.ID_CANCEL;
		dispose();
	}

	public void this_OK()
	{
		dlgOptions.iRet = dlgOptions.ID_OK;

		// The ButtonGroup keeps at most one button selected; the index of the first selected one
		// is stored, and iIndex stays untouched if none is selected.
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
