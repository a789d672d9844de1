package com.quatatec.poll;

import com.quatatec.receiver.ResponseCardLibrary;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dialog that shows the application's name and version.
 * 
 */
class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * AboutDialog Constructor.
	 * @param parent The parent frame, or null.
	 * @param modal true for a modal dialog.
	 */
	AboutDialog(Frame parent, boolean modal) {
		super(parent, "About", modal);
		JLabel text = new JLabel("<html><center>Turning Technologies Polling Support<br>Version "
				+ ResponseCardLibrary.currentVersion + "</center></html>", SwingConstants.CENTER);
		text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}
}
