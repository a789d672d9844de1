/*
 * Runs a PollServer on a free port and talks to it through TestClient: the policy answer, refusals
 * without a licence, channel range checks, binding only to loopback, a full poll over FTDI and HID
 * receivers, the exit request in its own JVM, and the About action. Before each test every
 * receiver is detached and a fresh client connects, and afterwards the client is closed and the
 * server shut down.
 */
package com.quatatec.poll;

import static com.quatatec.poll.TestClient.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatatec.receiver.Stubs;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PollServerTest {
	private PollServer server = new PollServer();
	private int port;
	private TestClient client;

	@Before
	public void start() throws Exception {
		Stubs.reset();
		// The port comes from a socket that was opened and closed, so the server takes a port that
		// was free a moment ago.
		port = TestClient.freePort();
		server.start(port);
		client = new TestClient(port);
	}

	@After
	public void stop() throws Exception {
		client.close();
		server.shutdown();
	}

	@Test
	public void answersThePolicyAndRefusesWithoutALicenceOnLoopbackOnly() throws Exception {
		assertTrue(client.ask("<policy-file-request/>").contains("<allow-access-from domain=\"*\""));
		// Any licence key that fails the check gives result=false.
		assertEquals("reply=validateLicense~result=false",
				client.ask("request=validateLicense~companyName=Acme;license=X"));
		String reply = client.ask("request=startPoll");
		assertTrue(reply, reply.contains("result=false") && reply.contains("No license found"));
		reply = client.ask("request=setReceiverChannel~index=0;channel=99");
		assertTrue(reply, reply.contains("result=false") && reply.contains("between 1 and 74"));
		// A key with no "=" and no value must still get the range message, not an error.
		reply = client.ask("request=setReceiverChannel~index;channel=99");
		assertTrue(reply, reply.contains("result=false") && reply.contains("between 1 and 74"));
		// The server must refuse connections on every non-loopback IPv4 address.
		assertFalse(TestClient.reachableFromNetwork(port));
	}

	@Test
	public void pollsTheReceiversThatDiscoveryFinds() throws Exception {
		File ftdi = Stubs.receiver("ftdi", "FT000001");
		File hid = Stubs.receiver("hid", "HID0001");
		// givePoll sets the server's poll directly, skipping the licence check that startPoll
		// would otherwise make.
		TestClient.givePoll(server, Stubs.discover("Windows 10"));

		assertEquals("reply=startPoll~result=true", client.ask("request=startPoll"));
		// Each kind of receiver ends a press with its own terminator: "\r" for FTDI and "\n" for
		// HID.
		Stubs.press(ftdi, "A1B2C3B\r");
		Stubs.press(hid, "D4E5F6C\n");
		// The two responses may come in either order, and fields ignores pair order, so they are
		// compared as a set of field sets.
		Set<Set<String>> responses = new HashSet<Set<String>>();
		responses.add(fields(client.receive()));
		responses.add(fields(client.receive()));
		assertEquals(new HashSet<Set<String>>(Arrays.asList(
				fields("reply=response~resposeCardId=A1B2C3;receiverId=FT000001;resposeData=B"),
				fields("reply=response~resposeCardId=D4E5F6;receiverId=HID0001;resposeData=C"))), responses);

		// Lists are joined by ":" with a trailing ":". The FTDI receiver reports channel 0 and the
		// HID one 41.
		assertEquals(fields("reply=listReceivers~receiverIds=FT000001:HID0001:;receiverChannels=0:41:;"
				+ "receiverNames=FTDI receiver (stand-in):ResponseCard RF receiver (stand-in):"),
				fields(client.ask("request=listReceivers")));
		assertEquals("reply=setReceiverChannel~result=true",
				client.ask("request=setReceiverChannel~index=1;channel=12"));
		assertEquals("reply=stopPoll~result=true", client.ask("request=stopPoll"));
		assertEquals("reply=shutdownPoll~result=true", client.ask("request=shutdownPoll"));
		// A new discovery reads back channel 12, which shows the setting reached the second
		// receiver.
		assertEquals(12, Stubs.discover("Windows 10").get(1).getChannel());
	}

	@Test
	public void exitEndsTheServerProcess() throws Exception {
		int port = TestClient.freePort();
		// The server runs in a child JVM because exit ends its process. It gets the same class
		// path and the port as its argument.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), PollServer.class.getName(), "" + port).inheritIO().start();
		try {
			new TestClient(port).send("request=exit");
			// Passes only if the process ends on its own within 30 seconds with status 0.
			assertTrue(process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			process.destroy();
		}
	}

	@Test
	public void aboutActionShowsTheDialogUntilOkIsPressed() throws Exception {
		AboutDialog dialog = PollServer.getAboutDialog(server);
		// actionPerformed runs on its own thread because it is expected to return only after OK is
		// pressed.
		Thread about = new Thread(() -> new AboutActionListener(server).actionPerformed(null));
		about.start();
		// Waits up to 100 × 50 ms, five seconds, for the dialog to appear.
		for (int i = 0; i < 100 && !dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(dialog.isShowing());
		// The click runs on the event dispatch thread and completes before the checks.
		SwingUtilities.invokeAndWait(button(dialog, "OK")::doClick);
		about.join(5000);
		assertFalse(about.isAlive());
		assertFalse(dialog.isVisible());
	}

	/**
	 * A depth-first search through nested containers for the first button with that text. It
	 * returns null if there is none.
	 */
	private static JButton button(Container container, String text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && text.equals(((JButton) component).getText())) {
				return (JButton) component;
			}
			JButton inside = component instanceof Container ? button((Container) component, text) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}
}
