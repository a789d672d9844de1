/*
 * Runs one PollServer end to end with a single FTDI receiver: the policy answer, a channel request
 * with an empty index, binding only to loopback, and one press passed on to the client as a
 * response.
 */
package com.quatatec.poll;

import static com.quatatec.poll.TestClient.fields;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatatec.receiver.Stubs;

import java.io.File;

import org.junit.Test;

public class PollServerTest
{
	@Test
	public void answersThePolicyOnLoopbackOnlyAndPassesAPressOn() throws Exception
	{
		Stubs.reset();
		File ftdi = Stubs.receiver("ftdi", "FT000002");
		PollServer server = new PollServer();
		int port = TestClient.freePort();
		server.start(port);
		TestClient client = new TestClient(port);
		try
		{
			// The poll is set before startPoll, so the request succeeds without a licence.
			TestClient.givePoll(server, Stubs.discover("Windows 10"));
			assertTrue(client.ask("<policy-file-request/>").contains("<allow-access-from domain=\"*\""));
			// An index key with an empty value must still get the range message.
			String reply = client.ask("request=setReceiverChannel~index=;channel=99");
			assertTrue(reply, reply.contains("result=false") && reply.contains("between 1 and 74"));
			assertFalse(TestClient.reachableFromNetwork(port));
			assertEquals("reply=startPoll~result=true", client.ask("request=startPoll"));
			Stubs.press(ftdi, "A1B2C3B\r");
			assertEquals(fields("reply=response~resposeCardId=A1B2C3;receiverId=FT000002;resposeData=B"),
					fields(client.receive()));
		}
		finally
		{
			// Client and server are closed in finally, so a failing check doesn't leave the port
			// in use.
			client.close();
			server.shutdown();
		}
	}
}
