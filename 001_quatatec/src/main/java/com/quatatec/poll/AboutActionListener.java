package com.quatatec.poll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

/**
 * ActionListener that shows the about dialog.
 * 
 */
class AboutActionListener implements ActionListener {
	/**
	 * The PollServer instance.
	 */
	final PollServer server;

	/**
	 * Our constructor.
	 * @param server The PollServer instance.
	 */
	AboutActionListener(PollServer server) {
		this.server = server;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// The close button leaves the dialog open, so only its own OK hides it. Null location
		// centres the dialog on the screen.
		PollServer.getAboutDialog(server).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		PollServer.getAboutDialog(server).setLocationRelativeTo(null);
		PollServer.getAboutDialog(server).setVisible(true);
	}
}
