/*
 * Starts OSXReceiverLibrary's main in a child JVM with two receivers attached, then reads its
 * standard output. The output must list both receivers with channel 41 and, once polling opens,
 * print a press on the second receiver as "card:answer".
 */
package com.quatatec.rcsdk.macosx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatatec.receiver.Stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OSXReceiverLibraryTest
{
	@Test
	public void mainListsTheReceiversAndPrintsEachPress() throws Exception
	{
		Stubs.reset();
		Stubs.receiver("mac", "MAC0001");
		File second = Stubs.receiver("mac", "MAC0002");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), OSXReceiverLibrary.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		// A daemon thread so it cannot keep the test JVM running if the child process hangs.
		Thread reader = new Thread(() ->
		{
			try
			{
				for (String line = out.readLine(); line != null; line = out.readLine())
				{
					lines.add(line);
				}
			}
			catch (Exception e)
			{
				// the process was ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		try
		{
			StringBuilder listing = new StringBuilder();
			String line = "";
			while (line != null && !line.equals("Polling open..."))
			{
				// A 30-second timeout gives null, which ends the loop and fails the check below.
				line = lines.poll(30, TimeUnit.SECONDS);
				listing.append(line).append('\n');
			}
			assertTrue(listing.toString(), listing.toString().startsWith("2 attached receiver(s)\n"));
			// Each receiver line starts with its channel and id.
			assertTrue(listing.toString(), listing.toString().contains("\n41 MAC0001 "));
			assertTrue(listing.toString(), listing.toString().contains("\n41 MAC0002 "));
			assertEquals("Polling open...", line);
			// The press is repeated up to 40 times, 250 ms apart, about ten seconds in all,
			// because polling may not be reading yet when the first press lands.
			for (int i = 0; i < 40 && !"A1B2C3:B".equals(line); i++)
			{
				Stubs.press(second, "A1B2C3B\n");
				line = lines.poll(250, TimeUnit.MILLISECONDS);
			}
			assertEquals("A1B2C3:B", line);
		}
		finally
		{
			// Main keeps polling, so the process is always ended forcibly.
			process.destroyForcibly();
		}
	}
}
