/*
 * Checks the receiver side: that an FTDI receiver reassembles presses from the bytes it reads,
 * that log lines reach a chosen file, and that the licence check rejects a wrong key and null
 * arguments.
 */
package com.quatatec.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatatec.poll.Poll;
import com.quatatec.poll.PollService;
import com.quatatec.poll.Response;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jd2xx.JD2XX;

import org.junit.Test;

public class ReceiverTest {

    @Test
    public void ftdiReceiverJoinsAPressSplitOverTwoEventsSplitsTwoPressesOfOneAndDropsNoise() throws Exception {
        Stubs.reset();
        File file = Stubs.receiver("ftdi", "FT000009");
        // Flag 1 opens the device by serial number, matching the file created just above.
        Receiver receiver = ReceiverFactory.getInstance().createReceiver(new JD2XX("FT000009", 1));
        Poll poll = PollService.createPoll(Collections.singletonList(receiver));
        BlockingQueue<Response> responses = new LinkedBlockingQueue<Response>();
        poll.addResponseListener(responses::add);
        poll.start();
        // The '!' and the zero byte are noise, and the press goes on in a second write.
        Stubs.press(file, "A1!B\0");
        // The pause makes the second half arrive as a separate read.
        Thread.sleep(300);
        // Without the noise and the "\n", the two writes join to "A1B2C3B\r": card A1B2C3, answer
        // B.
        Stubs.press(file, "2C3\nB\r");
        Response response = responses.poll(5, TimeUnit.SECONDS);
        // Two presses in one write must come out as two responses, each ending at its "\r".
        Stubs.press(file, "D4E5F6A\rA7B8C9C\r");
        Response second = responses.poll(5, TimeUnit.SECONDS);
        Response third = responses.poll(5, TimeUnit.SECONDS);
        // The poll is shut down before the checks, so the receiver is released even when a check
        // fails.
        poll.shutdown();
        assertEquals("FT000009", response.getReceiverId());
        assertEquals("A1B2C3", response.getResponseCardId());
        assertEquals("B", response.getResponse());
        assertEquals("D4E5F6A", second.getResponseCardId() + second.getResponse());
        assertEquals("A7B8C9C", third.getResponseCardId() + third.getResponse());
    }

    @Test
    public void logLinesGoToTheLogFile() throws Exception {
        File log = File.createTempFile("rcsdk", ".log");
        ResponseCardLibrary.setLogFile(log.getPath());
        ResponseCardLibrary.logError("Written to the log file");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Written to the log file"));
    }

    @Test
    public void licenceRefusesAWrongKeyAndNulls() {
        // A key of the right form that does not match the company must be rejected.
        assertFalse(LicenseManager.verifyLicense("Acme", "0123456789ABCDEF0123456789ABCDEF"));
        // Null company or key must give false rather than throwing.
        assertFalse(LicenseManager.verifyLicense(null, "X"));
        assertFalse(LicenseManager.verifyLicense("Acme", null));
    }
}
