package at.obviTor.secsign.responder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Stops the responder on behalf of the user and exits the program.
 */
class ExitListener implements ActionListener {
		
	final WebClient client;

	ExitListener(WebClient client) {
		this.client = client;
	}

	/**
	 * marks the termination as user-requested, stops the responder and exits
	 * @param e the action event
	 */
	public void actionPerformed(ActionEvent e) 
	{
		  // The flag is set before interrupting, so the responder can see the stop was
		  // user-requested. System.exit then ends the JVM.
		  client.responder.bTerminateByUser=true;
	      client.responder.interrupt();
	      client.responder.pauseListening();
	      System.exit(0);
	}
}
