/*
 * Sets up JavaHelp windows from a help set found by its fixed name through the supplied class
 * loader. Both methods size the help window to the screen minus 250 by 400 pixels and center it.
 * init only binds the help key on the root component to a target topic, while init_main creates a
 * broker named hot and shows it at once. If the help set cannot be found, the failure is logged at
 * level 0 and the exception is rethrown to the caller.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;

public class Help {

	final String helpSetName="obvitor.hs";
	private ClassLoader cl;
	private Log log = Log.getInstance();
	private Component  rootpane;

	public Help(ClassLoader  cl,Component  rootpane) throws Exception {

		log.write("class Help: constructor", 2);
		this.cl=cl;
		this.rootpane=rootpane;

	}

	public void init(String target) throws Exception {
		log.write("class Help: init: start", 2);
		URL hsURL=null;
		HelpSet hs=null;
		HelpBroker hb=null;

//		Find the HelpSet file and create the HelpSet object:
		try {
			hsURL = HelpSet.findHelpSet(cl, helpSetName);
			hs = new HelpSet(null, hsURL);
		} catch (Exception ee){
			log.write("class Help: init: HelpSet "+helpSetName+" not found", 0);
			throw ee;
		}

//		Create a HelpBroker object:
		hb = hs.createHelpBroker();
		Dimension kpl= Toolkit.getDefaultToolkit().getScreenSize();
		hb.setSize( new Dimension(kpl.width-250,kpl.height-400));
	 	// Half the leftover space goes on each side: on a 1920 by 1080 screen the window is 1670
	 	// by 680 at x 960 - 835 = 125, y 540 - 340 = 200.
	 	hb.setLocation(new Point(kpl.width/2 - (kpl.width-250)/2 ,
					kpl.height/2 -(kpl.height-400)/2 ));

		hb.setViewDisplayed(true);

    // Nothing is shown yet; pressing the help key over rootpane later opens the help window at the
    // target topic.
    hb.enableHelpKey(rootpane, target, hs,null,null);
    log.write("class Help: init: end", 2);
	}

 public void init_main(String target) throws Exception {
		log.write("class Help: init: start", 2);
		URL hsURL=null;
		HelpSet hs=null;
		HelpBroker hb=null;

//		Find the HelpSet file and create the HelpSet object:
		try {
			hsURL = HelpSet.findHelpSet(cl, helpSetName);
			hs = new HelpSet(null, hsURL);
		} catch (Exception ee){
			log.write("class Help: init: HelpSet "+helpSetName+" not found", 0);
			throw ee;
		}

//		Create a HelpBroker object:
		hb = hs.createHelpBroker("hot");
		Dimension kpl= Toolkit.getDefaultToolkit().getScreenSize();
		hb.setSize( new Dimension(kpl.width-250,kpl.height-400));
	 	hb.setLocation(new Point(kpl.width/2 - (kpl.width-250)/2 ,
					kpl.height/2 -(kpl.height-400)/2 ));
   	hb.setViewDisplayed(true);
    // Unlike init, the window appears immediately instead of waiting for the help key.
    hb.setDisplayed(true);
    log.write("class Help: init: end", 2);
  }
}
