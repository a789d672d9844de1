/*
 * Adapts the native receiver library to the Poll interface. start, stop and shutdown forward to
 * the object from OSXReceiverLibrary.getInstance. Each poll event becomes a Response passed to
 * addResponse, which notifies the registered listeners.
 */
package com.quatatec.poll;

import com.quatatec.rcsdk.macosx.OSXReceiverLibrary;
import com.quatatec.rcsdk.macosx.PollEvent;
import com.quatatec.rcsdk.macosx.PollEventHandler;
import com.quatatec.receiver.Receiver;

import java.util.List;

class OSXPoll extends BasePoll {
	private OSXReceiverLibrary library;
	OSXPoll(List<Receiver> receivers) {
		super(receivers);
		library = OSXReceiverLibrary.getInstance();
		// Installed at construction, so an event that arrives before any listener is added is
		// dropped.
		library.setPollEventHandler(new OSXPollEventHandler());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#shutdown()
	 */
	public void shutdown() {
		library.shutdown();
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#start()
	 */
	public void start() {
		library.startPolling();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#stop()
	 */
	public void stop() {
		library.endPolling();
	}

	
	
	private class OSXPollEventHandler extends PollEventHandler {
		@Override
		public void handlePollEvent(PollEvent ev) {
			Response response = new Response(ev.getReceiverID(), ev.getResponseCardID(), ev.getResponse());
			OSXPoll.this.addResponse(response);
		}
		
	}

}
