/*
 * Runs a poll by driving each receiver directly. start and stop call startPoll and stopPoll on
 * every receiver in list order, passing this poll as the argument.
 */
package com.quatatec.poll;

import com.quatatec.receiver.Receiver;

import java.util.List;

/**
 * The ReceiverPoll class.
 * 
 */
class ReceiverPoll extends BasePoll {
	ReceiverPoll(List<Receiver> receivers) {
		super(receivers);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#start()
	 */
	public void start() throws InterruptedException {
		for (Receiver receiver : this.getReceivers()) {
			receiver.startPoll(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#stop()
	 */
	public void stop() throws InterruptedException{
		for(Receiver receiver : this.getReceivers()){
			receiver.stopPoll(this);
		}
		
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.poll.Poll#shutdown()
	 */
	public void shutdown() throws InterruptedException{
		// Each receiver is stopped before it is closed. An exception from one receiver ends the
		// loop and leaves the later receivers untouched.
		for(Receiver receiver : this.getReceivers()){
			receiver.stopPoll(this);
			receiver.close();
		}
	}

}
