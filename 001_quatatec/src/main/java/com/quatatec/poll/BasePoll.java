package com.quatatec.poll;

import com.quatatec.receiver.Receiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for polls.
 * 
 */
abstract class BasePoll implements Poll {

	/**
	 * List of application's response listeners.
	 */
	private List<ResponseListener> listeners = new ArrayList<ResponseListener>();
	/**
	 * List of receivers used by the poll.
	 */
	private List<Receiver> receivers = null;

	/**
	 * BasePoll Constructor.
	 * @param receivers List of receivers.
	 */
	BasePoll(List<Receiver> receivers) {
		// The caller's list is kept as given; subclasses loop over this same list to start, stop
		// and shut down receivers.
		this.receivers = receivers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#getReceivers()
	 */
	public List<Receiver> getReceivers() {
		return receivers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatatec.poll.Poll#addResponseListener(com.quatatec.poll.ResponseListener
	 * )
	 */
	public void addResponseListener(ResponseListener listener) {
		// Duplicates are kept, so a listener added twice hears each response twice, and one remove
		// call drops only one of the two.
		listeners.add(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatatec.poll.Poll#removeResponseListener(com.quatatec
	 * .poll.ResponseListener)
	 */

	public void removeResponseListener(ResponseListener listener) {
		listeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#addResponse(com.quatatec.poll.Response)
	 */
	public void addResponse(Response response) {
		notifyListeners(response);
	}

	/**
	 * Notifies the registered listeners that we have received a new response.
	 * @param response The Response object.
	 */
	private void notifyListeners(Response response) {
		// Listeners run on the calling thread in the order they were added. One that throws ends
		// this loop, so later listeners miss that response.
		for (ResponseListener listener : listeners) {
			listener.responseReceived(response);
		}
	}
	
}
