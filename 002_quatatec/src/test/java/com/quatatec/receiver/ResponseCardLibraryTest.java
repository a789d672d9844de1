/*
 * Checks that logError with no log file set writes to response_card_sdk.log in the working
 * directory.
 */
package com.quatatec.receiver;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class ResponseCardLibraryTest {
	@Test
	public void logsToResponseCardSdkLog() throws Exception {
		ResponseCardLibrary.logError("Written to response_card_sdk.log");
		String log = new String(Files.readAllBytes(Paths.get("response_card_sdk.log")), "UTF-8");
		assertTrue(log.contains("Written to response_card_sdk.log"));
	}
}
