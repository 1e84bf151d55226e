/*
 * Undecorated dialog with a progress bar that runs on its own thread and is closed through a
 * shared lock object. run builds and centres the dialog, then waits on objWait until another
 * thread sets bClosed and notifies it, and disposes the dialog.
 */
package at.obviTor.secsign.util;

import at.obviTor.util.Log;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class Splash extends JDialog implements Runnable{

  private int iWidth = 235;
  private int iHeight = 155;

  private JProgressBar progBar;

  private Dimension wDim;
  private Dimension iDim;
  private Log log;
  private Object objWait;
  private boolean bUsed = true;
  private boolean bClosed = false;

  public static void main(String[] args) throws InterruptedException {
    Splash splash = new Splash(new Object(), null);
    Thread splashThread = new Thread(splash);
    splashThread.start();
    // shown for three seconds, then closed as the listeners close it
    Thread.sleep(3000);
    synchronized(splash.objWait) {
      splash.setClosed();
      splash.objWait.notify();
    }
  }

  public Splash() {
    super();
    log = Log.getInstance();
    setUndecorated(true);
  }

  /**
   * run synchronizes on objWait, and only this constructor sets it.
   */
  public Splash(Object objWait, Frame parent) {
    super(parent);
    this.objWait = objWait;
    log = Log.getInstance();
    setUndecorated(true);

  }

  public boolean isUsed() {
	return bUsed;
  }

  public void run(){

	construct();
    pack();
    setSize(iDim);
    // Centres the dialog; on a 1920x1080 screen it lands at x (1920-235)/2 = 842 and y
    // (1080-155)/2 = 462.
    setLocation((wDim.width - iDim.width) / 2, (wDim.height - iDim.height) / 2);
    show();

    synchronized(objWait) {
      try {
    	// A close that arrives before this thread reaches wait would send its notify unheard;
    	// checking bClosed under the same lock keeps the dialog from waiting forever.
    	if (!bClosed)
          objWait.wait();
        dispose();
      }
      catch (InterruptedException ie) {
        dispose();
      }
    }
  }

  public void setClosed() {
	bClosed = true;
  }

  public boolean isClosed() {
	return bClosed;
  }

  public void setUsed(boolean bUsed) {
	this.bUsed = bUsed;
  }

  private void construct(){

    PicturePanel contentPane = new PicturePanel();

    progBar = new JProgressBar();
    progBar.setBorderPainted(false);
    progBar.setPreferredSize(new Dimension(220,10));

    wDim = Toolkit.getDefaultToolkit().getScreenSize();
    iDim = new Dimension(iWidth, iHeight);

    // The vertical gap of 141 puts the 10-pixel bar near the bottom of the 155-pixel dialog.
    contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, 120, 141));
    contentPane.add(progBar);
    getContentPane().add(contentPane, BorderLayout.CENTER);
  }

  /**
   * Calls made before run has built the bar are ignored because progBar is still null.
   */
  public void progressBarSetMax(int maxSize) {
    if (progBar == null)
      ;
    else {
      progBar.setMinimum(0);
      progBar.setMaximum(maxSize);
    }
  }

  public void progressBarSetValue(int percentFinished) {
    if (progBar == null)
      ;
    else {
      progBar.setValue(percentFinished);
    }
  }
}
