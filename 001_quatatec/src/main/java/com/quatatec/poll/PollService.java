package com.quatatec.poll;

import com.quatatec.receiver.Receiver;
import com.quatatec.receiver.ReceiverService;

import java.util.List;

/**
 * Service for creating Poll objects.
 * 
 */
public class PollService {
	/**
	 * Read once when the class loads. Any OS name containing "mac" in lower case, e.g. "Mac OS X",
	 * selects OSXPoll.
	 */
	private static String osName = System.getProperty("os.name").toLowerCase();

	/**
	 * Constructor.
	 */
	private PollService() {

	}

	/**
	 * Create a poll using the available receivers.
	 * @return The poll.
	 * @throws Exception
	 */
	public static Poll createPoll() throws Exception {
		// Throws when nothing is found, so this overload never returns a poll with no receivers.
		// The overload that takes a list does no such check.
		List<Receiver> receivers = loadReceivers();
		if (isMacOs()) {
			return new OSXPoll(receivers);
		}
		return new ReceiverPoll(receivers);
	}

	/**
	 * Create a poll using the supplied receivers
	 * @param receivers the receivers.
	 * @return the poll.
	 */
	public static Poll createPoll(List<Receiver> receivers) {
		if (isMacOs()) {
			return new OSXPoll(receivers);
		}
		return new ReceiverPoll(receivers);
	}

	private static List<Receiver> loadReceivers() throws Exception {
		List<Receiver> receivers = ReceiverService.findReceivers();
		
		// A null list and an empty list are both rejected the same way.
		if (null == receivers || 0 == receivers.size()) {
			throw new Exception("No receivers available for polling.");
		}else {
			return receivers;
		}
	}

	private static boolean isMacOs() {
		return osName.indexOf("mac") > -1;
	}
}
