package com.quatatec.poll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that exits the application.
 * 
 */
class ExitActionListener implements ActionListener {
	/**
	 * The PollServer instance.
	 */
	final PollServer server;

	/**
	 * Our constructor.
	 * @param server The PollServer instance.
	 */
	ExitActionListener(PollServer server) {
		this.server = server;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Ends the whole JVM at once with status 0, whatever other threads, such as an open poll,
		// are still running.
		System.exit(0);
	}
}
