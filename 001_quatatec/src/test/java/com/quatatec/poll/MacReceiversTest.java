/*
 * Checks macOS discovery and OSXPoll against two receivers created through Stubs: that each is
 * found with its id and channel, and that presses reach listeners only while the poll is open.
 */
package com.quatatec.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quatatec.receiver.Receiver;
import com.quatatec.receiver.Stubs;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class MacReceiversTest {
	private File second;

	@Before
	public void attach() throws Exception {
		Stubs.reset();
		Stubs.receiver("mac", "MAC0001");
		// Only the second receiver is kept, because presses are sent to it alone.
		second = Stubs.receiver("mac", "MAC0002");
	}

	@Test
	public void discoveryFindsEachReceiverAndKeepsItsChannel() throws Exception {
		// The receivers are expected in serial-number order, and an unchanged receiver reports
		// channel 41.
		List<Receiver> receivers = Stubs.discover("Mac OS X");
		assertEquals(2, receivers.size());
		assertEquals("MAC0001", receivers.get(0).getId());
		assertEquals("MAC0002", receivers.get(1).getId());
		assertEquals(41, receivers.get(0).getChannel());
		receivers.get(1).setChannel(12);
		assertEquals(12, receivers.get(1).getChannel());
	}

	@Test
	public void osxPollPassesPressesOnUntilStopped() throws Exception {
		Poll poll = new OSXPoll(Stubs.discover("Mac OS X"));
		BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
		// The queue takes each response, so the test can wait on it with a timeout.
		poll.addResponseListener(responses::add);
		poll.start();
		Stubs.press(second, "A1B2C3B\n");
		Response response = responses.poll(5, TimeUnit.SECONDS);
		poll.stop();
		assertEquals("MAC0002", response.getReceiverId());
		assertEquals("A1B2C3", response.getResponseCardId());
		assertEquals("B", response.getResponse());
		Stubs.press(second, "D4E5F6C\n");
		// After stop, a further press must yield no response within 300 ms.
		assertNull(responses.poll(300, TimeUnit.MILLISECONDS));
	}
}
