package at.obviTor.secsign.viewer;

import at.obviTor.util.Log;
import at.obviTor.util.jni.JVMFactory;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * windowActivated() registers with JVMFactory and starts the repaint thread. dispose() unregisters
 * the dialog, then stops and joins that thread.
 */
public class SecureDialog extends JDialog 
implements Runnable {

/**
* JDialog used to provide security functionality. 
* While activated the dialog is registered with the native JVMFactory
* and a private thread keeps repainting it until it is disposed.
* To start windowActivated() must be used.
*/	

	/**
	 * assign logging object.
	 */

	private Log log=Log.getInstance();
	
	/**
	* as an implementation of this
	* some service has to be provided by running on a sparate thread 
	* which will be created here-declared here for permanent use.
	*/
	private Thread thread;
	/**
	* Flag to stop the repaint thread.
	*/
	private volatile boolean shallTerminate;


	/**
	* Creates a new instance of the Window
	* @param owner Parent Window
	* @param modal flag for modal dialog
	*/
	public SecureDialog(Frame  owner, boolean modal) {
		super(owner, modal);
	}

	/**
	 * To provide semantical correct handling disposing and all actions
	 * connected to disposing are overwritten here.
	 * Meaning: remove the object from JVMFactory and stop the repaint thread.
	 */

	public void dispose() {
		log.write("class SecureDialog: dispose: before JVMFactory.getInstance",2);
		JVMFactory nativeJVM=JVMFactory.getInstance();
		log.write("class SecureDialog: dispose: got JVMFactory",2);
		nativeJVM.remove(this);
		log.write("class SecureDialog: dispose: after JVMFactory.remove",2);
		super.dispose();
		log.write("class SecureDialog: dispose: after dispose",2);
		// Set after super.dispose(). The thread sees it at its next loop check, so join can wait
		// up to one 50 ms sleep.
		shallTerminate=true;
		if (thread!=null) {
		   	try {
				// An interrupt during join is ignored, and dispose returns without waiting
				// further.
				thread.join();
		   	}
			catch (InterruptedException ie) {

			}
			log.write("class SecureDialog: dispose: Thread stopped",2);
		}
	}


	/**
	* Repaints the dialog every 50ms until termination is requested.
	*/


	public void run() {
		while (!shallTerminate) {
			repaint();
			try {
				// 50 ms gives about 20 repaints per second.
				Thread.sleep(50L);
      		}
			catch (InterruptedException e) {
				// when the thread gets interrupted
				// repainting stops here and shallTerminate is set to true
				e.printStackTrace();
				shallTerminate=true;
			}
		}
		return;
	}

	/**
	 * To provide functionality of automated start at activation of window  	  
	 * Meaning: register with JVMFactory and start the repaint thread
	 */

	public void windowActivated() {
		// enable onetime for JVM
		log.write("class SecureDialog: windowActivated: before JVMFactory.getInstance",2);
		JVMFactory nativeJVM=JVMFactory.getInstance();
		// Each call registers again and creates a new thread. The field keeps only the latest
		// thread, which is the one dispose joins.
		nativeJVM.registrate(this);
		log.write("class SecureDialog: windowActivated: after JVMFactory.registrate",2);
  		//start pool-thread
		thread=new Thread(this);
		// Cleared before start so the new thread enters its loop, also after an earlier dispose.
		shallTerminate=false;
		log.write("class SecureDialog: windowActivated: Thread constructed",2);
		try {
			thread.start();
		}
		catch (IllegalThreadStateException itse) {

		}
		log.write("class SecureDialog: windowActivated: Thread started",2);
	}
}
