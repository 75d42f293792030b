/*
 * Creates the main window on the AWT event thread at startup.
 */
package CFD.Apps;

import CFD.GUI.Frame;

import java.awt.EventQueue;

public class CompressibleEuler {
	public static void main(String args[]){
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new Frame();
			}
		});
	}
	
}
