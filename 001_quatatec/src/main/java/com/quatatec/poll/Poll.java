package com.quatatec.poll;

import com.quatatec.receiver.Receiver;

import java.util.List;

/**
 * A poll over a set of receivers. Responses from the receivers are handed to
 * the poll's response listeners.
 * 
 */
public interface Poll {
	/**
	 * The receivers used by the poll.
	 * @return List of receivers.
	 */
	public List<Receiver> getReceivers();

	/**
	 * Registers a listener for the poll's responses.
	 * @param listener The listener.
	 */
	public void addResponseListener(ResponseListener listener);

	/**
	 * Removes a registered listener.
	 * @param listener The listener.
	 */
	public void removeResponseListener(ResponseListener listener);

	/**
	 * Hands a received response to the listeners.
	 * @param response The response object.
	 */
	public void addResponse(Response response);

	/**
	 * Opens the poll.
	 * @throws InterruptedException
	 */
	public void start() throws InterruptedException;

	/**
	 * Closes the poll.
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException;

	/**
	 * Closes the poll and releases its receivers.
	 * @throws InterruptedException
	 */
	public void shutdown() throws InterruptedException;
}
